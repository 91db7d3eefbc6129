/*
 * JAXB registry that creates empty EMailServer and EMailServers objects during unmarshalling.
 */
package com.zalneno.web.email.config;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public EMailServer createEMailServer() {
        return new EMailServer();
    }

    public EMailServers createEMailServers() {
        return new EMailServers();
    }

}
