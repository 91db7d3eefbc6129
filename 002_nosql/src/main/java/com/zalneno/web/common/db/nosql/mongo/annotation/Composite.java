/*
 * Groups several Single fields into one compound index. Type applies to the whole index: UNIQUE
 * makes it unique and sparse, NOT_NULL sparse, NOT_NOTHING neither.
 */
package com.zalneno.web.common.db.nosql.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Composite {

	public static enum Type {
		UNIQUE,NOT_NULL,NOT_NOTHING;
	}

	public abstract Single[] value();
	
	public abstract Type type() default Type.NOT_NOTHING;
}
