/*
 * Carries one configuration's bootstrap settings as a flat set of nullable values that both JAXB
 * and Jackson serialise. Each property is a getter/setter pair over one private field, and every
 * setter returns this, so a caller can fill the object in one chained expression. The first
 * sixteen properties are written as XML elements. The rest are written as XML attributes and fall
 * into zookeeper mTLS, JMX and Thrift mTLS groups. Nothing here checks, converts or defaults a
 * value: each is returned exactly as set, and an unset one stays null.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson writes a "_type" property holding "bootstrapType" next to the data fields and expects it
 * on input. The JAXB type name uses the same string.
 */
@JsonTypeName( "bootstrapType" )
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "_type",
        include = JsonTypeInfo.As.PROPERTY
)
@XmlType( name = "bootstrapType" )
public class BootstrapType extends ConfigurationEntityDataType
{
   @XmlElement( name = "configName", required = true )
   public String getConfigName()
   {
      return m_configName;
   }

   /**
    * The setters return this rather than void, so calls chain, as in new
    * BootstrapType().setConfigName(a).setPortRangeMin(b).
    */
   public BootstrapType setConfigName( String value )
   {
      m_configName = value; return this;
   }

   /**
    * The hosts value is one String; it is not split into or checked as a host list here.
    */
   @XmlElement( name = "coordinationServiceHosts", required = true )
   public String getCoordinationServiceHosts()
   {
      return m_coordinationServiceHosts;
   }

   public BootstrapType setCoordinationServiceHosts( String value )
   {
      m_coordinationServiceHosts = value; return this;
   }

   @XmlElement( name = "coordinationServiceEnsembleId", required = true )
   public String getCoordinationServiceEnsembleId()
   {
      return m_coordinationServiceEnsembleId;
   }

   public BootstrapType setCoordinationServiceEnsembleId( String value )
   {
      m_coordinationServiceEnsembleId = value; return this;
   }

   /**
    * The configuration key is described by three independent Strings (id, algorithm and value).
    * Nothing ties them together or checks that they match.
    */
   @XmlElement( name = "cryptoConfigurationActiveKeyId", required = true )
   public String getCryptoConfigurationActiveKeyId()
   {
      return m_cryptoConfigurationActiveKeyId;
   }

   public BootstrapType setCryptoConfigurationActiveKeyId( String value )
   {
      m_cryptoConfigurationActiveKeyId = value;  return this;
   }

   @XmlElement( name = "cryptoConfigurationActiveKeyAlgorithm", required = true )
   public String getCryptoConfigurationActiveKeyAlgorithm()
   {
      return m_cryptoConfigurationActiveKeyAlgorithm;
   }

   public BootstrapType setCryptoConfigurationActiveKeyAlgorithm( String value )
   {
      m_cryptoConfigurationActiveKeyAlgorithm = value; return this;
   }

   /**
    * The key value is held and returned as a String exactly as given; this class neither encodes
    * nor decodes it.
    */
   @XmlElement( name = "cryptoConfigurationActiveKeyValue", required = true )
   public String getCryptoConfigurationActiveKeyValue()
   {
      return m_cryptoConfigurationActiveKeyValue;
   }

   public BootstrapType setCryptoConfigurationActiveKeyValue( String value )
   {
      m_cryptoConfigurationActiveKeyValue = value; return this;
   }

   /**
    * Unlike the configuration key, the master key group carries only an id and an algorithm, with
    * no value property.
    */
   @XmlElement( name = "cryptoMasterActiveKeyId", required = true )
   public String getCryptoMasterActiveKeyId()
   {
      return m_cryptoMasterActiveKeyId;
   }

   public BootstrapType setCryptoMasterActiveKeyId( String value )
   {
      m_cryptoMasterActiveKeyId = value; return this;
   }

   @XmlElement( name = "cryptoMasterActiveKeyAlgorithm", required = true )
   public String getCryptoMasterActiveKeyAlgorithm()
   {
      return m_cryptoMasterActiveKeyAlgorithm;
   }

   public BootstrapType setCryptoMasterActiveKeyAlgorithm( String value )
   {
      m_cryptoMasterActiveKeyAlgorithm = value; return this;
   }

