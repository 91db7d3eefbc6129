/*
 * JAXB binding for the EMailDomain root element, whose required domain attribute fills the field;
 * EMailConfig unmarshals it to complete user names that lack "@".
 */
package com.zalneno.web.email.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "EMailDomain")
public class EMailDomain {

    @XmlAttribute(name = "domain", required = true)
    @XmlSchemaType(name = "anySimpleType")
    protected String domain;

    public String getDomain() {
        return domain;
    }
}
