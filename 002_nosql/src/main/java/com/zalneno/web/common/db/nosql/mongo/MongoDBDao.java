package com.zalneno.web.common.db.nosql.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

/**
 * Exposes the synchronous and asynchronous MongoDB clients and their collections, looked up by
 * an entity or its mapped class.
 */
public interface MongoDBDao {

	MongoClient getSyncClient();

	com.mongodb.async.client.MongoClient getAsyncClient();

	<T> MongoCollection<T> getSyncCollection(Object arg);

	<T> MongoCollection<T> getSyncCollection(Class<T> argClass);

	<T> com.mongodb.async.client.MongoCollection<T> getAsyncCollection(Object arg);

	<T> com.mongodb.async.client.MongoCollection<T> getAsyncCollection(Class<T> argClass);

}
