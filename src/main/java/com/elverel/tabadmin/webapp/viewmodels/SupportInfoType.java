/*
 * Carries server version, locale and operating system name, each written as an XML attribute of
 * the element, with setters returning this for chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "supportInfoType")
public class SupportInfoType {

    private String m_serverVersion;
    private String m_locale;
    private String m_operatingSystemName;

    /**
     * JAXB leaves a null attribute out of the output, so an unset value yields no attribute rather
     * than an empty one.
     */
    @XmlAttribute
    public String getServerVersion() {
        return m_serverVersion;
    }

    public SupportInfoType setServerVersion(String value) {
        m_serverVersion = value;
        return this;
    }

    @XmlAttribute
    public String getOperatingSystemName() {
        return m_operatingSystemName;
    }

    public SupportInfoType setOperatingSystemName(String operatingSystemName) {
        m_operatingSystemName = operatingSystemName;
        return this;
    }

    @XmlAttribute
    public String getLocale() {
        return m_locale;
    }

    public SupportInfoType setLocale(String locale) {
        m_locale = locale;
        return this;
    }
}
