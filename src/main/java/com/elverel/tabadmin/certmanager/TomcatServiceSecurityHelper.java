/*
 * Resolves one web service's certificate settings through a level of indirection.
 * TomcatServiceSslConfig holds config key names, and most getters here look those names up in the
 * inherited config map. The alias and store types are taken straight from the ssl config object.
 * Generated files go to fixed names in a temp subdirectory, and getCertGenerationDir is overridden
 * to return that subdirectory.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class TomcatServiceSecurityHelper extends CertSecurityHelper {

   /**
    * The temp directory and the six file paths under it are fixed at construction and do not
    * depend on the ssl config.
    */
   private final Path m_tempCertStorageDir;
   private final Path m_tempCertFilePath;
   private final Path m_tempKeyFilePath;
   private final Path m_tempKeyPassphraseFilePath;
   private final Path m_tempPkcs12FilePath;
   private final Path m_tempKeyStorePasswordFilePath;
   private final Path m_tempCacertsFilePath;
   /**
    * Assigned only in the constructor; every alias, store type and config key name lookup goes
    * through it.
    */
   private TomcatServiceSslConfig m_sslConfig;

   public TomcatServiceSecurityHelper(Path certStorageDir, Map<String, Object> config, TomcatServiceSslConfig sslConfig) {
      super(certStorageDir, config);
      m_tempCertStorageDir = m_certStorageDir.resolve("temp");
      m_tempCertFilePath = m_tempCertStorageDir.resolve("cert.crt");
      m_tempKeyFilePath = m_tempCertStorageDir.resolve("key.key");
      m_tempKeyPassphraseFilePath = m_tempCertStorageDir.resolve("keyPass.txt");
      m_tempPkcs12FilePath = m_tempCertStorageDir.resolve("cert.keystore.p12");
      m_tempKeyStorePasswordFilePath = m_tempCertStorageDir.resolve("storePass.txt");
      m_tempCacertsFilePath = m_tempCertStorageDir.resolve("cacertsPass.txt");
      m_sslConfig = sslConfig;
   }

   @Override
   public String getCertAlias() {
      return m_sslConfig.getCertAlias();
   }

   public String getKeyStoreType() {
      return m_sslConfig.getKeyStoreType();
   }

   public String getTrustStoreType() {
      return m_sslConfig.getTrustStoreType();
   }

   /**
    * Two-step lookup: the ssl config gives a key name and m_config supplies its value, or null
    * when missing; getKeyByte and the password getters work the same way.
    */
   public String getCertByte() {
      return (String) m_config.get(m_sslConfig.getCertByte());
   }

   public String getKeyByte() {
      return (String) m_config.get(m_sslConfig.getKeyByte());
   }

   /**
    * Builds a new map from each client alias to the certificate value stored in config under the
    * paired key name. A missing config entry becomes a null value, and the ssl config's own map is
    * not modified.
    */
   public Map<String, String> getClientCertAliasAndCertBytes() {
      Map<String, String> res = new HashMap<>();
      for(Map.Entry<String, String> client: m_sslConfig.getClientAliasAndCertBytes().entrySet()) {
         res.put(client.getKey(), (String) m_config.get(client.getValue()));
      }
      return res;
   }

   /**
    * Store paths also go through the key-name indirection; a missing value makes Paths.get throw
    * NullPointerException.
    */
   public Path getTrustStoreGenerationPath() {
      return Paths.get((String) m_config.get(m_sslConfig.getTrustStorePath()));
   }

   public Path getKeyStoreGenerationPath() {
      return Paths.get((String) m_config.get(m_sslConfig.getKeyStorePath()));
   }

   /**
    * The keystore password and the key passphrase are the same value here, both read through the
    * key passphrase name.
    */
   @Override
   public String getKeystorePassword() {
      return getKeyPassphrase();
   }

   public String getTruststorePassword() {
      return (String)m_config.get(m_sslConfig.getTrustStorePassword());
   }

   public String getKeyPassphrase() {
      return (String)m_config.get(m_sslConfig.getKeyPassphrase());
   }

   public Path getPkcs12GenerationPath() {
      return m_tempPkcs12FilePath;
   }

   public Path getKeyStorePasswordGenerationPath() {
      return m_tempKeyStorePasswordFilePath;
   }

   public Path getCacertsGenerationPath() {
      return m_tempCacertsFilePath;
   }

   /**
    * Returns the temp subdirectory instead of the inherited directory, matching where every
    * generation path in this class points.
    */
   @Override
   public Path getCertGenerationDir() {
      return m_tempCertStorageDir;
   }

   public Path getKeyPassphraseGenerationPath() {
      return m_tempKeyPassphraseFilePath;
   }

   public Path getCertFileGenerationPath() {
      return m_tempCertFilePath;
   }

   public Path getKeyFileGenerationPath() {
      return m_tempKeyFilePath;
   }

}
