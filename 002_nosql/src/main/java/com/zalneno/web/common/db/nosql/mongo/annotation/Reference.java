package com.zalneno.web.common.db.nosql.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * embedded MongoDB DBRef by ${this} which type isn`t with @Collection<br>
 * Note: the doc hidden properties is _ref and _db
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Reference {
	/**
	 * mapping doc`s field name
	 */
	public abstract String value() default "";
	
	/**
	 * mapping the field is lazy by database or not, default is true
	 * note: when in a another database of reference object, the lazy is always true
	 */
	public abstract boolean lazy() default true;
}
