package com.zalneno.web.common.db.nosql.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * mapping field to unique doc`s ${_id} by ${this}<br>
 * Note: mapping field type just only beMapping`s ${org.bson.types.ObjectId}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Id {

}
