/*
 * Generates an SSL certificate and encrypted private key for each ActiveMQ server certificate type
 * when the ActiveMQ feature flag is set. setupSSL checks the flag and calls doSetupSSL, which
 * loops over the types under a class-wide lock and calls generateCert for each one. generateCert
 * works in a temporary directory that ActiveMQServerSecurityHelper derives from the data directory
 * and pending configuration. It stores the results base64-encoded in the pending configuration and
 * deletes the temporary files whether or not generation succeeds.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.certificates.CertificateUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.ActiveMQServerSecurityHelper;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveMQServerSecurityService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ActiveMQServerSecurityService.class);
  /**
   * Static, so the loop in doSetupSSL runs for only one caller at a time across every instance in
   * the JVM, and the temporary files of two runs cannot interleave.
   */
  private static final Object LOCK = new Object();
  private final ServiceEnvironment m_serviceEnvironment;
  private final ConfigurationService m_configurationService;
  private final IJavaCertManager m_javaCertManager;

  @Autowired
  public ActiveMQServerSecurityService(ServiceEnvironment serviceEnvironment,
                                       ConfigurationService configurationService,
                                       IJavaCertManager javaCertManager) {

    m_serviceEnvironment = serviceEnvironment;
    m_configurationService = configurationService;
    m_javaCertManager = javaCertManager;
  }

  /**
   * Set up SSL if the ActiveMQ feature is on
   * @throws Exception
   */
  public void setupSSL() throws Exception {
    // Reads the flag from the pending configuration, so a flag that is set but not yet applied
    // still triggers setup; when the flag is off, nothing on disk or in the configuration is
    // touched.
    if (!m_configurationService.getPendingConfiguration().getBoolean("features.ActiveMQ")) {
      LOGGER.info("ActiveMQ Server is NOT enabled. Skipping SSL setup.");
      return;
    }

    LOGGER.debug("ActiveMQ Server SSL keys setup in progress.");
    doSetupSSL();
    LOGGER.info("ActiveMQ Server SSL setup complete.");
  }

  @VisibleForTesting
  void doSetupSSL() throws Exception {
    LOGGER.trace("Starting ActiveMQ Server SSL Setup");
    synchronized(LOCK) {
      try {
        // Types are processed in enum order and the first failure ends the loop; types merged
        // earlier stay in the pending configuration.
        for (ActiveMQServerSecurityHelper.ActiveMQServerCertType certType : ActiveMQServerSecurityHelper.ActiveMQServerCertType.values()) {
          generateCert(certType);
        }
      } catch (Exception e) {
        throw new InternalSecurityConfigurationException("security.errors.activemqserver.ssl", e);
      }
    }
    LOGGER.debug("Finished ActiveMQ Server SSL Setup");
  }

  @VisibleForTesting
  void generateCert(ActiveMQServerSecurityHelper.ActiveMQServerCertType certType) throws Exception {
    ActiveMQServerSecurityHelper securityHelper = new ActiveMQServerSecurityHelper(certType,
        m_serviceEnvironment.getDataDir(),
        m_configurationService.getPendingConfiguration());

    try {

      // Clears a leftover directory before recreating it. Files.deleteIfExists removes only an
      // empty directory and throws on a non-empty one; the catch below turns that into
      // InternalSecurityConfigurationException.
      Files.deleteIfExists(securityHelper.getActiveMQServerCertGenerationDir());
      Files.createDirectories(securityHelper.getActiveMQServerCertGenerationDir());
      LOGGER.debug("Generating ActiveMQ Server SSL *{}* certificate and private key files and saving to: {}",
          certType, securityHelper.getActiveMQServerCertGenerationDir());

      // Generate certificate and encrypted private key files
      CertificateUtils.writePasswordToFile(securityHelper.getKeyPasswordFilePath(), securityHelper.getKeyPassword());
      // The password file written just before is passed as the last argument, so the key is
      // encrypted with the helper's key password.
      m_javaCertManager.generatePkcs10CertAndEncryptedKey(securityHelper.getCertFilePath(),
          securityHelper.getKeyFilePath(),
          securityHelper.getSSLKeyAlgorithm(),
          securityHelper.getCertValidityDays(),
          securityHelper.getCertSubjectName(),
          securityHelper.getOpenSSLConfigPath(),
          securityHelper.getKeyPasswordFilePath());
      // Both files are read into memory here because the finally block deletes them.
      byte[] certBytes = Files.readAllBytes(securityHelper.getCertFilePath());
      byte[] keyBytes = Files.readAllBytes(securityHelper.getKeyFilePath());

      // Save certs in config
      Map<String, Object> newConfig = new HashMap<>();
      // Base64 turns the raw file bytes into strings that can be stored as configuration values;
      // both entries go into one merge.
      newConfig.put(securityHelper.getCertBytesConfigKey(),
          Base64.getEncoder().encodeToString(certBytes));
      newConfig.put(securityHelper.getKeyBytesConfigKey(),
          Base64.getEncoder().encodeToString(keyBytes));

      m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
      LOGGER.info("ActiveMQ Server SSL *{}* certificate and private key files generated successfully", certType);
    } catch (Exception e) {
      throw new InternalSecurityConfigurationException("security.errors.activemqserver.ssl", e);
    } finally {
      // Regardless of success or failure delete the generated files and directory
      Files.deleteIfExists(securityHelper.getKeyPasswordFilePath());
      // Files are removed before their directory, because Files.deleteIfExists needs the directory
      // to be empty.
      Files.deleteIfExists(securityHelper.getKeyFilePath());
      Files.deleteIfExists(securityHelper.getCertFilePath());
      Files.deleteIfExists(securityHelper.getActiveMQServerCertGenerationDir());
      LOGGER.debug("ActiveMQ Server SSL temporary files deleted successfully for type: {}", certType);
    }
  }
}
