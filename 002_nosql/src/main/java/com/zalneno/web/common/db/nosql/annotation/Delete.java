/*
 * Runtime-visible method annotation marking delete operations; isSync defaults to false, and
 * INoSQLDao.delete sets it to true.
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
public @interface Delete {
	boolean isSync() default false;
}
