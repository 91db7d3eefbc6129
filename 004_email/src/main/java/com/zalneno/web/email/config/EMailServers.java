/*
 * Root element of the server configuration as JAXB binds it: the list of EMailServer entries.
 */
package com.zalneno.web.email.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "eMailServer"
})
@XmlRootElement(name = "EMailServers")
public class EMailServers {

    @XmlElement(name = "EMailServer", required = true)
    protected List<EMailServer> eMailServer;

    // Creates the list lazily, so a root with no entries yields an empty list rather than null.
    // The returned list is the live field, so changes to it change this object.
    public List<EMailServer> getEMailServer() {
        if (eMailServer == null) {
            eMailServer = new ArrayList<EMailServer>();
        }
        return this.eMailServer;
    }

}
