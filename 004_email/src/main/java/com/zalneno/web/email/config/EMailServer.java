/*
 * Holds the connection settings of one mail domain: the SMTP host and port and whether SMTP
 * authenticates, plus the IMAP and POP3 hosts and ports. Values are filled only by JAXB
 * unmarshalling, since the class has getters and no setters.
 */
package com.zalneno.web.email.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One "EMailServer" element of email_config.xml: the servers of one mail domain (mailname).
 * Reading goes through IMAP or POP3 as mailtype says.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mailname",
    "mailtype",
    "securityprotocol",
    "smtpserver",
    "smtpport",
    "issmtpauth",
    "imapserver",
    "imapport",
    "popserver",
    "popport"
})
public class EMailServer {

    @XmlElement(required = true)
    protected String mailname;
    @XmlElement(required = true)
    protected MailType mailtype;
    @XmlElement(required = true)
    protected SSLType securityprotocol;
    @XmlElement(required = true)
    protected String smtpserver;
    // These elements are optional, so when one is absent JAXB leaves the Java default: 0 for a
    // port and false for issmtpauth.
    protected int smtpport;
    protected boolean issmtpauth;
    // The server matching mailtype is the one used for reading, so the other host and port pair
    // may be left unset.
    protected String imapserver;
    protected int imapport;
    protected String popserver;
    protected int popport;

    // The domain without a leading @, for example mail.example.
    public String getMailname() {
        return mailname;
    }

    public MailType getMailtype() {
        return mailtype;
    }

    public SSLType getSecurityprotocol() {
        return securityprotocol;
    }

    public String getSmtpserver() {
        return smtpserver;
    }

    public int getSmtpport() {
        return smtpport;
    }

    public boolean isIssmtpauth() {
        return issmtpauth;
    }

    public String getImapserver() {
        return imapserver;
    }

    public int getImapport() {
        return imapport;
    }

    public String getPopserver() {
        return popserver;
    }

    public int getPopport() {
        return popport;
    }
}
