/*
 * Derives every name and location for three certificate types (root, node, admin) from one enum
 * value. Each getter either formats a fixed pattern with the type's lowercase string or resolves
 * that result under a subdirectory of the inherited storage directory. getCertBytesKey and
 * getKeyBytesKey return config key names for the caller to look up. getKeyPassphrase and
 * getTrustStorePath instead read values from the inherited config map on every call, so changes to
 * that map show through.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class IndexAndSearchServerSecurityHelper extends CertSecurityHelper {
   protected static final String INDEXANDSEARCHSERVER_CERT_ALIAS = "indexandsearch-ssl";
   /**
    * For NODE this yields /CN=node.IndexAndSearchServer.
    */
   protected static final String CERT_SUBJECT_NAME_FORMAT = "/CN=%s.IndexAndSearchServer";
   protected static final String CERT_SUBJECT_ALT_NAME_FORMAT = "DNS:%s.IndexAndSearchServer";

   // Computed values based on cert type in configs.
   protected static final String INDEXANDSEARCHSERVER_CERT_BYTES_FORMAT = "indexandsearchserver.ssl.%s.cert.bytes";
   protected static final String INDEXANDSEARCHSERVER_KEY_BYTES_FORMAT = "indexandsearchserver.ssl.%s.key.file_bytes";
   protected static final String INDEXANDSEARCHSERVER_KEY_PASSPHRASE_FORMAT = "indexandsearchserver.ssl.%s.key.passphrase";

   // Locally computed/generated.
   protected static final String INDEXANDSEARCHSERVER_CERT_FILENAME_FORMAT = "indexandsearchserver.%s.crt";
   protected static final String INDEXANDSEARCHSERVER_KEY_FILENAME_FORMAT = "indexandsearchserver.%s.key";
   protected static final String INDEXANDSEARCHSERVER_PKCS8_KEY_FILENAME_FORMAT = "indexandsearchserver.pkcs8.%s.key";
   protected static final String INDEXANDSEARCHSERVER_CSR_FILENAME_FORMAT = "indexandsearchserver.%s.csr";
   protected static final String INDEXANDSEARCHSERVER_EXTENSION_FILE_NAME = "indexandsearchserver.ext";

   /**
    * For NODE, getSANExtensionSection returns SAN_node.
    */
   protected static final String INDEXANDSEARCHSERVER_CERT_SAN_EXTENSION = "SAN_%s";

   //Config file location
   protected static final String INDEXANDSEARCHSERVER_ROOT_CERT_FILEPATH_CONFIG = "indexandsearchserver.ssl.root.cert.file";

   /**
    * Fixed at construction as indexAndSearchServerSecurity under the inherited storage directory;
    * all per-type file paths and the extension file resolve here.
    */
   private final Path m_indexAndSearchServerCertStorageDir;

   /**
    * toString returns the lowercase name that every format method inserts, and ordinal supplies
    * the serial id, so reordering constants changes serials.
    */
   public enum IndexAndSearchServerCertType {
      ROOT("root"),
      NODE("node"),
      ADMIN("admin");

      private IndexAndSearchServerCertType(String name) {
         m_name = name;
      }

      @Override
      public String toString() {
         return m_name;
      }

      private String m_name;
   }

   /**
    * Reads m_certStorageDir only after the base constructor has run.
    */
   public IndexAndSearchServerSecurityHelper(Path certStorageDir, Map<String, Object> config) {
      super(certStorageDir, config);
      m_indexAndSearchServerCertStorageDir = m_certStorageDir.resolve("indexAndSearchServerSecurity");
   }

   @Override
   public String getCertAlias() {
      return INDEXANDSEARCHSERVER_CERT_ALIAS;
   }

   public String getCertSubjectName(IndexAndSearchServerCertType type) {
      return String.format(CERT_SUBJECT_NAME_FORMAT, type.toString());
   }

   public String getCertSubjectAlternativeName(IndexAndSearchServerCertType type) {
      return String.format(CERT_SUBJECT_ALT_NAME_FORMAT, type.toString());
   }

   /**
    * Returns the config key name, not the certificate bytes; for ADMIN this is
    * indexandsearchserver.ssl.admin.cert.bytes.
    */
   public String getCertBytesKey(IndexAndSearchServerCertType type) {
      return String.format(INDEXANDSEARCHSERVER_CERT_BYTES_FORMAT, type.toString());
   }

   /**
    * The key pattern ends in key.file_bytes, a different shape from the cert pattern's cert.bytes,
    * so the two cannot be built from one template.
    */
   public String getKeyBytesKey(IndexAndSearchServerCertType type) {
      return String.format(INDEXANDSEARCHSERVER_KEY_BYTES_FORMAT, type.toString());
   }

   /**
    * Reads the value itself from config, unlike the two key-name getters; it is null when the
    * formatted key is absent, and a non-String value fails the cast with ClassCastException.
    */
   public String getKeyPassphrase(IndexAndSearchServerCertType type) {
      return (String)m_config.get(String.format(INDEXANDSEARCHSERVER_KEY_PASSPHRASE_FORMAT, type.toString()));
   }

   /**
    * For ROOT this resolves to indexandsearchserver.root.crt inside the subdirectory.
    */
   public Path getCertFileGenerationPath(IndexAndSearchServerCertType type) {
      return m_indexAndSearchServerCertStorageDir.resolve(String.format(INDEXANDSEARCHSERVER_CERT_FILENAME_FORMAT, type.toString()));
   }

   public Path getKeyFileGenerationPath(IndexAndSearchServerCertType type) {
      return m_indexAndSearchServerCertStorageDir.resolve(String.format(INDEXANDSEARCHSERVER_KEY_FILENAME_FORMAT, type.toString()));
   }

   /**
    * One extension file shared by all three types, unlike the per-type paths.
    */
   public Path getExtensionFilePath() {
      return m_indexAndSearchServerCertStorageDir.resolve(INDEXANDSEARCHSERVER_EXTENSION_FILE_NAME);
   }

   /**
    * For NODE this gives indexandsearchserver.pkcs8.node.key, distinct from the plain key file
    * indexandsearchserver.node.key.
    */
   public Path getPkcs8KeyFileGenerationPath(IndexAndSearchServerCertType type) {
      return m_indexAndSearchServerCertStorageDir.resolve(String.format(INDEXANDSEARCHSERVER_PKCS8_KEY_FILENAME_FORMAT, type.toString()));
   }

   public Path getCsrFileGenerationPath(IndexAndSearchServerCertType type) {
      return m_indexAndSearchServerCertStorageDir.resolve(String.format(INDEXANDSEARCHSERVER_CSR_FILENAME_FORMAT, type.toString()));
   }

   /**
    * ROOT gives 0, NODE 1 and ADMIN 2, so each type gets its own serial as long as ordinals
    * differ.
    */
   public int getSerialId(IndexAndSearchServerCertType type) {
      return type.ordinal();
   }

   public Path getIndexAndSearchServerCertGenerationDir() {
      return m_indexAndSearchServerCertStorageDir;
   }

   /**
    * Builds a path from the configured root cert file value; if that key is missing, Paths.get
    * receives null and throws NullPointerException.
    */
   public Path getTrustStorePath() {
      return Paths.get((String)m_config.get(INDEXANDSEARCHSERVER_ROOT_CERT_FILEPATH_CONFIG));
   }

   public String getSANExtensionSection(IndexAndSearchServerCertType type) {
      return String.format(INDEXANDSEARCHSERVER_CERT_SAN_EXTENSION, type.toString());
   }

}
