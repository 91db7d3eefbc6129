/*
 * Builds a filter matching a document's _id against an ObjectId parsed from a hex string.
 */
package com.zalneno.web.common.db.nosql.mongo;

import com.mongodb.client.model.Filters;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/** 
* @ClassName: MongoDBId 
* @Description: MongoDB的主键构造器 
 */
public class MongoDBId {

	public static final String field = "_id";
	
	public static final Bson eq(String id) {
		
		// new ObjectId throws IllegalArgumentException when the string is not a valid ObjectId.
		return Filters.eq(field, new ObjectId(id));
	}
}
