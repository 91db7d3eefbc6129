/*
 * Runtime-visible type annotation that MapperScannerConfigurer sets as the scanner's include
 * filter; its string value is required.
 */
package com.zalneno.web.common.db.nosql.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Database {
	String value();
}