   /**
    * Ports are Integer, not int, so an unset port stays null and is omitted on output. Code that
    * unboxes such a value to int gets a NullPointerException.
    */
   @XmlElement( name = "agentFileTransferPort", required = true )
   public Integer getAgentFileTransferPort()
   {
      return m_agentFileTransferPort;
   }

   public BootstrapType setAgentFileTransferPort( Integer value )
   {
      m_agentFileTransferPort = value; return this;
   }

   @XmlElement( name = "agentColumboPort", required = true )
   public Integer getAgentColumboPort()
   {
      return m_agentColumboPort;
   }

   public BootstrapType setAgentColumboPort( Integer value )
   {
      m_agentColumboPort = value; return this;
   }

   /**
    * Min and max are stored independently, with no range or ordering check. For example, a min of
    * 9000 and a max of 8000 are both kept as given.
    */
   @XmlElement( name = "portRangeMin", required = true )
   public Integer getPortRangeMin()
   {
      return m_portRangeMin;
   }

   public BootstrapType setPortRangeMin( Integer value )
   {
      m_portRangeMin = value; return this;
   }

   @XmlElement( name = "portRangeMax", required = true )
   public Integer getPortRangeMax()
   {
      return m_portRangeMax;
   }

   public BootstrapType setPortRangeMax( Integer value )
   {
      m_portRangeMax = value; return this;
   }

   /**
    * The getter uses the "is" prefix but returns a Boolean, so it returns null when never set. The
    * element name is fixed explicitly, and the matching setter drops the "is".
    */
   @XmlElement( name = "isPortRemappingEnabled", required = true )
   public Boolean isPortRemappingEnabled()
   {
      return m_isPortRemappingEnabled;
   }

   public BootstrapType setPortRemappingEnabled( Boolean value )
   {
      m_isPortRemappingEnabled = value; return this;
   }

   /**
    * The auth method is a free-form String; no set of allowed values is enforced here.
    */
   @XmlElement( name = "zookeeperAuthMethod", required = true )
   public String getZookeeperAuthMethod()
   {
      return m_zookeeperAuthMethod;
   }

   public BootstrapType setZookeeperAuthMethod( String value )
   {
      m_zookeeperAuthMethod = value; return this;
   }

   /**
    * The password pair comes before the username pair here, while the fields are declared username
    * first. The element names are set explicitly either way.
    */
   @XmlElement( name = "tsmZookeeperPassword", required = true )
   public String getTSMZookeeperPassword()
   {
      return m_tsmZookeeperPassword;
   }

   public BootstrapType setTSMZookeeperPassword( String value )
   {
      m_tsmZookeeperPassword = value; return this;
   }

   @XmlElement( name = "tsmZookeeperUsername", required = true )
   public String getTSMZookeeperUsername()
   {
      return m_tsmZookeeperUsername;
   }

   public BootstrapType setTSMZookeeperUsername( String value )
   {
      m_tsmZookeeperUsername = value; return this;
   }

   @XmlAttribute( name = "zookeeperMTLSFeatureFlag", required = true )
   public Boolean getZookeeperMTLSFeatureFlag()
   {
      return m_zookeeperMTLSFeatureFlag;
   }

   public BootstrapType setZookeeperMTLSFeatureFlag( Boolean zookeeperMTLSFeatureFlag )
   {
      this.m_zookeeperMTLSFeatureFlag = zookeeperMTLSFeatureFlag;
      return this;
   }

   /**
    * Certificate and key material is carried as String text through XML and JSON. This class
    * applies no encoding; the format is whatever the setter was given.
    */
   @XmlAttribute( name = "zookeeperServerCertificate", required = true )
   public String getZookeeperServerCertificate()
   {
      return m_zookeeperServerCertificate;
   }

   public BootstrapType setZookeeperServerCertificate( String zookeeperServerCertificate )
   {
      this.m_zookeeperServerCertificate = zookeeperServerCertificate;
      return this;
   }

   @XmlAttribute( name = "zookeeperServerKey", required = true )
   public String getZookeeperServerKey()
   {
      return m_zookeeperServerKey;
   }

   public BootstrapType setZookeeperServerKey( String zookeeperServerKey )
   {
      this.m_zookeeperServerKey = zookeeperServerKey;
      return this;
   }

