package com.zalneno.web.email.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One "EMailManager" element of email_manager.xml: a sending account. The domain from
 * email_domain.xml is appended to the user name; "alais" is the sender's display name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "id",
    "username",
    "password",
    "alais"
})
public class EMailManager {

    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String username;
    @XmlElement(required = true)
    protected String password;
    protected String alais;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAlais() {
        return alais;
    }
}
