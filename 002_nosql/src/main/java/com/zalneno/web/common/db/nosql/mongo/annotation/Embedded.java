package com.zalneno.web.common.db.nosql.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * embedded MongoDB DBRef by ${this} which type is bean with ${@link Collection}<br>
 * Note: the doc hidden properties is _ref and _db
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Embedded {
	/**
	 * mapping doc`s field name
	 */
	public abstract String value() default "";
}
