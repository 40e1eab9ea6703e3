/*
 * Holds settings for an external OAuth authorization server as a ConfigurationEntityDataType
 * subtype: an enabled flag, a server-level flag, the issuer and a JWKS endpoint, each an XML
 * attribute. For JSON, Jackson writes the type name into a _type property, so a polymorphic reader
 * can choose this class. All values are boxed and start null, and each setter returns this.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "oAuthExternalAuthorizationServerSettingsType")
@JsonTypeName("oAuthExternalAuthorizationServerSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class OAuthExternalAuthorizationServerSettingsType extends ConfigurationEntityDataType {

    /**
     * Null means the flag was never set; this class applies no default.
     */
    private Boolean m_enabled;

    private Boolean m_isServerLevel;

    private String m_authorizationServerIssuer;

    private String m_jwksEndpoint;

    @XmlAttribute
    public Boolean getEnabled() {
        return m_enabled;
    }

    public OAuthExternalAuthorizationServerSettingsType setEnabled(Boolean value) {
        this.m_enabled = value;
        return this;
    }

    @XmlAttribute
    public Boolean getIsServerLevel() {
        return m_isServerLevel;
    }

    public OAuthExternalAuthorizationServerSettingsType setIsServerLevel(Boolean value) {
        this.m_isServerLevel = value;
        return this;
    }

    @XmlAttribute
    public String getAuthorizationServerIssuer() {
        return m_authorizationServerIssuer;
    }

    public OAuthExternalAuthorizationServerSettingsType setAuthorizationServerIssuer(String value) {
        this.m_authorizationServerIssuer = value;
        return this;
    }

    @XmlAttribute
    public String getJWKSEndpoint() {
        return m_jwksEndpoint;
    }

    public OAuthExternalAuthorizationServerSettingsType setJWKSEndpoint(String value) {
        this.m_jwksEndpoint = value;
        return this;
    }
}
