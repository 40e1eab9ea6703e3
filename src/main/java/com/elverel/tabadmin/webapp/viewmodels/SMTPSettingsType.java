/*
 * Holds SMTP mail settings as a mutable bean: server, credentials, port, sender and target
 * addresses, and a server URL. Each getter is bound as an XML attribute, and Jackson tags the JSON
 * with `_type` smtpSettingsType. Unlike `SAMLSettingsType`, every setter returns void, so calls
 * cannot be chained.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The `_type` value smtpSettingsType is what Jackson matches to choose this subclass of
 * `ConfigurationEntityDataType` when reading.
 */
@XmlType(name = "smtpSettingsType")
@JsonTypeName("smtpSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME ,property="_type" ,include = JsonTypeInfo.As.PROPERTY)
public class SMTPSettingsType extends ConfigurationEntityDataType {
    private String m_server;
    private String m_username;
    private String m_password;
    private Integer m_port;
    private String m_fromAddress;
    private String m_targetAddresses;
    private String m_tableauServerUrl;


    /**
     * Lets JAXB and Jackson create an empty instance; every field is null until its setter runs.
     */
    public SMTPSettingsType() {
    }

    @XmlAttribute
    public String getServer() {
        return m_server;
    }

    /**
     * Setters store the value as given, with no check on format or emptiness.
     */
    public void setServer(String server) {
        this.m_server = server;
    }

    @XmlAttribute
    public String getUsername() {
        return m_username;
    }

    public void setUsername(String serverUserName) {
        this.m_username = serverUserName;
    }

    @XmlAttribute
    public String getPassword() {
        return m_password;
    }

    public void setPassword(final String serverPassword) {
        this.m_password = serverPassword;
    }

    /**
     * Unlike the SAML port, this property carries no range annotation, so any Integer, including
     * null, is stored and written out.
     */
    @XmlAttribute
    public Integer getPort() {
        return m_port;
    }

    public void setPort(final Integer port) {
        this.m_port = port;
    }

    @XmlAttribute
    public String getFromAddress() {
        return m_fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        m_fromAddress = fromAddress;
    }

    @XmlAttribute
    public String getTargetAddresses() {
        return m_targetAddresses;
    }

    /**
     * The target addresses are kept as one String, and this bean does no splitting or parsing of
     * it.
     */
    public void setTargetAddresses(String targetAddresses) {
        m_targetAddresses = targetAddresses;
    }

    @XmlAttribute
    public String getTableauServerUrl() {
        return m_tableauServerUrl;
    }

    public void setTableauServerUrl(String tableauServerUrl) {
        m_tableauServerUrl = tableauServerUrl;
    }
}
