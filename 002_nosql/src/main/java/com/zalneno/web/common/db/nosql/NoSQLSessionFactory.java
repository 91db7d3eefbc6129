/*
 * Abstract base that hands out async and sync sessions made by subclass hooks and checks them
 * against the session classes given to the constructor. It also exposes a task executor that it
 * holds. Both getters throw BeanCreationException when their hook returns null, and a
 * ClassCastException when the object is not an instance of the recorded type.
 */
package com.zalneno.web.common.db.nosql;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.ClassUtils;

public abstract class NoSQLSessionFactory implements DisposableBean {
	protected final Logger log = LogManager.getLogger(this.getClass());

	private Class<?> asyncNoSQLSessionType;
	private Class<?> syncNoSQLSessionType;
	private ThreadPoolTaskExecutor taskExecutor;

	public NoSQLSessionFactory(Class<?> asyncNoSQLSessionType
			, Class<?> syncNoSQLSessionType
			, ThreadPoolTaskExecutor taskExecutor) {
		this.asyncNoSQLSessionType = asyncNoSQLSessionType;
		this.syncNoSQLSessionType = syncNoSQLSessionType;
		this.taskExecutor = taskExecutor;

		if (log.isInfoEnabled()) {
			log.info("the NoSQL async session type is {}", ClassUtils
					.getPackageName(asyncNoSQLSessionType));
			log.info("the NoSQL sync session type is {}", ClassUtils
					.getPackageName(syncNoSQLSessionType));
		}
	}

	protected abstract Object getAsyncNoSQLSession();

	protected abstract Object getSyncNoSQLSession();

	public ThreadPoolTaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAsyncSession() {
		Object session = getAsyncNoSQLSession();

		if (session == null) {
			throw new BeanCreationException("getAsyncNoSQLSession return null");
		}

		// Class.cast checks the type at runtime, but the unchecked cast to T does not, so a wrong
		// T only fails where the caller assigns the result.
		return (T) asyncNoSQLSessionType.cast(session);
	}

	@SuppressWarnings("unchecked")
	public <T> T getSyncSession() {
		Object session = getSyncNoSQLSession();

		if (session == null) {
			throw new BeanCreationException("getSyncNoSQLSession return null");
		}

		return (T) syncNoSQLSessionType.cast(session);
	}
}
