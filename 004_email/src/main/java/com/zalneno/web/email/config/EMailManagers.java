/*
 * JAXB root for EMailManagers, holding the repeated EMailManager elements in document order. The
 * getter creates an empty list on first access, so EMailConfig.initManager can iterate without a
 * null check.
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
    "eMailManager"
})
@XmlRootElement(name = "EMailManagers")
public class EMailManagers {

    @XmlElement(name = "EMailManager", required = true)
    protected List<EMailManager> eMailManager;

    public List<EMailManager> getEMailManager() {
        if (eMailManager == null) {
            eMailManager = new ArrayList<EMailManager>();
        }
        return this.eMailManager;
    }

}
