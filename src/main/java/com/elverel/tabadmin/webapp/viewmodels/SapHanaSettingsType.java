/*
 * Holds the settings of one configuration entity: an enabled flag, two username strings, and a
 * certificate and a key, each given by a file value and a separate id. Every value is a nullable
 * wrapper or string written as an XML attribute. In JSON, Jackson adds a "_type" property set to
 * "sapHanaSettingsType", so a reader can pick this subclass of ConfigurationEntityDataType. The
 * setters return this, so a whole object can be built in one chained expression.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "sapHanaSettingsType")
@JsonTypeName("sapHanaSettingsType")
@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, property="_type", include = JsonTypeInfo.As.PROPERTY)
public class SapHanaSettingsType extends ConfigurationEntityDataType
{
    public SapHanaSettingsType() { }

    /**
     * All fields start null, and nothing here checks that a file and its id are set together or
     * agree.
     */
    private Boolean m_enabled;
    private String m_usernameFormat;
    private String m_usernameCase;
    private String m_certFile;
    private String m_certFileId;
    private String m_keyFile;
    private String m_keyFileId;

    @XmlAttribute
    public Boolean getEnabled()
    {
        return m_enabled;
    }

    /**
     * Returns this so calls can chain, e.g. new
     * SapHanaSettingsType().setEnabled(true).setCertFile(path).
     */
    public SapHanaSettingsType setEnabled(Boolean value)
    {
        m_enabled = value;
        return this;
    }

    @XmlAttribute
    public String getUsernameFormat()
    {
        return m_usernameFormat;
    }

    public SapHanaSettingsType setUsernameFormat(String value)
    {
        m_usernameFormat = value;
        return this;
    }

    @XmlAttribute
    public String getUsernameCase()
    {
        return m_usernameCase;
    }

    public SapHanaSettingsType setUsernameCase(String value)
    {
        m_usernameCase = value;
        return this;
    }

    @XmlAttribute
    public String getCertFile()
    {
        return m_certFile;
    }
    
    public SapHanaSettingsType setCertFile(String value)
    {
        m_certFile = value;
        return this;
    }

    @XmlAttribute
    public String getCertFileId() {
        return m_certFileId;
    }

    public SapHanaSettingsType setCertFileId(String value) {
        m_certFileId = value;
        return this;
    }
    
    @XmlAttribute
    public String getKeyFile()
    {
        return m_keyFile;
    }
    
    public SapHanaSettingsType setKeyFile(String value)
    {
        m_keyFile = value;
        return this;
    }

    @XmlAttribute
    public String getKeyFileId() {
        return m_keyFileId;
    }

    public SapHanaSettingsType setKeyFileId(String value) {
        m_keyFileId = value;
        return this;
    }
}
