package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * The SSL/TLS settings:
 *      Proxy Login
 *      SSL/TLS enabled
 *      Certificate and key files
 *      Key passphrase
 *      Chain bundle file
 *      Certificate revocation file
 *      SSL Port
 *      Redirect HTTP traffic to secure port
 *      Client certification required
 *      Fall back to password-based authentication if certificate-based fails
 *
 */
@XmlType(name = "mutualSSLSettingsType")
@JsonTypeName("mutualSSLSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class MutualSSLSettingsType extends ConfigurationEntityDataType {
  private Boolean m_proxyLogin;
  private Boolean m_sslEnabled;
  /**
   * File name fields and their Id partners are separate values; setting one does not update the
   * other.
   */
  private String m_certFileName;
  private String m_caCertFile;
  private String m_caCertFileId;
  private String m_keyFileName;
  /**
   * The passphrase is a plain attribute, so it is written out wherever this object is serialized.
   */
  private String m_keyPassphrase;
  private String m_chainFile;
  private String m_revocationFile;
  private String m_revocationFileId;
  private Boolean m_redirect;
  /**
   * Nullable; when present it is bounded to 0 to 65535 by the getter's validation constraints.
   */
  private Integer m_port;
  private Boolean m_clientCertRequired;
  private Boolean m_fallbackToPassword;
  private String m_clientCertMapping;

  private String m_protocols;
  private String m_cipherSuite;
  private Boolean m_forceHttpsForPublicEmbed;

  private Integer m_minAllowedEllipticCurveSize;

  private Integer m_minAllowedRsaKeySize;

  /**
   * Gets whether proxy login is enabled or disabled
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   */
  @XmlAttribute
  public Boolean getProxyLogin() {
    return m_proxyLogin;
  }

  /**
   * Sets the value of ProxyLogin
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public MutualSSLSettingsType setProxyLogin(Boolean value) {
    m_proxyLogin = value;
    return this;
  }

  /**
   * Gets whether SSL is enabled or disabled
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   */
  @XmlAttribute
  public Boolean getSSLEnabled() {
    return m_sslEnabled;
  }

  /**
   * Sets the value of SSLEnabled
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public MutualSSLSettingsType setSSLEnabled(Boolean value) {
    m_sslEnabled = value;
    return this;
  }

  /**
   * Gets the value of certificate file
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getCertFileName() {
    return m_certFileName;
  }

  /**
   * Sets the value of certificate file
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setCertFileName(String value) {
    m_certFileName = value;
    return this;
  }

  /**
   * Gets the value of ca bundle file
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getCaCertFile() {
    return m_caCertFile;
  }

  /**
   * Sets the value of ca bundle file
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setCaCertFile(String value) {
    m_caCertFile = value;
    return this;
  }

  /**
   * Gets the value of ca bundle file id
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getCaCertFileId() {
    return m_caCertFileId;
  }

  /**
   * Sets the value of ca bundle file id
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setCaCertFileId(String value) {
    m_caCertFileId = value;
    return this;
  }

  /**
   * Gets the value of key file
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getKeyFileName() {
    return m_keyFileName;
  }

  /**
   * Sets the value of key file
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setKeyFileName(String value) {
    m_keyFileName = value;
    return this;
  }

  /**
   * Gets the value of key passphrase
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getKeyPassphrase() {
    return m_keyPassphrase;
  }

  /**
   * Sets the value of key passphrase
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setKeyPassphrase(String value) {
    m_keyPassphrase = value;
    return this;
  }

  /**
   * Gets chain file name
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getChainFile() {
    return m_chainFile;
  }

  /**
   * Sets the value of chain file
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setChainFile(String value) {
    m_chainFile = value;
    return this;
  }

  /**
   * Gets the value of revocation file
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getRevocationFile() {
    return m_revocationFile;
  }

  /**
   * Sets the value of revocation file
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setRevocationFile(String value) {
    m_revocationFile = value;
    return this;
  }

  /**
   * Gets the value of revocation file id
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getRevocationFileId() {
    return m_revocationFileId;
  }

  /**
   * Sets the value of revocation file id
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setRevocationFileId(String value) {
    m_revocationFileId = value;
    return this;
  }

  /**
   * Gets the value of redirect
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   */
  @XmlAttribute
  public Boolean getRedirect() {
    return m_redirect;
  }

  /**
   * Sets the value of redirect
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public MutualSSLSettingsType setRedirect(Boolean value) {
    m_redirect = value;
    return this;
  }

  /**
   * Gets the port value
   *
   * @return
   *      {@link Integer}
   */
  @XmlAttribute
  @XmlSchemaType(name = "unsignedShort")
  @Min(0)
  @Max(65535)
  public Integer getPort() {
    return m_port;
  }

  /**
   * Sets the value of port
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public MutualSSLSettingsType setPort(Integer value) {
    m_port = value;
    return this;
  }

  /**
   * Gets the value of client cert required
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   */
  @XmlAttribute
  public Boolean getClientCertRequired() {
    return m_clientCertRequired;
  }

  /**
   * Sets the value of client cert required
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public MutualSSLSettingsType setClientCertRequired(Boolean value) {
    m_clientCertRequired = value;
    return this;
  }

  /**
   * Gets the value of fallback to password
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   */
  @XmlAttribute
  public Boolean getFallbackToPassword() {
    return m_fallbackToPassword;
  }

  /**
   * Sets the value of fallback to password
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public MutualSSLSettingsType setFallbackToPassword(Boolean value) {
    m_fallbackToPassword = value;
    return this;
  }

  /**
   * Gets the value of client cert mapping
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getClientCertMapping() {
    return m_clientCertMapping;
  }

  /**
   * Sets the value of client cert mapping
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setClientCertMapping(String value) {
    m_clientCertMapping = value;
    return this;
  }

  /**
   * Gets the value of protocols
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getProtocols() {
    return m_protocols;
  }

  /**
   * Sets the value of protocols
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setProtocols(String value) {
    m_protocols = value;
    return this;
  }

  /**
   * Gets the value of cipher suite
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getCipherSuite() {
    return m_cipherSuite;
  }

  /**
   * Sets the value of cipher suite
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MutualSSLSettingsType setCipherSuite(String value) {
    m_cipherSuite = value;
    return this;
  }

  /**
   * Gets whether HTTPS should be forced for public embedding
   *
   * @return
   *      {@link Boolean}
   */
  @XmlAttribute
  public Boolean getForceHTTPForPublicEmbed() {
    return m_forceHttpsForPublicEmbed;
  }

  /**
   * Sets whether HTTPS should be forced for public embedding
   *
   * @param value HTTPS forced yes/no
   */
  public MutualSSLSettingsType setForceHTTPForPublicEmbed(Boolean value) {
    m_forceHttpsForPublicEmbed = value;
    return this;
  }

  /**
   * Gets the minimum allowed size of an elliptic curve key
   * @return minimum allowed size
   */
  @XmlAttribute
  public Integer getMinAllowedEllipticCurveSize() {
    return m_minAllowedEllipticCurveSize;
  }

  /**
   * Sets the minimum allowed size of an elliptic curve key
   * @param minAllowedEllipticCurveSize the minimum allowed size
   */
  public void setMinAllowedEllipticCurveSize(
          Integer minAllowedEllipticCurveSize) {
    m_minAllowedEllipticCurveSize = minAllowedEllipticCurveSize;
  }

  /**
   * Gets the minimum allowed size of an RSA key
   * @return minimum allowed size
   */
  @XmlAttribute
  public Integer getMinAllowedRsaKeySize() {
    return m_minAllowedRsaKeySize;
  }

  /**
   * Sets the minimum allowed size of an RSA key
   * @param minAllowedRsaKeySize the minimum allowed size
   */
  public void setMinAllowedRsaKeySize(Integer minAllowedRsaKeySize) {
    m_minAllowedRsaKeySize = minAllowedRsaKeySize;
  }

}
