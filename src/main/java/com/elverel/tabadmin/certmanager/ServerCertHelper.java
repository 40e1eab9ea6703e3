/*
 * Supplies the alias, subject, config keys and file names for the server certificate. Generated
 * files are placed under a serverSecurity subdirectory, which is passed to the base class in place
 * of the given directory. The file paths are recomputed from getCertGenerationDir on each call.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.util.Map;

public class ServerCertHelper extends CertSecurityHelper {

   public static final String CERT_SUBJECT_NAME = "/CN=TableauServer";

   private static final String CERT_ALIAS = "servercert";
   static final String SERVER_SSL_CERT_DIR_NAME = "serverSecurity";

   public static final String GENERATE_SERVER_CERT_ENABLED = "server.ssl.generate_cert.enabled";
   public static final String SERVER_SSL_CERT_BYTES = "server.ssl.cert.bytes";
   public static final String SERVER_SSL_KEY_BYTES = "server.ssl.key.bytes";
   public static final String SERVER_SSL_KEY_PASSPHRASE = "server.ssl.key.passphrase";

   /**
    * Lists config key names, key bytes first and then cert bytes.
    */
   public static final String[] SERVER_SSL_SETUP_KEYS = {SERVER_SSL_KEY_BYTES, SERVER_SSL_CERT_BYTES};

   public ServerCertHelper(Path certStorageDir, Map<String, Object> config) {
      // Only the resolved subdirectory reaches the base class; the caller's original directory is
      // not kept here.
      super(certStorageDir.resolve(SERVER_SSL_CERT_DIR_NAME), config);
   }

   @Override
   public String getCertAlias() {
      return CERT_ALIAS;
   }

   public String getCertSubjectName() {
      return CERT_SUBJECT_NAME;
   }

   public String getCertBytesKey() {
      return SERVER_SSL_CERT_BYTES;
   }

   public String getKeyBytesKey() {
      return SERVER_SSL_KEY_BYTES;
   }

   /**
    * This and the cert and key paths are computed on each call from getCertGenerationDir rather
    * than stored.
    */
   public Path getKeyPasswordFile() {
      return getCertGenerationDir().resolve("keyPass.txt");
   }

   public String getKeyPassphrase() {
      return (String)m_config.get(SERVER_SSL_KEY_PASSPHRASE);
   }

   public Path getCertFileGenerationPath() {
      return getCertGenerationDir().resolve("server.crt");
   }

   public Path getKeyFileGenerationPath() {
      return getCertGenerationDir().resolve("server.key");
   }
}
