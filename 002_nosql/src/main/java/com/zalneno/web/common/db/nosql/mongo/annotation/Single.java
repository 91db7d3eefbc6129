/*
 * Declares one indexed field by name. Type picks the key: ASC 1, DESC -1, TEXT "text". UNIQUE and
 * NOT_NULL use 1 and add unique or sparse only when standalone.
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
public @interface Single {

	public static enum Type {
		ASC,DESC,TEXT,UNIQUE,NOT_NULL;
	}

	public abstract String value();
	
	public abstract Type type() default Type.ASC;
}
