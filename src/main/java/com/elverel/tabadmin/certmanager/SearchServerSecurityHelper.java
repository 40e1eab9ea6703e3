/*
 * Provides fixed names, config keys and paths for one search server certificate. All generated
 * files live under a searchserver subdirectory of the inherited storage directory. The key-name
 * getters return constants for callers to look up. The password, passphrase and store-path getters
 * read config values on each call.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class SearchServerSecurityHelper extends CertSecurityHelper {
   public static final String CERT_SUBJECT_NAME = "/CN=SearchServer";
   public static final String SOLR_CERT_ALIAS = "solr-ssl";
   public static final String SEARCHSERVER_CERT_BYTES = "searchserver.ssl.cert.bytes";
   public static final String SEARCHSERVER_KEY_BYTES = "searchserver.ssl.key.file_bytes";
   public static final String KEYSTORE_TYPE = "jks";
   public static final String SEARCHSERVER_TRUSTSTORE_PASSWORD = "searchserver.truststore.password";
   public static final String SEARCHSERVER_KEYSTORE_PASSWORD = "searchserver.keystore.password";
   public static final String SEARCHSERVER_SSL_TRUSTSTORE = "searchserver.ssl.truststore";
   public static final String SEARCHSERVER_SSL_KEYSTORE = "searchserver.ssl.keystore";
   public static final String SEARCHSERVER_SSL_KEY_PASSPHRASE = "searchserver.ssl.key.passphrase";

   /**
    * Set once in the constructor; the cert, key, PKCS#12 and all password file paths resolve under
    * it.
    */
   private final Path m_solrCertStorageDir;
   private final Path m_certFilePath;
   private final Path m_keyFilePath;

   /**
    * The subdirectory is resolved from m_certStorageDir, which is read after the base constructor
    * runs.
    */
   public SearchServerSecurityHelper(Path certStorageDir, Map<String, Object> config) {
      super(certStorageDir, config);
      m_solrCertStorageDir = m_certStorageDir.resolve("searchserver");
      m_certFilePath = m_solrCertStorageDir.resolve("searchserver.crt");
      m_keyFilePath = m_solrCertStorageDir.resolve("searchserver.key");
   }

   @Override
   public String getCertAlias() {
      return SOLR_CERT_ALIAS;
   }

   public String getCertSubjectName() {
      return CERT_SUBJECT_NAME;
   }

   /**
    * These two return config key names, not the bytes themselves.
    */
   public String getCertBytesKey() {
      return SEARCHSERVER_CERT_BYTES;
   }

   public String getKeyBytesKey() {
      return SEARCHSERVER_KEY_BYTES;
   }

   public Path getCertFileGenerationPath() {
      return m_certFilePath;
   }

   public Path getKeyFileGenerationPath() {
      return m_keyFilePath;
   }

   /**
    * Both store paths come from config; a missing key makes Paths.get throw NullPointerException.
    */
   public Path getServiceTrustStorePath() {
      return Paths.get((String) m_config.get(SEARCHSERVER_SSL_TRUSTSTORE));
   }

   public String getTrustStorePassword() {
      return (String)m_config.get(SEARCHSERVER_TRUSTSTORE_PASSWORD);
   }

   public Path getServiceKeyStorePath() {
      return Paths.get((String) m_config.get(SEARCHSERVER_SSL_KEYSTORE));
   }

   /**
    * Replaces the inherited keystore password with the searchserver.keystore.password config
    * value, or null when that key is absent.
    */
   @Override
   public String getKeystorePassword() {
      return (String)m_config.get(SEARCHSERVER_KEYSTORE_PASSWORD);
   }

   public Path getSolrCertGenerationDir() {
      return m_solrCertStorageDir;
   }

   public Path getKeyPasswordFile() {
      return m_solrCertStorageDir.resolve("keyPass.txt");
   }

   public String getKeyPassphrase() {
      return (String)m_config.get(SEARCHSERVER_SSL_KEY_PASSPHRASE);
   }

   /**
    * Built from the alias, giving solr-ssl.keystore.p12.
    */
   public Path getPkcs12FilePath() {
      return m_solrCertStorageDir.resolve(getCertAlias() + ".keystore.p12");
   }

   /**
    * The key passphrase, store password and cacerts password each get their own fixed file name in
    * the same directory.
    */
   public Path getKeyStorePassFile() {
      return m_solrCertStorageDir.resolve("storePass.txt");
   }

   public Path getCacertsPassFile() {
      return m_solrCertStorageDir.resolve("cacertsPass.txt");
   }
}
