/*
 * Holds the settings of one identity store as a mutable bean that is written to XML and JSON.
 * Every scalar setting is an XML attribute, and the nested schema settings are a child element.
 * The Jackson annotations add a "_type" property with the value "identityStoreType" on output, and
 * use it on input to pick this subclass when a ConfigurationEntityDataType is read. Each setter
 * stores its argument unchanged and returns this, so a whole entry can be built in one chained
 * expression. All fields use wrapper types, so null means the setting was never given.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "identityStoreType")
@JsonTypeName(value = "identityStoreType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type")
public class IdentityStoreType extends ConfigurationEntityDataType
{

    /**
     * Holds the kind of domain. Because the accessors are getType and setType, the XML attribute
     * is named type.
     */
    private DomainFamilyType m_type;
    private String m_nickname;
    private String m_domain;
    private String m_directoryServiceType;
    private String m_root;
    /**
     * Boolean wrapper rather than boolean, so absent, true and false stay three distinct states;
     * callers that unbox it must handle null first.
     */
    private Boolean m_allowInsecureConnection;
    private String m_hostname;
    /**
     * Both port fields are Long with no range check here, so any value is stored exactly as given,
     * including null or a negative number.
     */
    private Long m_port;
    private Long m_sslPort;
    private String m_bind;
    private Boolean m_startTlsEnabled;
    private String m_username;
    private String m_password;
    /**
     * Reached only through getMembersRetrievalPageSize and setMembersRetrievalPageSize, so the
     * serialized name comes from those accessors, not from this field name.
     */
    private Long m_pageSize;
    /**
     * Kept as one free-form string; nothing in this class parses or checks its content.
     */
    private String m_domainCustomPorts;
    private String m_kerberosLoginConfig;
    private String m_kerberosConfig;
    private String m_kerberosConfigId;
    private String m_kerberosKeytab;
    private String m_kerberosKeytabId;
    /**
     * Read and written through getKerberosPrincipal and setKerberosPrincipal, so that accessor
     * name, not principal, is what appears in the output.
     */
    private String m_principal;
    /**
     * The only member mapped as a child element rather than an attribute, since it holds a
     * structured object and not a single value.
     */
    private IdentityStoreSchemaType m_identityStoreSchema;

    @XmlAttribute
    public DomainFamilyType getType() {
        return m_type;
    }

    /**
     * Setters perform no validation and return this. For example, new
     * IdentityStoreType().setHostname(h).setPort(1234L) leaves every other field null.
     */
    public IdentityStoreType setType(DomainFamilyType value) {
        m_type = value;
        return this;
    }

    @XmlAttribute
    public String getNickname() {
        return m_nickname;
    }

    public IdentityStoreType setNickname(String value) {
        m_nickname = value;
        return this;
    }

    @XmlAttribute
    public String getDomain() {
        return m_domain;
    }

    public IdentityStoreType setDomain(String value) {
        m_domain = value;
        return this;
    }

    @XmlAttribute
    public Boolean getAllowInsecureConnection() {
        return m_allowInsecureConnection;
    }

    public IdentityStoreType setAllowInsecureConnection(Boolean value) {
        m_allowInsecureConnection = value;
        return this;
    }

    @XmlAttribute
    public String getRoot() {
        return m_root;
    }

    public IdentityStoreType setRoot(String value) {
        m_root = value;
        return this;
    }

    @XmlAttribute
    public String getDirectoryServiceType() {
        return m_directoryServiceType;
    }

    public IdentityStoreType setDirectoryServiceType(String value) {
        m_directoryServiceType = value;
        return this;
    }

    @XmlAttribute
    public String getBind() {
        return m_bind;
    }

    public IdentityStoreType setBind(String value) {
        m_bind = value;
        return this;
    }

    @XmlAttribute
    public Boolean getStartTlsEnabled() {
        return m_startTlsEnabled;
    }

    public IdentityStoreType setStartTlsEnabled(Boolean value) {
        m_startTlsEnabled = value;
        return this;
    }

    @XmlAttribute
    public String getHostname() {
        return m_hostname;
    }

    public IdentityStoreType setHostname(String value) {
        m_hostname = value;
        return this;
    }

    @XmlAttribute
    public Long getPort() {
        return m_port;
    }

    public IdentityStoreType setPort(Long value) {
        m_port = value;
        return this;
    }

    @XmlAttribute
    public Long getSslPort() {
        return m_sslPort;
    }

    public IdentityStoreType setSslPort(Long value) {
        m_sslPort = value;
        return this;
    }

    @XmlAttribute
    public String getUsername() {
        return m_username;
    }

    public IdentityStoreType setUsername(String value) {
        m_username = value;
        return this;
    }

    @XmlAttribute
    public String getPassword() {
        return m_password;
    }

    public IdentityStoreType setPassword(String value) {
        m_password = value;
        return this;
    }

    @XmlAttribute
    public Long getMembersRetrievalPageSize() {
        return m_pageSize;
    }

    public IdentityStoreType setMembersRetrievalPageSize(Long value) {
        m_pageSize = value;
        return this;
    }

    @XmlAttribute
    public String getDomainCustomPorts() {
        return m_domainCustomPorts;
    }

    public IdentityStoreType setDomainCustomPorts(String value) {
        m_domainCustomPorts = value;
        return this;
    }

    @XmlAttribute
    public String getKerberosKeytab() {
        return m_kerberosKeytab;
    }

    public IdentityStoreType setKerberosKeytab(String value) {
        m_kerberosKeytab = value;
        return this;
    }

    @XmlAttribute
    public String getKerberosKeytabId() {
        return m_kerberosKeytabId;
    }

    public IdentityStoreType setKerberosKeytabId(String value) {
        m_kerberosKeytabId = value;
        return this;
    }

    @XmlAttribute
    public String getKerberosLoginConfig() {
        return m_kerberosLoginConfig;
    }

    public IdentityStoreType setKerberosLoginConfig(String value) {
        m_kerberosLoginConfig = value;
        return this;
    }

    @XmlAttribute
    public String getKerberosConfig() { return m_kerberosConfig; }

    public IdentityStoreType setKerberosConfig(String value) {
        m_kerberosConfig = value;
        return this;
    }

    @XmlAttribute
    public String getKerberosConfigId() {
        return m_kerberosConfigId;
    }

    public IdentityStoreType setKerberosConfigId(String value) {
        m_kerberosConfigId = value;
        return this;
    }

    @XmlAttribute
    public String getKerberosPrincipal() {
        return m_principal;
    }

    public IdentityStoreType setKerberosPrincipal(String value) {
        m_principal = value;
        return this;
    }

    @XmlElement
    public IdentityStoreSchemaType getIdentityStoreSchemaType() {
        return m_identityStoreSchema;
    }

    public IdentityStoreType setIdentityStoreSchemaType(IdentityStoreSchemaType value) {
        m_identityStoreSchema = value;
        return this;
    }
}
