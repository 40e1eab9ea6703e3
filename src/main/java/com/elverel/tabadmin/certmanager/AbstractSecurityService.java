/*
 * Generates a certificate and an encrypted private key through JavaCertManager, using the
 * installation's keytool and openssl binaries. It returns the certificate and key text together
 * with the password in a CertificateKeyPair. The first constructor derives all four paths from the
 * service environment. internalGenerateCertificateAndKey takes every other input from an
 * ISecurityHelper: file locations, validity days, subject name and password.
 */
package com.elverel.tabadmin.certmanager;

import com.elverel.service.IServiceEnvironment;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * This class provides methods and functionalities that are needed to
 * generate a certificate.
 */
public class AbstractSecurityService {

  /**
   * This is separate from the top-level CertificateKeyPair in this package; its private
   * constructor means only the enclosing class builds instances.
   */
  public static final class CertificateKeyPair {
    private final String m_certificate;
    private final String m_key;
    private final String m_password;

    private CertificateKeyPair(String certificate, String key, String password) {
      m_certificate = certificate;
      m_key = key;
      m_password = password;
    }

    public String getCertificate() {
      return m_certificate;
    }

    public String getKey() {
      return m_key;
    }

    public String getPassword() {
      return m_password;
    }
  }

  private final Path m_keytoolPath;
  private final Path m_openSslPath;
  /**
   * These two fields are protected, unlike the binary paths, so subclasses can reach them; the
   * secrets directory comes from the environment's temp dir.
   */
  protected final Path m_openSslConfigPath;
  protected final Path m_secretsDirPath;

  public AbstractSecurityService(IServiceEnvironment svcEnv) {
    this(
        CertPathResolver.getKeytoolPath(svcEnv),
        CertPathResolver.getOpenSSLPath(svcEnv),
        getOpenSslConfigPath(svcEnv),
        svcEnv.getTempDir());
  }

  public AbstractSecurityService(
      Path keytoolPath,
      Path openSslPath,
      Path openSslConfigPath,
      Path secretsDirPath) {
    m_keytoolPath = keytoolPath;
    m_openSslPath = openSslPath;
    m_openSslConfigPath = openSslConfigPath;
    m_secretsDirPath = secretsDirPath;
  }

  protected CertificateKeyPair internalGenerateCertificateAndKey(
      ISecurityHelper securityHelper) throws Exception {
    IJavaCertManager certMgr = new JavaCertManager(m_keytoolPath, m_openSslPath);

    try {
      certMgr.generatePkcs10CertAndEncryptedKeyWithEC(
          securityHelper.getCertificateFilePath(),
          securityHelper.getKeyFilePath(),
          securityHelper.getValidDays(),
          securityHelper.getSubjectName(),
          securityHelper.getConfigurationFilePath(),
          securityHelper.getPasswordFilePath());

      // Read the secrets into memory; the files are deleted once no longer needed.
      return new CertificateKeyPair(
          CertificateFileUtilities.readFile(securityHelper.getCertificateFilePath()),
          CertificateFileUtilities.readFile(securityHelper.getKeyFilePath()),
          securityHelper.getPassword());
    } finally {
      // Runs whether generation and reading succeed or throw, and deletes the certificate and key
      // files; deleteQuietly ignores files that were never created and suppresses deletion errors.
      FileUtils.deleteQuietly(securityHelper.getCertificateFilePath().toFile());
      FileUtils.deleteQuietly(securityHelper.getKeyFilePath().toFile());
    }
  }

  private static Path getOpenSslConfigPath(IServiceEnvironment svcEnv) {
    // Gives the same path as CertPathResolver.getOpenSSLConfPath:
    // serviceDir/apache/conf/openssl.cnf.
    return svcEnv.getServiceDir()
        .resolve("apache")
        .resolve("conf")
        .resolve("openssl.cnf");
  }
}
