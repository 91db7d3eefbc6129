/*
 * Abstract Spring FactoryBean that declares NoSQLSessionFactory as its product type and reports
 * itself as a singleton.
 */
package com.zalneno.web.common.db.nosql;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class NoSQLSessionFactoryBean implements
		FactoryBean<NoSQLSessionFactory>, DisposableBean, InitializingBean {
	protected final Logger log = LogManager.getLogger(this.getClass());

	@Override
	public Class<?> getObjectType() {
		return NoSQLSessionFactory.class;
	}

	@Override
	public boolean isSingleton() {
		// Returning true makes Spring cache the single factory that getObject produces.
		return true;
	}
}
