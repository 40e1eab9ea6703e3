package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "maestroTabpySSLSettingsType")
@JsonTypeName("maestroTabpySSLSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class MaestroTabpySSLSettingsType extends ConfigurationEntityDataType {

  /**
   * The fields match the Rserve settings type one for one, so a change to one type may need the
   * same change in the other.
   */
  private String m_certBytes;
  private String m_connectionType;
  private String m_host;
  private Integer m_port;
  private String m_userName;
  /**
   * Password and certificate are plain attributes, so they are written out wherever this object is
   * serialized.
   */
  private String m_password;
  private Integer m_connectTimeoutMs;
  private Boolean m_scriptDisabled;

  /**
   * Gets the value of cert bytes
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getCertBytes() {
    return m_certBytes;
  }

  /**
   * Sets the value of cert bytes
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MaestroTabpySSLSettingsType setCertBytes(String value) {
    m_certBytes = value;
    return this;
  }

  /**
   * Gets the value of maestro tabpy connection type
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getMaestroTabpyConnectionType() {
    return m_connectionType;
  }

  /**
   * Sets the value of connection type
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MaestroTabpySSLSettingsType setConnectionType(String value) {
    m_connectionType = value;
    return this;
  }

  /**
   * Gets the value of host
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getHost() {
    return m_host;
  }

  /**
   * Sets the value of host
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MaestroTabpySSLSettingsType setHost(String value) {
    m_host = value;
    return this;
  }

  /**
   * Gets the value of port
   *
   * @return
   *     possible object is
   *     {@link Integer }
   */
  @XmlAttribute
  public Integer getPort() {
    return m_port;
  }

  /**
   * Sets the value of port
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public MaestroTabpySSLSettingsType setPort(Integer value) {
    m_port = value;
    return this;
  }

  /**
   * Gets the value of username
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getUsername() {
    return m_userName;
  }

  /**
   * Sets the value of username
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MaestroTabpySSLSettingsType setUsername(String value) {
    m_userName = value;
    return this;
  }

  /**
   * Gets the value of password
   *
   * @return
   *     possible object is
   *     {@link String }
   */
  @XmlAttribute
  public String getPassword() {
    return m_password;
  }

  /**
   * Sets the value of password
   *
   * @param value allowed object is
   *              {@link String }
   */
  public MaestroTabpySSLSettingsType setPassword(String value) {
    m_password = value;
    return this;
  }

  /**
   * Gets the value of connectTimeoutMs
   *
   * @return
   *     possible object is
   *     {@link Integer }
   */
  @XmlAttribute
  public Integer getConnectTimeoutMs() {
    return m_connectTimeoutMs;
  }

  /**
   * Sets the value of connectTimeoutMs
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public MaestroTabpySSLSettingsType setConnectTimeoutMs(Integer value) {
    m_connectTimeoutMs = value;
    return this;
  }

  /**
   * Gets whether external script execution is disabled
   *
   * @return
   *     true if external script execution is disabled, false otherwise
   */
  @XmlAttribute
  public Boolean isScriptDisabled() {
    return m_scriptDisabled;
  }

  /**
   * Sets whether external script execution should be disabled
   *
   * @param scriptDisabled allowed object is
   *              {@link Boolean }
   */
  public MaestroTabpySSLSettingsType setScriptDisabled(Boolean scriptDisabled) {
    m_scriptDisabled = scriptDisabled;
    return this;
  }
}
