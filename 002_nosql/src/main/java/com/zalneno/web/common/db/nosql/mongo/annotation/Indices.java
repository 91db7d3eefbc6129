/*
 * Class-level index declarations, read when a collection is created or checked. Composites become
 * indexes first, then singles, and singles with blank names are skipped.
 */
package com.zalneno.web.common.db.nosql.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * index entity mongoDB`s collection
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Indices {

    public abstract Single[] single() default {};

	public abstract Composite[] composite() default {};
   
}
