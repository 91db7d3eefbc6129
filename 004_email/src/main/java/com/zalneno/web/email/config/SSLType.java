/*
 * Maps the SSL setting strings none, tls and ssl to enum constants. fromValue checks each constant
 * for an exact, case-sensitive match and throws IllegalArgumentException with the input when none
 * fits.
 */
package com.zalneno.web.email.config;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SSLType")
@XmlEnum
public enum SSLType {

    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("tls")
    TLS("tls"),
    @XmlEnumValue("ssl")
    SSL("ssl");
    private final String value;

    SSLType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static SSLType fromValue(String v) {
        for (SSLType c: SSLType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
