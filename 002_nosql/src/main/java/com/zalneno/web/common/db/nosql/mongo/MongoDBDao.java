package com.zalneno.web.common.db.nosql.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

/**
 * Exposes the synchronous and asynchronous MongoDB clients and their collections, looked up by
 * name or mapped class.
 */
public interface MongoDBDao {

	MongoClient getSyncClient();

	com.mongodb.async.client.MongoClient getAsyncClient();

	<T> MongoCollection<T> getSyncCollection(Object name);

	<T> MongoCollection<T> getSyncCollection(Class<T> name);

	<T> com.mongodb.async.client.MongoCollection<T> getAsyncCollection(Object name);

	<T> com.mongodb.async.client.MongoCollection<T> getAsyncCollection(Class<T> name);

}
