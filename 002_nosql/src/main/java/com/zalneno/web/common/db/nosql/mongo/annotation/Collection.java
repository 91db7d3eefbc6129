package com.zalneno.web.common.db.nosql.mongo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * collection entity map
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Collection {

    	/**
    	 * mapping collection name
    	 */
    	public abstract String value();

		/**
		 * Size of the collection will be a power of two.<br>
		 * Note: It cannot be changed after the collection creation.<br>
		 * Default: true
		 */
		public abstract boolean usePowerOf2Sizes() default true;
		
		/**
		 * Enables a collection cap. False by default.<br>
		 * If enabled, maxDocuments and sizeInMB are applied.
		 */
		public abstract boolean capped() default false;
		
		/**
		 * The maximum number of documents in the collection.
		 */
		public abstract long maxDocuments() default Long.MAX_VALUE;
		
		/**
		 * autoIndex<br>
		 * Note: It cannot be changed after the collection creation.<br>
		 * Default: true
		 */
		public abstract boolean autoIndex() default true;
		
		/**
		 * The size of the collection in megabytes, used when capped is true.
		 */
		public abstract long sizeInMB() default 100L;
		
    }
