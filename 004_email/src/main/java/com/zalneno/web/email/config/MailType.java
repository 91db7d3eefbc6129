/*
 * Maps the mail-type strings pop3, pop and imap in XML to enum constants. fromValue needs an
 * exact, case-sensitive match and throws IllegalArgumentException carrying the input otherwise,
 * null included.
 */
package com.zalneno.web.email.config;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MailType")
@XmlEnum
public enum MailType {

    @XmlEnumValue("pop3")
    POP_3("pop3"),
    @XmlEnumValue("pop")
    POP("pop"),
    @XmlEnumValue("imap")
    IMAP("imap");
    private final String value;

    MailType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static MailType fromValue(String v) {
        for (MailType c: MailType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
