/*
 * Holds the SAML sign-in settings as a mutable bean that JAXB and Jackson both read and write
 * through its getter/setter pairs. Every field is a boxed type or a String, so each property
 * starts as null and its getter returns null until something sets it. The `@XmlAttribute`
 * annotations on the getters put every property on the element as an XML attribute. Most setters
 * return this so calls can be chained, but the last three setters return void. Fields fall into a
 * main SAML group, a site-level group and two minimum key-size limits.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB names the XML type samlSettingsType. When Jackson writes this object it adds a `_type`
 * property with the value samlSettingsType, and on reading that name is what Jackson matches to
 * choose this class among the `ConfigurationEntityDataType` subtypes.
 */
@XmlType(name = "samlSettingsType")
@JsonTypeName("samlSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME ,property="_type" ,include = JsonTypeInfo.As.PROPERTY)
public class SAMLSettingsType extends ConfigurationEntityDataType {
    /**
     * For each property the name in XML and JSON comes from the getter, not from the field, so
     * renaming a field alone changes no output.
     */
    private Boolean m_enabled;
    private String m_returnUrl;
    private String m_entityId;
    private String m_certFile;
    private String m_certFileId;
    private String m_keyFile;
    private String m_keyFileId;
    private String m_idpMetadataFile;
    private String m_idpMetadataFileId;
    private String m_idpUsernameAttribute;
    private String m_idpDisplayNameAttribute;
    private String m_idpEmailAttribute;
    private String m_idpDomainAttribute;
    private Boolean m_desktopNoSAML;
    private Boolean m_appNoSAML;
    private Boolean m_logoutEnabled;
    /**
     * Exposed as logoutRedirectUrl through `getLogoutRedirectUrl` and `setLogoutRedirectUrl`, not
     * under the field's own name.
     */
    private String m_logoutUrl;
    private Long m_maxAuthenticationAge;
    private Integer m_maxAssertionTime;
    private Boolean m_sha256Enabled;
    private Boolean m_signRequests;
    /**
     * Exposed through `getIFramedIdpEnabled`, so the property name is derived from that getter
     * spelling.
     */
    private Boolean m_iframeIdpEnabled;
    private String m_protocol;
    private Integer m_port;
    private Boolean m_idpAttributeUseDefaultDomain;
    private Boolean m_singleLogoutSupported;
    private String m_systemUserKey;
    /**
     * Unlike most fields, its setter returns void, so it can't be used in a setter chain.
     */
    private String m_keyPassphrase;
    private String m_acceptableAuthnContexts;
    private String m_blocklistedDigestAlgorithms;

    /**
     * Fields from here to the blank line are the site-level settings, each exposed with a siteSAML
     * prefix taken from its getter name.
     */
    private Boolean m_siteSAMLEnabled;
    private String m_siteSAMLBaseURL;
    private Boolean m_siteSAMLAllowInsecureEndpoints;
    private Integer m_siteSAMLSiteUserBoundary;
    /**
     * Exposed as siteSAMLIdpMetadataFile through `getSiteSAMLIdpMetadataFile`, which differs from
     * the field name.
     */
    private String m_siteSAMLMetadataFile;
    private Boolean m_siteSAMLEmbeddedVizSupported;
    private Boolean m_siteSAMLUpdateDomainToExternalSite;

    /**
     * Both minimum-size limits have void setters and no range constraint, so any Integer,
     * including null or negative, is stored as given.
     */
    private Integer m_minAllowedRsaKeySize;
    private Integer m_minAllowedEllipticCurveSize;

    /**
     * Public no-argument constructor, so JAXB and Jackson can create an empty instance before
     * filling it through the setters.
     */
    public SAMLSettingsType() {
    }

    @XmlAttribute
    public Boolean getEnabled() {
        return m_enabled;
    }

    /**
     * Fluent setter: it stores the value as given, with no check or copy, and returns this. For
     * example, `new SAMLSettingsType().setEnabled(true).setEntityId(id)` builds and fills an
     * instance in one expression.
     */
    public SAMLSettingsType setEnabled(Boolean value) {
        m_enabled = value;
        return this;
    }

    @XmlAttribute
    public String getReturnUrl() {
        return m_returnUrl;
    }

    public SAMLSettingsType setReturnUrl(String value) {
        m_returnUrl = value;
        return this;
    }

    @XmlAttribute
    public String getEntityId() {
        return m_entityId;
    }

    public SAMLSettingsType setEntityId(String value) {
        m_entityId = value;
        return this;
    }

    @XmlAttribute
    public String getCertFile() {
        return m_certFile;
    }

    public SAMLSettingsType setCertFile(String value) {
        m_certFile = value;
        return this;
    }

    @XmlAttribute
    public String getCertFileId() {
        return m_certFileId;
    }

    public SAMLSettingsType setCertFileId(String value) {
        m_certFileId = value;
        return this;
    }

    @XmlAttribute
    public String getKeyFile() {
        return m_keyFile;
    }

    public SAMLSettingsType setKeyFile(String value) {
        m_keyFile = value;
        return this;
    }

    @XmlAttribute
    public String getKeyFileId() {
        return m_keyFileId;
    }

    public SAMLSettingsType setKeyFileId(String value) {
        m_keyFileId = value;
        return this;
    }

    @XmlAttribute
    public String getIdpMetadataFile() {
        return m_idpMetadataFile;
    }

    public SAMLSettingsType setIdpMetadataFile(String value) {
        m_idpMetadataFile = value;
        return this;
    }

    @XmlAttribute
    public String getIdpMetadataFileId() {
        return m_idpMetadataFileId;
    }

    public SAMLSettingsType setIdpMetadataFileId(String value) {
        m_idpMetadataFileId = value;
        return this;
    }

    @XmlAttribute
    public String getIdpUsernameAttribute() {
        return m_idpUsernameAttribute;
    }

    public SAMLSettingsType setIdpUsernameAttribute(String value) {
        m_idpUsernameAttribute = value;
        return this;
    }

    @XmlAttribute
    public String getIdpDisplayNameAttribute() {
        return m_idpDisplayNameAttribute;
    }

    public SAMLSettingsType setIdpDisplayNameAttribute(String value) {
        m_idpDisplayNameAttribute = value;
        return this;
    }

    @XmlAttribute
    public String getIdpEmailAttribute() {
        return m_idpEmailAttribute;
    }

    public SAMLSettingsType setIdpEmailAttribute(String value) {
        m_idpEmailAttribute = value;
        return this;
    }

    @XmlAttribute
    public String getIdpDomainAttribute() {
        return m_idpDomainAttribute;
    }

    public SAMLSettingsType setIdpDomainAttribute(String value) {
        m_idpDomainAttribute = value;
        return this;
    }

    @XmlAttribute
    public Boolean getDesktopNoSAML() {
        return m_desktopNoSAML;
    }

    public SAMLSettingsType setDesktopNoSAML(Boolean value) {
        m_desktopNoSAML = value;
        return this;
    }

    @XmlAttribute
    public Boolean getAppNoSAML() {
        return m_appNoSAML;
    }

    public SAMLSettingsType setAppNoSAML(Boolean value) {
        m_appNoSAML = value;
        return this;
    }

    @XmlAttribute
    public Boolean getLogoutEnabled() {
        return m_logoutEnabled;
    }

    public SAMLSettingsType setLogoutEnabled(Boolean value) {
        m_logoutEnabled = value;
        return this;
    }

    /**
     * Getter and setter both use m_logoutUrl, so the logoutRedirectUrl property and that field are
     * the same value.
     */
    @XmlAttribute
    public String getLogoutRedirectUrl() {
        return m_logoutUrl;
    }

    public SAMLSettingsType setLogoutRedirectUrl(String value) {
        m_logoutUrl = value;
        return this;
    }

    @XmlAttribute
    public Long getMaxAuthenticationAge() {
        return m_maxAuthenticationAge;
    }

    public SAMLSettingsType setMaxAuthenticationAge(Long value) {
        m_maxAuthenticationAge = value;
        return this;
    }

    @XmlAttribute
    public Integer getMaxAssertionTime() {
        return m_maxAssertionTime;
    }

    public SAMLSettingsType setMaxAssertionTime(Integer value) {
        m_maxAssertionTime = value;
        return this;
    }

    /**
     * The capitalised SHA256 in the accessor names sets the property name, which is taken from the
     * getter rather than from m_sha256Enabled.
     */
    @XmlAttribute
    public Boolean getSHA256Enabled() {
        return m_sha256Enabled;
    }

    public SAMLSettingsType setSHA256Enabled(Boolean value) {
        m_sha256Enabled = value;
        return this;
    }

    @XmlAttribute
    public Boolean getSignRequests() {
        return m_signRequests;
    }

    public SAMLSettingsType setSignRequests(Boolean value) {
        m_signRequests = value;
        return this;
    }

    @XmlAttribute
    public Boolean getIFramedIdpEnabled() {
        return m_iframeIdpEnabled;
    }

    public SAMLSettingsType setIFramedIdpEnabled(Boolean value) {
        m_iframeIdpEnabled = value;
        return this;
    }

    @XmlAttribute
    public String getProtocol() {
        return m_protocol;
    }

    public SAMLSettingsType setProtocol(String value) {
        m_protocol = value;
        return this;
    }

    @XmlAttribute
    @XmlSchemaType(name = "unsignedShort")
    @Min(0)
    @Max(65535)
    public Integer getPort() {
        return m_port;
    }

    public SAMLSettingsType setPort(Integer value) {
        m_port = value;
        return this;
    }

    @XmlAttribute
    public Boolean getIdpAttributeUseDefaultDomain() {
        return m_idpAttributeUseDefaultDomain;
    }

    /**
     * Fluent like the other setters here; only the parameter name differs.
     */
    public SAMLSettingsType setIdpAttributeUseDefaultDomain(Boolean useDefaultDomain) {
        m_idpAttributeUseDefaultDomain = useDefaultDomain;
        return this;
    }

    @XmlAttribute
    public Boolean getSingleLogoutSupported() {
        return m_singleLogoutSupported;
    }

    public SAMLSettingsType setSingleLogoutSupported(Boolean singleLogoutSupported) {
        m_singleLogoutSupported = singleLogoutSupported;
        return this;
    }

    @XmlAttribute
    public String getSystemUserKey() {
        return m_systemUserKey;
    }

    public SAMLSettingsType setSystemUserKey(String value) {
        m_systemUserKey = value;
        return this;
    }

    @XmlAttribute
    public String getAcceptableAuthnContexts() {
        return m_acceptableAuthnContexts;
    }

    public SAMLSettingsType setAcceptableAuthnContexts(String value) {
        m_acceptableAuthnContexts = value;
        return this;
    }

    @XmlAttribute
    public String getBlocklistedDigestAlgorithms() {
        return m_blocklistedDigestAlgorithms;
    }

    public SAMLSettingsType setBlocklistedDigestAlgorithms(String value) {
        m_blocklistedDigestAlgorithms = value;
        return this;
    }

    @XmlAttribute
    public Boolean getSiteSAMLEnabled() {
        return m_siteSAMLEnabled;
    }

    public SAMLSettingsType setSiteSAMLEnabled(Boolean value) {
        m_siteSAMLEnabled = value;
        return this;
    }

    @XmlAttribute
    public String getSiteSAMLBaseURL() {
        return m_siteSAMLBaseURL;
    }

    public SAMLSettingsType setSiteSAMLBaseURL(String value) {
        m_siteSAMLBaseURL = value;
        return this;
    }

    @XmlAttribute
    public Boolean getSiteSAMLAllowInsecureEndpoints() {
        return m_siteSAMLAllowInsecureEndpoints;
    }

    public SAMLSettingsType setSiteSAMLAllowInsecureEndpoints(Boolean value) {
        m_siteSAMLAllowInsecureEndpoints = value;
        return this;
    }

    @XmlAttribute
    public Integer getSiteSAMLSiteUserBoundary() {
        return m_siteSAMLSiteUserBoundary;
    }

    public SAMLSettingsType setSiteSAMLSiteUserBoundary(Integer value) {
        m_siteSAMLSiteUserBoundary = value;
        return this;
    }

    /**
     * Reads and writes m_siteSAMLMetadataFile, so the extra Idp in the accessor name is the only
     * place that word appears.
     */
    @XmlAttribute
    public String getSiteSAMLIdpMetadataFile() {
        return m_siteSAMLMetadataFile;
    }

    public SAMLSettingsType setSiteSAMLIdpMetadataFile(String value) {
        m_siteSAMLMetadataFile = value;
        return this;
    }

    @XmlAttribute
    public Boolean getSiteSAMLEmbeddedVizSupported() {
        return m_siteSAMLEmbeddedVizSupported;
    }

    public SAMLSettingsType setSiteSAMLEmbeddedVizSupported(Boolean value) {
        m_siteSAMLEmbeddedVizSupported = value;
        return this;
    }

    @XmlAttribute
    public Boolean getSiteSAMLUpdateDomainToExternalSite() {
        return m_siteSAMLUpdateDomainToExternalSite;
    }

    public SAMLSettingsType setSiteSAMLUpdateDomainToExternalSite(Boolean value) {
        m_siteSAMLUpdateDomainToExternalSite = value;
        return this;
    }

    @XmlAttribute
    public String getKeyPassphrase() {
        return m_keyPassphrase;
    }

    /**
     * Returns void, unlike the setters above, so a setter chain must end before this call.
     */
    public void setKeyPassphrase(String keyPassphrase) {
        m_keyPassphrase = keyPassphrase;
    }

    @XmlAttribute
    public Integer getMinAllowedRsaKeySize() {
        return m_minAllowedRsaKeySize;
    }

    /**
     * Void setter; the value is stored as given with no check against any key-size range.
     */
    public void setMinAllowedRsaKeySize(Integer minAllowedRsaKeySize) {
        m_minAllowedRsaKeySize = minAllowedRsaKeySize;
    }

    @XmlAttribute
    public Integer getMinAllowedEllipticCurveSize() {
        return m_minAllowedEllipticCurveSize;
    }

    /**
     * Void setter; stored as given, like the RSA limit above.
     */
    public void setMinAllowedEllipticCurveSize(Integer minAllowedEllipticCurveSize) {
        m_minAllowedEllipticCurveSize = minAllowedEllipticCurveSize;
    }

}
