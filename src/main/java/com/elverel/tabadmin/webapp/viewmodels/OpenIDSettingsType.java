/*
 * Holds OpenID Connect settings as a ConfigurationEntityDataType subtype: client id and secret, a
 * config URL, a static file and its id, an external URL, two timeouts, claim names, a custom
 * scope, a client authentication value and several switches. Every value is boxed, starts null and
 * maps to an XML attribute. Jackson tags the JSON with the type name in a _type property. Each
 * setter but setServerRedirectURL returns this for chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "openIDSettingsType")
@JsonTypeName("openIDSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class OpenIDSettingsType extends ConfigurationEntityDataType {

    private Boolean m_enabled;

    private String m_clientId;

    private String m_clientSecret;

    private String m_configURL;

    private String m_staticFile;

    private String m_staticFileId;

    private String m_externalURL;

    /**
     * The field spells timeout in lower case, but the accessors expose the property as
     * connectionTimeout.
     */
    private Integer m_connectiontimeout;

    private Integer m_readTimeout;

    private Boolean m_ignoreDomain;

    private Boolean m_ignoreJWK;

    private String m_customScope;

    private String m_idClaim;

    private String m_usernameClaim;

    private String m_clientAuthentication;

    private Boolean m_iFramedIDPEnabled;

    private String m_serverRedirectUrl;

    @XmlAttribute
    public Boolean getEnabled() {
        return m_enabled;
    }

    public OpenIDSettingsType setEnabled(Boolean value) {
        this.m_enabled = value;
        return this;
    }

    @XmlAttribute
    public String getClientId() {
        return m_clientId;
    }

    public OpenIDSettingsType setClientId(String value) {
        this.m_clientId = value;
        return this;
    }

    @XmlAttribute
    public String getClientSecret() {
        return m_clientSecret;
    }

    public OpenIDSettingsType setClientSecret(String value) {
        this.m_clientSecret = value;
        return this;
    }

    @XmlAttribute
    public String getConfigURL() {
        return m_configURL;
    }

    public OpenIDSettingsType setConfigURL(String value) {
        this.m_configURL = value;
        return this;
    }

    @XmlAttribute
    public String getStaticFile() {
        return m_staticFile;
    }

    public OpenIDSettingsType setStaticFile(String value) {
        this.m_staticFile = value;
        return this;
    }

    @XmlAttribute
    public String getStaticFileId() {
        return m_staticFileId;
    }

    public OpenIDSettingsType setStaticFileId(String value) {
        this.m_staticFileId = value;
        return this;
    }

    @XmlAttribute
    public String getExternalURL() {
        return m_externalURL;
    }

    public OpenIDSettingsType setExternalURL(String value) {
        this.m_externalURL = value;
        return this;
    }

    /**
     * Boxed, so an unset timeout stays null and JAXB leaves the attribute out instead of writing
     * 0.
     */
    @XmlAttribute
    public Integer getConnectionTimeout() {
        return m_connectiontimeout;
    }

    public OpenIDSettingsType setConnectionTimeout(Integer value) {
        this.m_connectiontimeout = value;
        return this;
    }

    /**
     * Like the connection timeout, null here means unset, not zero.
     */
    @XmlAttribute
    public Integer getReadTimeout() {
        return m_readTimeout;
    }

    public OpenIDSettingsType setReadTimeout(Integer value) {
        this.m_readTimeout = value;
        return this;
    }

    /**
     * A null switch is distinct from false; nothing in this class picks a default.
     */
    @XmlAttribute
    public Boolean getIgnoreDomain() {
        return m_ignoreDomain;
    }

    public OpenIDSettingsType setIgnoreDomain(Boolean value) {
        this.m_ignoreDomain = value;
        return this;
    }

    @XmlAttribute
    public Boolean getIgnoreJWK() {
        return m_ignoreJWK;
    }

    public OpenIDSettingsType setIgnoreJWK(Boolean value) {
        this.m_ignoreJWK = value;
        return this;
    }

    @XmlAttribute
    public String getCustomScope() {
        return m_customScope;
    }

    public OpenIDSettingsType setCustomScope(String value) {
        this.m_customScope = value;
        return this;
    }

    @XmlAttribute
    public String getIdClaim() {
        return m_idClaim;
    }

    public OpenIDSettingsType setIdClaim(String value) {
        this.m_idClaim = value;
        return this;
    }

    @XmlAttribute
    public String getUsernameClaim() {
        return m_usernameClaim;
    }

    public OpenIDSettingsType setUsernameClaim(String value) {
        this.m_usernameClaim = value;
        return this;
    }

    @XmlAttribute
    public String getClientAuthentication() {
        return m_clientAuthentication;
    }

    public OpenIDSettingsType setClientAuthentication(String value) {
        this.m_clientAuthentication = value;
        return this;
    }

    /**
     * The accessors name this property IFramedIDPEnabled, which is the name the XML and JSON
     * mappers use.
     */
    @XmlAttribute
    public Boolean getIFramedIDPEnabled() {
        return m_iFramedIDPEnabled;
    }

    public OpenIDSettingsType setIFramedIDPEnabled(Boolean value) {
        this.m_iFramedIDPEnabled = value;
        return this;
    }

    /**
     * The field spells Url while the accessors name the property serverRedirectURL.
     */
    @XmlAttribute
    public String getServerRedirectURL() {
        return m_serverRedirectUrl;
    }

    /**
     * Returns void unlike every other setter here, so it can't sit inside a chain and must be
     * called as its own statement.
     */
    public void setServerRedirectURL(String serverRedirect) {
        this.m_serverRedirectUrl = serverRedirect;
    }
}