   /**
    * The server and the client each get a key password and a keystore password of their own, while
    * the truststore has a single password property.
    */
   @XmlAttribute( name = "zookeeperServerPassword", required = true )
   public String getZookeeperServerPassword()
   {
      return m_zookeeperServerPassword;
   }

   public BootstrapType setZookeeperServerPassword( String zookeeperServerPassword )
   {
      this.m_zookeeperServerPassword = zookeeperServerPassword;
      return this;
   }

   @XmlAttribute( name = "zookeeperServerKeystorePassword", required = true )
   public String getZookeeperServerKeystorePassword()
   {
      return m_zookeeperServerKeystorePassword;
   }

   public BootstrapType setZookeeperServerKeystorePassword( String zookeeperServerKeystorePassword )
   {
      this.m_zookeeperServerKeystorePassword = zookeeperServerKeystorePassword;
      return this;
   }

   @XmlAttribute( name = "zookeeperClientCertificate", required = true )
   public String getZookeeperClientCertificate()
   {
      return m_zookeeperClientCertificate;
   }

   public BootstrapType setZookeeperClientCertificate( String zookeeperClientCertificate )
   {
      this.m_zookeeperClientCertificate = zookeeperClientCertificate;
      return this;
   }

   @XmlAttribute( name = "zookeeperClientKey", required = true )
   public String getZookeeperClientKey()
   {
      return m_zookeeperClientKey;
   }

   public BootstrapType setZookeeperClientKey( String zookeeperClientKey )
   {
      this.m_zookeeperClientKey = zookeeperClientKey;
      return this;
   }

   @XmlAttribute( name = "zookeeperClientPassword", required = true )
   public String getZookeeperClientPassword()
   {
      return m_zookeeperClientPassword;
   }

   public BootstrapType setZookeeperClientPassword( String zookeeperClientPassword )
   {
      this.m_zookeeperClientPassword = zookeeperClientPassword;
      return this;
   }

   @XmlAttribute( name = "zookeeperClientKeystorePassword", required = true )
   public String getZookeeperClientKeystorePassword()
   {
      return m_zookeeperClientKeystorePassword;
   }

   public BootstrapType setZookeeperClientKeystorePassword( String zookeeperClientKeystorePassword )
   {
      this.m_zookeeperClientKeystorePassword = zookeeperClientKeystorePassword;
      return this;
   }

   @XmlAttribute( name = "zookeeperTruststorePassword", required = true )
   public String getZookeeperTruststorePassword()
   {
      return m_zookeeperTruststorePassword;
   }

   public BootstrapType setZookeeperTruststorePassword( String zookeeperTruststorePassword )
   {
      this.m_zookeeperTruststorePassword = zookeeperTruststorePassword;
      return this;
   }

   /**
    * The JMX switches are nullable Booleans like the other flags. The getter returns exactly what
    * was set and never falls back to false.
    */
   @XmlAttribute( name = "jmxEnabled", required = true )
   public Boolean getJmxEnabled() { return m_jmxEnabled; }

   public BootstrapType setJmxEnabled( Boolean jmxEnabled )
   {
      this.m_jmxEnabled = jmxEnabled;
      return this;
   }

   /**
    * This flag, jmxEnabled and jmxSslEnabled are three independent values; no combination of them
    * is checked or derived here.
    */
   @XmlAttribute( name = "secureJmxFeatureFlag", required = true )
   public Boolean getSecureJmxFeatureFlag() {
      return m_secureJmxFeatureFlag;
   }

   public BootstrapType setSecureJmxFeatureFlag( Boolean secureJmxFeatureFlag )
   {
      this.m_secureJmxFeatureFlag = secureJmxFeatureFlag;
      return this;
   }

   @XmlAttribute( name = "jmxSslEnabled", required = true )
   public Boolean getJmxSslEnabled() { return m_jmxSslEnabled; }

   public BootstrapType setJmxSslEnabled( Boolean jmxSslEnabled )
   {
      this.m_jmxSslEnabled = jmxSslEnabled;
      return this;
   }

   @XmlAttribute( name = "jmxUserName", required = true )
   public String getJmxUserName()
   {
      return m_jmxUserName;
   }

