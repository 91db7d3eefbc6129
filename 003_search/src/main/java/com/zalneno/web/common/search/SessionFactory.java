/*
 * Spring FactoryBean that yields one shared Session. afterPropertiesSet parses the XML Resource
 * into a Configuration and hands it to the builder. getObject builds lazily if that has not
 * happened yet. getObjectType reports the concrete class once a session exists, and destroy closes
 * the session.
 */
package com.zalneno.web.common.search;

import com.zalneno.web.common.search.elasticsearch.ESSessionBuilder;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

public class SessionFactory implements InitializingBean, FactoryBean<Session>, DisposableBean {

    /**
     * volatile, so a session built on one thread is visible to threads calling getObject or
     * destroy.
     */
    private volatile Session session;

    /**
     * Defaults to the Elasticsearch builder, so only location has to be set.
     */
    private SessionBuilder sessionBuilder = new ESSessionBuilder();
    private Resource location;

    public void setSessionBuilder(final SessionBuilder sessionBuilder) {
        this.sessionBuilder = sessionBuilder;
    }

    public void setLocation(final Resource location) {
        this.location = location;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(location, "location can not be null");
        Assert.notNull(sessionBuilder, "sessionBuilder can not be null");

        session = sessionBuilder.build(Configuration.build(location));
    }

    @Override
    public Session getObject() throws Exception {
        // Covers use outside the container lifecycle; with location unset, the Assert check
        // throws.
        if (session == null) {
            afterPropertiesSet();
        }

        return session;
    }

    @Override
    public Class<?> getObjectType() {
        if (session == null) {
            return Session.class;
        }

        return session.getClass();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (session != null) {

            session.close();
        }
    }
}
