/*
 * Creates a self-signed root certificate authority plus node and admin certificates signed by it
 * for the elastic server, then stores each certificate and its PKCS#8 key, Base64-encoded, in the
 * pending configuration. setupSSL regenerates only when a required key is missing from the pending
 * user configuration or the SAN extension file is absent; forceSetupSSL always regenerates.
 * Generation runs in a fixed order: root CA, extension file, CSRs, signing with the root key,
 * PKCS#8 conversion, then reading the files into one map that is merged into the configuration.
 * All working files except the extension file are deleted afterwards, on success or failure.
 */
package com.elverel.tabadmin.webapp.security;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.ElasticServerSecurityHelper;
import com.elverel.tabadmin.certmanager.ElasticServerSecurityHelper.ElasticCertType;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.OpenSslUtils;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.util.MemoizingSupplier;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ElasticServerSecurityService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ElasticServerSecurityService.class);
  /**
   * Static, so generation is serialized across every instance of this class, not just per bean.
   */
  private static final Object LOCK           = new Object();
  private final ServiceEnvironment       m_serviceEnvironment;
  private final ConfigurationService     m_configurationService;
  private final IJavaCertManager         m_javaCertManager;
  private final OpenSslUtils             m_openSslUtil;
  /**
   * Supplies the helper that names every generation path, subject, serial and config key used
   * below.
   */
  private final MemoizingSupplier<ElasticServerSecurityHelper> m_helper;

  @Autowired
  public ElasticServerSecurityService(
          final ServiceEnvironment serviceEnvironment,
          final ConfigurationService configurationService,
          final IJavaCertManager javaCertManager) throws Exception {

    m_serviceEnvironment = serviceEnvironment;
    m_configurationService = configurationService;
    m_javaCertManager = javaCertManager;
    m_openSslUtil = new OpenSslUtils(m_serviceEnvironment);
    // Supplier cannot throw checked exceptions, so helper construction failures are rethrown
    // wrapped in a RuntimeException.
    m_helper = new MemoizingSupplier<>(() -> {
      try {
        return new ElasticServerSecurityHelper(m_serviceEnvironment.getDataDir(), m_configurationService.getPendingConfiguration());
      } catch(Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  public void setupSSL() throws Exception {
    // Short-circuits: when a key is already missing, the extension file check is not run.
    if(areRequiredKeysNotSet() || sslExtensionFileNotFound()) {
      forceSetupSSL();
    }
  }

  /**
   * True if any of the ELASTICSERVER_SSL_KEYS has no String value in the pending user
   * configuration, ignoring overrides; an empty key list yields false.
   */
  private boolean areRequiredKeysNotSet() throws Exception {
      IClusterConfiguration pendingConfig =  m_configurationService.getPendingUserConfiguration();
      return Arrays.stream(ConfigConstants.ELASTICSERVER_SSL_KEYS).anyMatch(
              key -> !pendingConfig.tryGetSharedValueWithoutOverrides(key, String.class).isPresent());
  }

  private boolean sslExtensionFileNotFound() throws Exception {
      return !m_helper.get().getExtensionFilePath().toFile().exists();
  }

  public void forceSetupSSL() throws Exception {
    LOGGER.debug("Starting elasticserver setupSSL");
    synchronized (LOCK) {
      try {
        // No-op when the directory already exists.
        Files.createDirectories(m_helper.get().getElasticServerCertGenerationDir());
        LOGGER.info("Generating Elastic Server SSL certificate and private key files and saving to {}", m_helper.get().getElasticServerCertGenerationDir());

        /*Self Signed CA */
        generateRootCA();


        /* Now we have a self signed CA. Next we have to generate 2 CSR, one for node and other for admin. */
        if (!Files.exists(m_helper.get().getExtensionFilePath())) {
          // The file is only created and filled when absent, so an existing file keeps its
          // sections and is never appended to twice.
          Files.createFile(m_helper.get().getExtensionFilePath());
          writeSANRecordToExtFile(ElasticCertType.NODE);
          writeSANRecordToExtFile(ElasticCertType.ADMIN);
        }

        // Each CSR call also writes a fresh unencrypted key for its type, which signCSR and
        // convertKeysToPkcs8 then rely on.
        generateCSR(ElasticCertType.NODE);
        generateCSR(ElasticCertType.ADMIN);

        // Needs the root cert and key from generateRootCA and the type's SAN section from the
        // extension file; each type gets its own serial.
        signCSR(ElasticCertType.NODE);
        signCSR(ElasticCertType.ADMIN);

        // All three keys are converted, including root, because storeKeysAndCertsInConfig reads
        // the PKCS#8 file for every type.
        convertKeysToPkcs8();

        // write into a config
        final Map<String, Object> newConfig = new HashMap<>();
        // Each call adds two entries (cert and key), so the merged map holds six entries.
        storeKeysAndCertsInConfig(newConfig, ElasticCertType.ROOT);
        storeKeysAndCertsInConfig(newConfig, ElasticCertType.NODE);
        storeKeysAndCertsInConfig(newConfig, ElasticCertType.ADMIN);
        m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
      } catch (Exception e) {
        // Any failure in the steps above, including the merge, surfaces under this one message
        // key.
        throw new InternalSecurityConfigurationException("security.errors.searchserver.ssl", e);
      } finally {

        // Root has no CSR, so only three root files are removed; the extension file is
        // deliberately kept, since its existence is one of setupSSL's checks.
        Files.deleteIfExists(m_helper.get().getKeyFileGenerationPath(ElasticCertType.ROOT));
        Files.deleteIfExists(m_helper.get().getCertFileGenerationPath(ElasticCertType.ROOT));
        Files.deleteIfExists(m_helper.get().getPkcs8KeyFileGenerationPath(ElasticCertType.ROOT));

        Files.deleteIfExists(m_helper.get().getKeyFileGenerationPath(ElasticCertType.NODE));
        Files.deleteIfExists(m_helper.get().getCertFileGenerationPath(ElasticCertType.NODE));
        Files.deleteIfExists(m_helper.get().getCsrFileGenerationPath(ElasticCertType.NODE));
        Files.deleteIfExists(m_helper.get().getPkcs8KeyFileGenerationPath(ElasticCertType.NODE));

        Files.deleteIfExists(m_helper.get().getKeyFileGenerationPath(ElasticCertType.ADMIN));
        Files.deleteIfExists(m_helper.get().getCertFileGenerationPath(ElasticCertType.ADMIN));
        Files.deleteIfExists(m_helper.get().getCsrFileGenerationPath(ElasticCertType.ADMIN));
        Files.deleteIfExists(m_helper.get().getPkcs8KeyFileGenerationPath(ElasticCertType.ADMIN));
      }
    }

    LOGGER.debug("Finished elasticserver setupSSL");
  }

  private void generateRootCA() throws Exception {
    m_javaCertManager.generatePkcs10CertAndUnencryptedKeyWithSAN(
            m_helper.get().getCertFileGenerationPath(ElasticCertType.ROOT),
            m_helper.get().getKeyFileGenerationPath(ElasticCertType.ROOT),
            m_helper.get().getSSLKeyAlgorithm(),
            m_helper.get().getCertValidityDays(),
            m_helper.get().getCertSubjectName(ElasticCertType.ROOT),
            m_helper.get().getCertSubjectAlternativeName(ElasticCertType.ROOT),
            m_helper.get().getOpenSSLConfigPath());
  }

  /**
   * Appends a "[ section ]" header and a "subjectAltName=..." line; the trailing newline leaves a
   * blank line between the NODE and ADMIN sections. APPEND without CREATE fails on a missing file,
   * which is why forceSetupSSL creates it first.
   */
  private void writeSANRecordToExtFile(ElasticCertType type) throws Exception {

      ArrayList<String> input = new ArrayList<>();
      String configSection = "[ " + m_helper.get().getSANExtensionSection(type) + " ]";
      input.add(configSection);

      String configValue = "subjectAltName=" + m_helper.get().getCertSubjectAlternativeName(type) + "\n";
      input.add(configValue);

      Files.write(m_helper.get().getExtensionFilePath(), input, StandardOpenOption.APPEND);
  }

  private void generateCSR(ElasticCertType type) throws Exception {
    m_openSslUtil.generateCertSignRequestAndUnencryptedKeyWithSAN(
            m_helper.get().getCsrFileGenerationPath(type),
            m_helper.get().getKeyFileGenerationPath(type),
            m_helper.get().getSSLKeyAlgorithm(),
            m_helper.get().getCertSubjectName(type),
            m_helper.get().getCertSubjectAlternativeName(type),
            m_helper.get().getOpenSSLConfigPath());

  }

  private void signCSR(ElasticCertType type) throws Exception {
    m_openSslUtil.generateCertWithUnencryptedRootKeyWithSAN(
            m_helper.get().getCertFileGenerationPath(type),
            m_helper.get().getCsrFileGenerationPath(type),
            m_helper.get().getCertFileGenerationPath(ElasticCertType.ROOT),
            m_helper.get().getKeyFileGenerationPath(ElasticCertType.ROOT),
            m_helper.get().getCertValidityDays(),
            m_helper.get().getSerialId(type),
            m_helper.get().getExtensionFilePath(),
            m_helper.get().getSANExtensionSection(type));

  }

  private void convertKeysToPkcs8() throws Exception {
    // Convert root key to pkcs8
    m_openSslUtil.convertUnencryptedKeyToPkcs8(
            m_helper.get().getKeyFileGenerationPath(ElasticCertType.ROOT),
            m_helper.get().getPkcs8KeyFileGenerationPath(ElasticCertType.ROOT));
    // Converting node key to pkcs8
    m_openSslUtil.convertUnencryptedKeyToPkcs8(
            m_helper.get().getKeyFileGenerationPath(ElasticCertType.NODE),
            m_helper.get().getPkcs8KeyFileGenerationPath(ElasticCertType.NODE));
    // Converting admin key to pkcs8
    m_openSslUtil.convertUnencryptedKeyToPkcs8(
            m_helper.get().getKeyFileGenerationPath(ElasticCertType.ADMIN),
            m_helper.get().getPkcs8KeyFileGenerationPath(ElasticCertType.ADMIN));
  }

  /**
   * The whole file contents are Base64-encoded as-is; the key comes from the PKCS#8 file, not the
   * original key file.
   */
  private void storeKeysAndCertsInConfig(final Map<String, Object> newConfig, ElasticCertType type) throws Exception {
    // reading cert bytes from the generated cert file
    byte[] certBytes = Files.readAllBytes(m_helper.get().getCertFileGenerationPath(type));
    byte[] keyBytes= Files.readAllBytes(m_helper.get().getPkcs8KeyFileGenerationPath(type));
    newConfig.put(m_helper.get().getCertBytesKey(type), Base64.getEncoder().encodeToString(certBytes));
    newConfig.put(m_helper.get().getKeyBytesKey(type), Base64.getEncoder().encodeToString(keyBytes));
  }
}