   public BootstrapType setJmxUserName( String jmxUserName )
   {
      this.m_jmxUserName = jmxUserName;
      return this;
   }

   @XmlAttribute( name = "jmxUserPassword", required = true )
   public String getJmxUserPassword()
   {
      return m_jmxUserPassword;
   }

   public BootstrapType setJmxUserPassword( String jmxUserPassword )
   {
      this.m_jmxUserPassword = jmxUserPassword;
      return this;
   }

   /**
    * The access value is a free-form String, with no list of allowed values checked.
    */
   @XmlAttribute( name = "jmxUserAccess", required = true )
   public String getJmxUserAccess()
   {
      return m_jmxUserAccess;
   }

   public BootstrapType setJmxUserAccess( String jmxUserAccess )
   {
      this.m_jmxUserAccess = jmxUserAccess;
      return this;
   }

   @XmlAttribute( name = "jmxSslKeystorePassword", required = true )
   public String getJmxSslKeystorePassword()
   {
      return m_jmxSslKeystorePassword;
   }

   public BootstrapType setJmxSslKeystorePassword( String jmxSslKeystorePassword )
   {
      this.m_jmxSslKeystorePassword = jmxSslKeystorePassword;
      return this;
   }

   @XmlAttribute( name = "jmxSslKeyPassphrase", required = true )
   public String getJmxSslKeyPassphrase()
   {
      return m_jmxSslKeyPassphrase;
   }

   public BootstrapType setJmxSslKeyPassphrase( String jmxSslKeyPassphrase )
   {
      this.m_jmxSslKeyPassphrase = jmxSslKeyPassphrase;
      return this;
   }

   /**
    * Despite the Bytes suffix, the certificate and key file contents are Strings, not byte arrays,
    * so they serialise as text attributes.
    */
   @XmlAttribute( name = "jmxSslCertBytes", required = true )
   public String getJmxSslCertBytes()
   {
      return m_jmxSslCertBytes;
   }

   public BootstrapType setJmxSslCertBytes( String jmxSslCertBytes )
   {
      this.m_jmxSslCertBytes = jmxSslCertBytes;
      return this;
   }

   @XmlAttribute( name = "jmxSslKeyFileBytes", required = true )
   public String getJmxSslKeyFileBytes()
   {
      return m_jmxSslKeyFileBytes;
   }

   public BootstrapType setJmxSslKeyFileBytes( String jmxSslKeyFileBytes )
   {
      this.m_jmxSslKeyFileBytes = jmxSslKeyFileBytes;
      return this;
   }

   /**
    * Unlike the other JMX switches, this one is a String rather than a Boolean, so any text is
    * accepted and stored as is.
    */
   @XmlAttribute( name = "jmxSslRequireClientAuth", required = true )
   public String getJmxSslRequireClientAuth()
   {
      return m_jmxSslRequireClientAuth;
   }

   public BootstrapType setJmxSslRequireClientAuth( String jmxSslRequireClientAuth )
   {
      this.m_jmxSslRequireClientAuth = jmxSslRequireClientAuth;
      return this;
   }

   /**
    * The Thrift mTLS group follows the same layout as the zookeeper one: a Boolean flag plus key,
    * certificate, passphrase and store-password Strings, all written as attributes.
    */
   @XmlAttribute( name = "thriftMtlsFeatureFlag", required = true )
   public Boolean getThriftMtlsFeatureFlag()
   {
      return m_thriftMtlsFeatureFlag;
   }

   public BootstrapType setThriftMtlsFeatureFlag( Boolean thriftMtlsFeatureFlag )
   {
      this.m_thriftMtlsFeatureFlag = thriftMtlsFeatureFlag;
      return this;
   }

   @XmlAttribute( name = "thriftMtlsPrivateKeyBytes", required = true )
   public String getThriftMtlsPrivateKeyBytes()
   {
      return m_thriftMtlsPrivateKeyBytes;
   }

   public BootstrapType setThriftMtlsPrivateKeyBytes( String thriftMtlsPrivateKeyBytes )
   {
      this.m_thriftMtlsPrivateKeyBytes = thriftMtlsPrivateKeyBytes;
      return this;
   }

