/*
 * Builds a root CA plus node and admin certificates for the index and search server, stores them
 * base64-encoded in the pending configuration, and removes the working files. setupSSL checks
 * whether any required SSL key is absent from the pending user configuration or the SAN extension
 * file is missing, and only then calls forceSetupSSL. forceSetupSSL runs under a class-wide lock
 * in a fixed order: root CA, extension file (only when absent), CSRs, signing with the root key,
 * PKCS#8 conversion, then one merge into pending configuration. The helper supplies every path,
 * subject, algorithm and config key used along the way.
 */
package com.elverel.tabadmin.webapp.security;

import static com.elverel.tabadmin.certmanager.IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType.ADMIN;
import static com.elverel.tabadmin.certmanager.IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType.NODE;
import static com.elverel.tabadmin.certmanager.IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType.ROOT;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.IndexAndSearchServerSecurityHelper;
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

/**
 * This class generates the SSL certificates needed to enable https on the index and search server.
 * It writes intermediate cert and key files to the generation dir, inserts the relevant key and value
 * base64 strings into the pending configuration and removes the intermediate files. It also validates
 * the cases which indicate the need for the certificates being regenerated.
 */
@Component
public class IndexAndSearchServerSecurityService  {
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexAndSearchServerSecurityService.class);
  // Used as locks for generation of SSL certs/keys. This is to avoid generating certs by
  // spawning multiple threads
  private final static Object LOCK = new Object();

  private final ServiceEnvironment m_serviceEnvironment;
  private final ConfigurationService m_configurationService;
  private final IJavaCertManager m_javaCertManager;
  private final OpenSslUtils m_openSslUtil;
  /**
   * Helper construction is handed to a MemoizingSupplier rather than done in the constructor, so
   * the data dir and pending configuration are read only when some method first calls get().
   */
  private final MemoizingSupplier<IndexAndSearchServerSecurityHelper> m_helper;

  @Autowired
  public IndexAndSearchServerSecurityService(ServiceEnvironment serviceEnvironment,
      ConfigurationService configurationService, IJavaCertManager javaCertManager) throws Exception {
    m_serviceEnvironment = serviceEnvironment;
    m_configurationService = configurationService;
    m_javaCertManager = javaCertManager;
    m_openSslUtil = new OpenSslUtils(m_serviceEnvironment);
    m_helper = new MemoizingSupplier<>(() -> {
      try {
        return new IndexAndSearchServerSecurityHelper(m_serviceEnvironment.getDataDir(),
            m_configurationService.getPendingConfiguration());
      } catch (Exception e) {
        // Checked exceptions from helper construction are rethrown unchecked, so they surface from
        // whichever m_helper.get() call first triggers construction.
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * Setup SSL certificates and keys for the index and search server if not done already
   * @throws Exception
   */
  public void setupSSL() throws Exception {
    // Short-circuits, so the extension file is checked only when every key is present; for
    // example, all keys set but the extension file deleted still forces a full regeneration.
    if (areRequiredKeysNotSet() || sslExtensionFileNotFound()) {
      forceSetupSSL();
    }
  }

  private boolean areRequiredKeysNotSet() throws Exception {
    IClusterConfiguration pendingConfig = m_configurationService.getPendingUserConfiguration();
    // True as soon as any key in INDEXANDSEARCHSERVER_SSL_KEYS has no shared value in the pending
    // user configuration, ignoring overrides; an empty key array gives false.
    return Arrays.stream(ConfigConstants.INDEXANDSEARCHSERVER_SSL_KEYS)
      .anyMatch(key -> !pendingConfig.tryGetSharedValueWithoutOverrides(key, String.class).isPresent());
  }

  private boolean sslExtensionFileNotFound() throws Exception {
    return !m_helper.get().getExtensionFilePath().toFile().exists();
  }

  /**
   * Regenerates unconditionally. Any failure during generation is rethrown as
   * InternalSecurityConfigurationException, and the finally block removes the intermediate files
   * whether or not generation succeeded.
   */
  public void forceSetupSSL() throws Exception {
    LOGGER.debug("Starting Index and Search server setupSSL");
    // Generate the root CA, node cert and admin cert. Lock on a common object so concurrent
    // callers don't generate the same files at the same time.
    synchronized (LOCK) {
      try {
        // The generation dir must exist before the cert manager and OpenSSL helpers write files
        // into it.
        Files.createDirectories(m_helper.get().getIndexAndSearchServerCertGenerationDir());
        LOGGER.info("Generating Index and Search Server SSL certificate and private key files " +
            "and saving to {}", m_helper.get().getIndexAndSearchServerCertGenerationDir());

        // Must come first, because signCSR reads the root cert and root key files from the
        // generation dir.
        generateRootCA();
        // Generate the extension file if not existing. If the extension file does exist, its
        // SAN records are reused
        if (!Files.exists(m_helper.get().getExtensionFilePath())) {
          // Created empty before the writes because writeSANRecordToExtFile opens with APPEND
          // only, which fails on a missing file.
          Files.createFile(m_helper.get().getExtensionFilePath());
          writeSANRecordToExtFile(NODE);
          writeSANRecordToExtFile(ADMIN);
        }

        generateCSR(NODE);
        generateCSR(ADMIN);

        // Signing needs both the CSRs from the previous step and the SAN sections in the extension
        // file.
        signCSR(NODE);
        signCSR(ADMIN);

        // Must run before storeKeysAndCertsInConfig, which reads the PKCS#8 key files rather than
        // the raw keys.
        convertKeysToPkcs8();

        // Collects six entries, a cert and a key for each of ROOT, NODE and ADMIN. If any file
        // read throws, the merge is never reached, so the pending configuration gets either all
        // six entries or none.
        Map<String, Object> newConfig = new HashMap<>();
        storeKeysAndCertsInConfig(newConfig, ROOT);
        storeKeysAndCertsInConfig(newConfig, NODE);
        storeKeysAndCertsInConfig(newConfig, ADMIN);
        m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl
          .newConfigurationSettings(newConfig));
      } catch (Exception e) {
        throw new InternalSecurityConfigurationException("security.errors.searchserver.ssl", e);
      }
        finally {
        // clean intermediate files
        Files.deleteIfExists(m_helper.get().getKeyFileGenerationPath(ROOT));
        // The extension file is not deleted here, so it survives for SAN reuse and for the
        // sslExtensionFileNotFound check. ROOT has no CSR to delete because its cert is produced
        // directly.
        Files.deleteIfExists(m_helper.get().getCertFileGenerationPath(ROOT));
        Files.deleteIfExists(m_helper.get().getPkcs8KeyFileGenerationPath(ROOT));
        Files.deleteIfExists(m_helper.get().getKeyFileGenerationPath(NODE));
        Files.deleteIfExists(m_helper.get().getCertFileGenerationPath(NODE));
        Files.deleteIfExists(m_helper.get().getCsrFileGenerationPath(NODE));
        Files.deleteIfExists(m_helper.get().getPkcs8KeyFileGenerationPath(NODE));
        Files.deleteIfExists(m_helper.get().getKeyFileGenerationPath(ADMIN));
        Files.deleteIfExists(m_helper.get().getCertFileGenerationPath(ADMIN));
        Files.deleteIfExists(m_helper.get().getCsrFileGenerationPath(ADMIN));
        Files.deleteIfExists(m_helper.get().getPkcs8KeyFileGenerationPath(ADMIN));
      }
    }
    LOGGER.debug("Finished IndexAndSearchServer setupSSL");
  }

  private void generateRootCA() throws Exception {
    // The root CA is produced by the Java cert manager as a cert and unencrypted key in one call,
    // with no CSR, unlike NODE and ADMIN.
    m_javaCertManager.generatePkcs10CertAndUnencryptedKeyWithSAN(
        m_helper.get().getCertFileGenerationPath(ROOT),
        m_helper.get().getKeyFileGenerationPath(ROOT),
        m_helper.get().getSSLKeyAlgorithm(),
        m_helper.get().getCertValidityDays(),
        m_helper.get().getCertSubjectName(ROOT),
        m_helper.get().getCertSubjectAlternativeName(ROOT),
        m_helper.get().getOpenSSLConfigPath());
  }

  private void writeSANRecordToExtFile(
      IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType type) throws Exception {
    ArrayList<String> lines = new ArrayList<>();
    // For section S and SAN value V this writes "[ S ]" and then "subjectAltName=V" plus a
    // newline. Files.write adds a line separator after each line, so sections end up separated by
    // a blank line.
    String line1 = "[ " + m_helper.get().getSANExtensionSection(type) + " ]";
    lines.add(line1);

    String line2 = "subjectAltName="
      + m_helper.get().getCertSubjectAlternativeName(type)
      + "\n";
    lines.add(line2);

    // Append the SAN section for this cert type to the extension file.
    Files.write(m_helper.get().getExtensionFilePath(), lines, StandardOpenOption.APPEND);
  }

  private void generateCSR(IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType type) throws Exception  {
    m_openSslUtil.generateCertSignRequestAndUnencryptedKeyWithSAN(
      m_helper.get().getCsrFileGenerationPath(type),
      m_helper.get().getKeyFileGenerationPath(type),
      m_helper.get().getSSLKeyAlgorithm(),
      m_helper.get().getCertSubjectName(type),
      m_helper.get().getCertSubjectAlternativeName(type),
      m_helper.get().getOpenSSLConfigPath());
  }

  private void signCSR(IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType type) throws Exception  {
    // Signs the type's CSR with the root cert and key into the type's cert path. It uses a
    // per-type serial and applies the named SAN section from the shared extension file.
    m_openSslUtil.generateCertWithUnencryptedRootKeyWithSAN(
      m_helper.get().getCertFileGenerationPath(type),
      m_helper.get().getCsrFileGenerationPath(type),
      m_helper.get().getCertFileGenerationPath(ROOT),
      m_helper.get().getKeyFileGenerationPath(ROOT),
      m_helper.get().getCertValidityDays(),
      m_helper.get().getSerialId(type),
      m_helper.get().getExtensionFilePath(),
      m_helper.get().getSANExtensionSection(type)
    );
  }

  private void convertKeysToPkcs8() throws Exception {
    m_openSslUtil.convertUnencryptedKeyToPkcs8(m_helper.get().getKeyFileGenerationPath(ROOT),
        m_helper.get().getPkcs8KeyFileGenerationPath(ROOT));
    m_openSslUtil.convertUnencryptedKeyToPkcs8(m_helper.get().getKeyFileGenerationPath(NODE),
        m_helper.get().getPkcs8KeyFileGenerationPath(NODE));
    m_openSslUtil.convertUnencryptedKeyToPkcs8(m_helper.get().getKeyFileGenerationPath(ADMIN),
        m_helper.get().getPkcs8KeyFileGenerationPath(ADMIN));
  }

  private void storeKeysAndCertsInConfig(Map<String, Object> newConfig,
      IndexAndSearchServerSecurityHelper.IndexAndSearchServerCertType type) throws Exception {
    // Encode filesystem cert and key for storage in config
    byte[] certBytes = Files.readAllBytes(m_helper.get().getCertFileGenerationPath(type));
    byte[] keyBytes = Files.readAllBytes(m_helper.get().getPkcs8KeyFileGenerationPath(type));
    // The raw file bytes are base64-encoded so the cert and key can be stored as strings under the
    // helper's per-type config keys.
    newConfig.put(m_helper.get().getCertBytesKey(type), Base64.getEncoder().encodeToString(certBytes));
    newConfig.put(m_helper.get().getKeyBytesKey(type), Base64.getEncoder().encodeToString(keyBytes));

  }
}
