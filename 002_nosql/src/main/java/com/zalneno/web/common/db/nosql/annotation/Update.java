/*
 * Runtime-visible method annotation marking update operations, with an isSync flag that defaults
 * to false when it is not given.
 */
package com.zalneno.web.common.db.nosql.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Update {
	boolean isSync() default false;
}