   @XmlAttribute( name = "thriftMtlsPublicCertBytes", required = true )
   public String getThriftMtlsPublicCertBytes()
   {
      return m_thriftMtlsPublicCertBytes;
   }

   public BootstrapType setThriftMtlsPublicCertBytes( String thriftMtlsPublicCertBytes )
   {
      this.m_thriftMtlsPublicCertBytes = thriftMtlsPublicCertBytes;
      return this;
   }

   @XmlAttribute( name = "thriftMtlsPrivateKeyPassphrase", required = true )
   public String getThriftMtlsPrivateKeyPassphrase()
   {
      return m_thriftMtlsPrivateKeyPassphrase;
   }

   public BootstrapType setThriftMtlsPrivateKeyPassphrase( String thriftMtlsPrivateKeyPassphrase )
   {
      this.m_thriftMtlsPrivateKeyPassphrase = thriftMtlsPrivateKeyPassphrase;
      return this;
   }

   @XmlAttribute( name = "thriftMtlsKeystorePassword", required = true )
   public String getThriftMtlsKeystorePassword()
   {
      return m_thriftMtlsKeystorePassword;
   }

   public BootstrapType setThriftMtlsKeystorePassword( String thriftMtlsKeystorePassword )
   {
      this.m_thriftMtlsKeystorePassword = thriftMtlsKeystorePassword;
      return this;
   }

   @XmlAttribute( name = "thriftMtlsTruststorePassword", required = true )
   public String getThriftMtlsTruststorePassword()
   {
      return m_thriftMtlsTruststorePassword;
   }

   public BootstrapType setThriftMtlsTruststorePassword( String thriftMtlsTruststorePassword )
   {
      this.m_thriftMtlsTruststorePassword = thriftMtlsTruststorePassword;
      return this;
   }

   /**
    * Each field backs exactly one getter/setter pair and starts as null. None is initialised here
    * or derived from another field.
    */
   private String m_configName;
   private String m_coordinationServiceHosts;
   private String m_coordinationServiceEnsembleId;
   private String m_cryptoConfigurationActiveKeyId;
   private String m_cryptoConfigurationActiveKeyAlgorithm;
   private String m_cryptoConfigurationActiveKeyValue;
   private String m_cryptoMasterActiveKeyId;
   private String m_cryptoMasterActiveKeyAlgorithm;
   private Integer m_agentFileTransferPort;
   private Integer m_agentColumboPort;
   private Integer m_portRangeMin;
   private Integer m_portRangeMax;
   private Boolean m_isPortRemappingEnabled;
   private String m_zookeeperAuthMethod;
   private String m_tsmZookeeperUsername;
   private String m_tsmZookeeperPassword;

   /**
    * Backing fields for the zookeeper mTLS attributes.
    */
   private Boolean m_zookeeperMTLSFeatureFlag;
   private String m_zookeeperServerCertificate;
   private String m_zookeeperServerKey;
   private String m_zookeeperServerPassword;
   private String m_zookeeperServerKeystorePassword;
   private String m_zookeeperClientCertificate;
   private String m_zookeeperClientKey;
   private String m_zookeeperClientPassword;
   private String m_zookeeperClientKeystorePassword;
   private String m_zookeeperTruststorePassword;

   /**
    * Backing fields for the JMX attributes; the three flags come first, then the credential and
    * SSL material.
    */
   private Boolean m_jmxEnabled;
   private Boolean m_secureJmxFeatureFlag;
   private Boolean m_jmxSslEnabled;
   private String m_jmxUserName;
   private String m_jmxUserPassword;
   private String m_jmxUserAccess;
   private String m_jmxSslKeystorePassword;
   private String m_jmxSslKeyPassphrase;
   private String m_jmxSslCertBytes;
   private String m_jmxSslKeyFileBytes;
   private String m_jmxSslRequireClientAuth;

   /**
    * Backing fields for the Thrift mTLS attributes.
    */
   private Boolean m_thriftMtlsFeatureFlag;
   private String m_thriftMtlsPrivateKeyBytes;
   private String m_thriftMtlsPublicCertBytes;
   private String m_thriftMtlsPrivateKeyPassphrase;
   private String m_thriftMtlsKeystorePassword;
   private String m_thriftMtlsTruststorePassword;
}
