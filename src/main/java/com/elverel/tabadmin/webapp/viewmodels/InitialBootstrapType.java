/*
 * Carries the data a node needs for its first bootstrap: cluster, configuration and node identity,
 * the machine address and port, a certificate, crypto keystore settings and the details of a
 * session cookie. Every value is an XML attribute. Seven of them are declared required in the
 * schema, while the keystores and cookie fields are optional. Setters return this for chaining and
 * check nothing, so constraints apply only when the object is passed through Bean Validation.
 * Unlike the configuration entry types, it has no superclass and no "_type" property.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "initialBootstrapType")
@JsonTypeName(value = "initialBootstrapType")
public class InitialBootstrapType
{

  private String m_clusterId;
  private String m_configurationName;
  private String m_nodeId;
  private String m_machineAddress;
  private Integer m_port;
  private String m_certificate;
  private Boolean m_cryptoEnabled;
  private String m_cryptoKeystore;
  private String m_toksCryptoKeystore;
  private String m_sessionCookieValue;
  private String m_sessionCookieUser;
  private String m_sessionCookieName;
  private Integer m_sessionCookieMaxAge;

  @XmlAttribute(required = true)
  public String getClusterId()
  {
    return m_clusterId;
  }

  public InitialBootstrapType setClusterId(String clusterId)
  {
    m_clusterId = clusterId;
    return this;
  }

  @XmlAttribute(required = true)
  public String getConfigurationName()
  {
    return m_configurationName;
  }

  public InitialBootstrapType setConfigurationName(String name)
  {
    m_configurationName = name;
    return this;
  }

  @XmlAttribute(required = true)
  public String getNodeId()
  {
    return m_nodeId;
  }

  public InitialBootstrapType setNodeId(String id)
  {
    m_nodeId = id;
    return this;
  }

  @XmlAttribute(required = true)
  public String getMachineAddress()
  {
    return m_machineAddress;
  }

  public InitialBootstrapType setMachineAddress(String address)
  {
    m_machineAddress = address;
    return this;
  }

  @XmlAttribute(required = true)
  @XmlSchemaType(name = "unsignedShort")
  @Min(0)
  @Max(65535)
  public Integer getPort()
  {
    return m_port;
  }

  public InitialBootstrapType setPort(Integer port)
  {
    m_port = port;
    return this;
  }

  @XmlAttribute(required = true)
  public String getCertificate()
  {
    return m_certificate;
  }

  public InitialBootstrapType setCertificate(String certificate)
  {
    m_certificate = certificate;
    return this;
  }

  @XmlAttribute(required = true)
  public Boolean getCryptoEnabled()
  {
    return m_cryptoEnabled;
  }

  public InitialBootstrapType setCryptoEnabled(Boolean cryptoEnabled)
  {
    m_cryptoEnabled = cryptoEnabled;
    return this;
  }

  /**
   * The accessors spell it KeyStore while the field spells it Keystore. The serialized name
   * follows the accessors, so it comes out as cryptoKeyStore.
   */
  @XmlAttribute
  public String getCryptoKeyStore()
  {
    return m_cryptoKeystore;
  }

  @XmlAttribute
  public String getToksCryptoKeystore()
  {
    return m_toksCryptoKeystore;
  }

  public InitialBootstrapType setCryptoKeyStore(String cryptoKeyStore)
  {
    m_cryptoKeystore = cryptoKeyStore;
    return this;
  }

  public InitialBootstrapType setToksCryptoKeystore(String toksCryptoKeystore)
  {
    m_toksCryptoKeystore = toksCryptoKeystore;
    return this;
  }

  @XmlAttribute
  public String getSessionCookieValue()
  {
    return m_sessionCookieValue;
  }

  public InitialBootstrapType setSessionCookieValue(String value) {
    m_sessionCookieValue = value;
    return this;
  }

  @XmlAttribute
  public String getSessionCookieUser()
  {
    return m_sessionCookieUser;
  }

  public InitialBootstrapType setSessionCookieUser(String user) {
    m_sessionCookieUser = user;
    return this;
  }

  @XmlAttribute
  public String getSessionCookieName()
  {
    return m_sessionCookieName;
  }

  public InitialBootstrapType setSessionCookieName(String name) {
    m_sessionCookieName = name;
    return this;
  }

  @XmlAttribute
  public Integer getSessionCookieMaxAge()
  {
    return m_sessionCookieMaxAge;
  }

  /**
   * No range is checked, so zero or a negative value is stored unchanged.
   */
  public InitialBootstrapType setSessionCookieMaxAge(Integer maxAge) {
    m_sessionCookieMaxAge = maxAge;
    return this;
  }
}
