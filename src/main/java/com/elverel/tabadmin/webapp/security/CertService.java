/*
 * Base for services that create a self-signed certificate, its private key and passwords, and
 * store them base64-encoded in the pending configuration. Subclasses check
 * pendingConfigContainsCertificate and pendingConfigContainsPassword, then call
 * generateCertificate or generatePassword for whatever is missing. generateCertificate first
 * generates and stores a passphrase, writes it to a file and runs the certificate manager in a
 * temporary directory under the data directory. It then merges the resulting bytes and deletes the
 * directory. Each subclass supplies the exception used to report a failure.
 */
package com.elverel.tabadmin.webapp.security;

import com.vallalor.certificates.CertificateUtils;
import com.vallalor.utils.PasswordGenerator;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.TomcatServiceSecurityHelper;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CertService {
  protected static final Logger LOGGER = LoggerFactory.getLogger(CertService.class);
  /**
   * Static in the base class, so certificate generation is serialized across all subclasses, which
   * share the generation paths from TomcatServiceSecurityHelper.
   */
  private static final Object LOCK = new Object();
  protected final ConfigurationService m_configurationService;
  protected final ServiceEnvironment m_serviceEnvironment;
  protected final IJavaCertManager m_javaCertManager;

  public CertService(ServiceEnvironment serviceEnvironment,
                     ConfigurationService configurationService,
                     IJavaCertManager javaCertManager) {

    m_serviceEnvironment = serviceEnvironment;
    m_configurationService = configurationService;
    m_javaCertManager = javaCertManager;
  }

  /**
   * @return true if pending config contains the certificate's public key
   */
  protected boolean pendingConfigContainsCertificate(CertificateKey certificateKey) throws Exception {
    // Presence alone counts: Object.class accepts a value of any type, and only shared values
    // without overrides in the pending user configuration are consulted.
    return m_configurationService
        .getPendingUserConfiguration()
        .tryGetSharedValueWithoutOverrides(certificateKey.getPublicKey(), Object.class).isPresent();
  }

  /**
   * @return true if pending config contains password key
   */
  protected boolean pendingConfigContainsPassword(String passwordKey) throws Exception {
    return m_configurationService
        .getPendingUserConfiguration()
        .tryGetSharedValueWithoutOverrides(passwordKey, Object.class).isPresent();
  }

  protected void generateCertificate(CertificateKey certKey) throws Exception {
    generateCertificate(certKey, false);
  }

  protected void generateUnencryptedCertificate(CertificateKey certKey) throws Exception {
    generateCertificate(certKey, true);
  }

  protected void generateCertificate(CertificateKey certKey, boolean unencrypted) throws Exception {
    LOGGER.debug("Generating certificate for {}", certKey.getCommonName());
    // Built from the pending configuration, so the key algorithm, validity and paths reflect
    // settings not yet applied.
    TomcatServiceSecurityHelper tomcatServiceSecurityHelper =
        new TomcatServiceSecurityHelper(m_serviceEnvironment.getDataDir(),
            m_configurationService.getPendingConfiguration(),
            null);
    synchronized (LOCK) {
      try {
        Files.createDirectories(tomcatServiceSecurityHelper.getCertGenerationDir());
        // The passphrase is merged into the pending configuration before the certificate exists,
        // so it stays there even if a later step fails.
        String password = generatePassword(certKey.getPassphraseKey());
        // Written in both modes, but only the encrypted branch passes this file to the generator.
        CertificateUtils.writePasswordToFile(tomcatServiceSecurityHelper.getKeyPassphraseGenerationPath(), password);
        if (unencrypted) {
          LOGGER.debug("Generating unencrypted certificate for {}", certKey.getCommonName());
          m_javaCertManager.generatePkcs10CertAndUnencryptedKey(tomcatServiceSecurityHelper.getCertFileGenerationPath(),
              tomcatServiceSecurityHelper.getKeyFileGenerationPath(),
              tomcatServiceSecurityHelper.getSSLKeyAlgorithm(),
              tomcatServiceSecurityHelper.getCertValidityDays(),
              certKey.getCommonName(),
              tomcatServiceSecurityHelper.getOpenSSLConfigPath());
        } else {
          LOGGER.debug("Generating encrypted certificate for {}", certKey.getCommonName());
          m_javaCertManager.generatePkcs10CertAndEncryptedKey(tomcatServiceSecurityHelper.getCertFileGenerationPath(),
              tomcatServiceSecurityHelper.getKeyFileGenerationPath(),
              tomcatServiceSecurityHelper.getSSLKeyAlgorithm(),
              tomcatServiceSecurityHelper.getCertValidityDays(),
              certKey.getCommonName(),
              tomcatServiceSecurityHelper.getOpenSSLConfigPath(),
              tomcatServiceSecurityHelper.getKeyPassphraseGenerationPath());
        }
        byte[] certBytes = Files.readAllBytes(tomcatServiceSecurityHelper.getCertFileGenerationPath());
        byte[] keyBytes = Files.readAllBytes(tomcatServiceSecurityHelper.getKeyFileGenerationPath());
        Map<String, Object> newConfig = new HashMap<>();
        // The certificate and key are stored as base64 strings under the config keys from
        // CertificateKey, in one merge.
        newConfig.put(certKey.getPublicKey(), Base64.getEncoder().encodeToString(certBytes));
        newConfig.put(certKey.getPrivateKey(), Base64.getEncoder().encodeToString(keyBytes));

        m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
      } catch (Exception e) {
        // The subclass's hook turns any failure, including I/O on the generation directory, into
        // its own error code.
        InternalSecurityConfigurationException exception = getInternalSecurityConfigurationException(e);
        throw exception;
      } finally {
        // Recursively removes the whole generation directory, including the passphrase and key
        // files, whether generation succeeded or failed.
        FileUtils.deleteDirectory(tomcatServiceSecurityHelper.getCertGenerationDir().toFile());
      }
    }
    LOGGER.debug("Finished generating certificate for {}.", certKey.getCommonName());
  }

  protected String generatePassword(String passwordKey) throws Exception {
    LOGGER.debug("Generating password for {}.", passwordKey);

    Map<String, Object> newConfig = new HashMap<>();
    // Each call makes a new password and overwrites any value merged earlier under the same key.
    String password = PasswordGenerator.generatePassword();
    newConfig.put(passwordKey, password);

    m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
    LOGGER.debug("Finished generating password for {}.", passwordKey);
    // Returned so generateCertificate can write the same passphrase to the file used to encrypt
    // the key.
    return password;
  }

  /**
   * Groups the three configuration keys (certificate bytes, key bytes, passphrase) with the
   * certificate subject passed to the generator.
   */
  static class CertificateKey {
    private String m_publicKey;
    private String m_privateKey;
    private String m_passphraseKey;
    private String m_commonName;

    public CertificateKey(String publicKey, String privateKey, String passphraseKey,
        String commonName) {
      m_publicKey = publicKey;
      m_privateKey = privateKey;
      m_passphraseKey = passphraseKey;
      m_commonName = commonName;
    }

    String getPublicKey() {
      return m_publicKey;
    }

    String getPrivateKey() {
      return m_privateKey;
    }

    String getPassphraseKey() {
      return m_passphraseKey;
    }

    String getCommonName() {
      return m_commonName;
    }
  }

  /**
   * Called from the catch block of generateCertificate to build the exception thrown to callers.
   */
  protected abstract InternalSecurityConfigurationException getInternalSecurityConfigurationException(Exception e);
}
