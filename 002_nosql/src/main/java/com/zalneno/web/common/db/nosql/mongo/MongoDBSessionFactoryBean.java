/*
 * Spring factory bean that, once url is set, opens an async and a sync Mongo client on the same
 * connection string. It wraps both clients, together with the task executor, in the session
 * factory that getObject returns, and destroy closes them through that factory. setUrl must be
 * called before afterPropertiesSet, and getObject returns null until afterPropertiesSet has run.
 */
package com.zalneno.web.common.db.nosql.mongo;

import com.zalneno.web.common.db.nosql.NoSQLSessionFactory;
import com.zalneno.web.common.db.nosql.NoSQLSessionFactoryBean;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientURI;
import com.mongodb.async.client.MongoClient;
import com.mongodb.async.client.MongoClients;

import org.apache.commons.lang.StringUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 
 * @ClassName MongoDBSessionFactoryBean
 * @Description mongoDB的链接通讯bootstrap
 */
public class MongoDBSessionFactoryBean extends NoSQLSessionFactoryBean {

	private String url;

	private MongoDBSessionFactory sessionFactory;

	private ThreadPoolTaskExecutor taskExecutor;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	public void afterPropertiesSet() throws Exception {
		if (StringUtils.isBlank(url)) {
			throw new IllegalArgumentException("url cannot be blank");
		}
		if (log.isInfoEnabled()) {
			// 隐藏url中的用户名和密码
			log.info("the mongo serve url is {}", url.replaceAll("//[^@/]*@", "//***@"));
		}
		MongoClient asyncClient = MongoClients.create(new ConnectionString(url));
		// Both clients parse the same url, so they connect to the same servers with the same
		// credentials.
		com.mongodb.MongoClient syncClient = new com.mongodb.MongoClient(new MongoClientURI(url));
		sessionFactory = new MongoDBSessionFactory(asyncClient, syncClient, taskExecutor);
	}

	@Override
	public NoSQLSessionFactory getObject() throws Exception {
		return sessionFactory;
	}

	public void destroy() throws Exception {
		// Does nothing if afterPropertiesSet never created the session factory.
		if (sessionFactory != null) {
			if (log.isInfoEnabled()) {
				log.info("close mongo client");
			}
			sessionFactory.destroy();
		}
	}

}
