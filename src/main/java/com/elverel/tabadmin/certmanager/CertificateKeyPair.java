/*
 * Holds private key, certificate and passphrase strings, which are set only by the constructor.
 */
package com.elverel.tabadmin.certmanager;

/**
 * Holds the certificate key pair and its associated password as Strings.
 */
public class CertificateKeyPair
{
  private String m_privateKey;
  private String m_publicCert;
  private String m_passphrase;


  /**
   * Argument order is key, certificate, passphrase, unlike the nested
   * AbstractSecurityService.CertificateKeyPair, which takes the certificate first.
   */
  public CertificateKeyPair(String privateKey, String publicCert, String passphrase)
  {
    m_privateKey = privateKey;
    m_publicCert = publicCert;
    m_passphrase = passphrase;
  }

  public String getPrivateKey()
  {
    return m_privateKey;
  }

  public String getPublicCert()
  {
    return m_publicCert;
  }

  public String getPassphrase()
  {
    return m_passphrase;
  }
}
