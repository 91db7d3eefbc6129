/*
 * Holds one async and one sync Mongo client, hands them out as the factory's async and sync
 * sessions, and closes both on destroy. The superclass constructor receives the two client classes
 * together with the task executor.
 */
package com.zalneno.web.common.db.nosql.mongo;

import com.zalneno.web.common.db.nosql.NoSQLSessionFactory;
import com.mongodb.async.client.MongoClient;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** 
* @ClassName: MongoDBSessionFactory 
* @Description: mongo的会话工厂
 */
public class MongoDBSessionFactory extends NoSQLSessionFactory {

	private MongoClient asyncMongoClient;
	private com.mongodb.MongoClient syncMongoClient;

	public MongoDBSessionFactory(MongoClient asyncMongoClient, com.mongodb.MongoClient syncMongoClient, ThreadPoolTaskExecutor taskExecutor) {
		super(MongoClient.class,com.mongodb.MongoClient.class, taskExecutor);
		this.asyncMongoClient = asyncMongoClient;
		this.syncMongoClient = syncMongoClient;
	}

	public void destroy() throws Exception {
		// Each client is checked separately, so a null client does not stop the other one from
		// closing.
		if (asyncMongoClient != null) {
			asyncMongoClient.close();
		}
		if (syncMongoClient != null) {
			syncMongoClient.close();
		}
	}

	@Override
	protected Object getAsyncNoSQLSession() {
		return asyncMongoClient;
	}

	@Override
	protected Object getSyncNoSQLSession() {
		return syncMongoClient;
	}

}
