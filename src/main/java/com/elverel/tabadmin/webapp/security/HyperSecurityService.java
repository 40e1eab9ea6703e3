/*
 * Generates one self-signed certificate with an unencrypted key under subject "/CN=Hyper" and
 * stores both, Base64-encoded, in the pending configuration under hyper.ssl.cert.bytes and
 * hyper.ssl.key.file_bytes. setupSSL does this only when either entry is missing; forceSetupSSL
 * always does. Generation runs under a class-wide lock with a helper built fresh from the current
 * pending configuration, and the generated files are deleted afterwards whether or not it
 * succeeded.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.HyperSecurityHelper;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperSecurityService
{
  private static final Logger LOGGER = LoggerFactory.getLogger(HyperSecurityService.class);
  /**
   * Static, so concurrent calls on any instance never generate into the same files at once.
   */
  private static final Object LOCK           = new Object();
  private final ServiceEnvironment       m_serviceEnvironment;
  private final ConfigurationService     m_configurationService;
  private final IJavaCertManager         m_javaCertManager;

  @Autowired
  public HyperSecurityService(final ServiceEnvironment serviceEnvironment,
                              final ConfigurationService configurationService,
                              final IJavaCertManager javaCertManager) {
    m_serviceEnvironment = serviceEnvironment;
    m_configurationService = configurationService;
    m_javaCertManager = javaCertManager;
  }

  public void setupSSL() throws Exception {
    if (areRequiredKeysNotSet()) {
      forceSetupSSL();
    } else {
      LOGGER.debug("Hyper SSL is already set up. Skipping.");
    }
  }

  /**
   * Querying as Object means a value of any type counts as set; one missing entry out of the two
   * is enough to regenerate.
   */
  boolean areRequiredKeysNotSet() throws Exception {
      IClusterConfiguration pendingUserConfig = m_configurationService.getPendingUserConfiguration();

      List<String>  keysToGenerate= ImmutableList.of("hyper.ssl.cert.bytes", "hyper.ssl.key.file_bytes");
      return keysToGenerate.stream().anyMatch(key -> !pendingUserConfig.tryGetSharedValueWithoutOverrides(key, Object.class).isPresent());
  }

  public void forceSetupSSL() throws Exception {
    LOGGER.debug("Starting Hyper setupSSL");
    synchronized (LOCK) {
        // Built outside the try, so a construction failure propagates unwrapped and the finally
        // cleanup is not reached.
        HyperSecurityHelper helper = new HyperSecurityHelper(m_serviceEnvironment.getDataDir(), m_configurationService.getPendingConfiguration());


        try {
        Files.createDirectories(helper.getHyperCertGenerationDir());
        LOGGER.debug("Generating Hyper SSL certificate and private key files and saving to {}", helper.getHyperCertGenerationDir());
        m_javaCertManager.generatePkcs10CertAndUnencryptedKey(
                helper.getCertFileGenerationPath(),
                helper.getKeyFileGenerationPath(),
                helper.getSSLKeyAlgorithm(),
                helper.getCertValidityDays(),
                "/CN=Hyper",
                helper.getOpenSSLConfigPath());

        // reading cert bytes from the generated cert file
        byte[] certBytes = Files.readAllBytes(helper.getCertFileGenerationPath());
        // Unlike the elastic server keys, the key is stored in its generated form with no PKCS#8
        // conversion.
        byte[] keyBytes= Files.readAllBytes(helper.getKeyFileGenerationPath());

        final Map<String, Object> newConfig = new HashMap<>();
        newConfig.put("hyper.ssl.cert.bytes", Base64.getEncoder().encodeToString(certBytes));
        newConfig.put("hyper.ssl.key.file_bytes", Base64.getEncoder().encodeToString(keyBytes));


        // Both entries are merged in one call, so the configuration never gets a cert without its
        // key from this method.
        m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
      } catch (Exception e) {
        // Wraps read, generation and merge failures under one message key.
        throw new InternalSecurityConfigurationException("security.errors.hyper.ssl", e);
      } finally {
          // Runs on success and failure, so plaintext key material does not stay in the generation
          // directory.
          Files.deleteIfExists(helper.getKeyFileGenerationPath());
          Files.deleteIfExists(helper.getCertFileGenerationPath());
      }
    }

    LOGGER.debug("Finished setupSSL");
  }
}
