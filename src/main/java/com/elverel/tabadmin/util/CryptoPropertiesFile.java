package com.elverel.tabadmin.util;

import com.google.common.base.Preconditions;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.configuration.ConfigurationCryptoHelper;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

public final class CryptoPropertiesFile {

   /**
    * Loads application properties, including secrets & other values
    * specified in the application.properties file and encrypted by TabAdmin
    * with a dedicated cryptographic key. The crypto provider is built from
    * the settings found in the supplied properties file itself.
    * 
    * @param applicationPropertiesFilename
    *           A path to the encrypted application properties file
    * @return The properties within the file with encrypted values decrypted,
    *         or empty properties if the file does not exist.
    * @throws IOException
    *            If the file cannot be loaded or the keys cannot be retrieved
    * @throws NullPointerException
    *            If {@code applicationPropertiesFilename} is {@code null}
    */
   public static Properties loadApplicationProperties(Path applicationPropertiesFilename) throws IOException {
      Preconditions.checkNotNull(applicationPropertiesFilename);

      Properties encryptedProperties = new Properties();

      // A missing file is not an error: an empty Properties is returned and no crypto provider is
      // built.
      if (Files.notExists(applicationPropertiesFilename)) {
         return encryptedProperties;
      }

      // The provider is built from a plain, undecrypted read of the same file, so the crypto
      // settings in it must themselves be stored unencrypted; the file is then opened a second
      // time for the values.
      IConfigurationCryptoProvider configurationCryptoProvider;
      try (InputStream in = new FileInputStream(applicationPropertiesFilename.toString())) {
         Properties properties = new Properties();
         properties.load(in);

         configurationCryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromApplicationProperties(properties);
      }

      try (InputStream inputStream = new FileInputStream(applicationPropertiesFilename.toString())) {
         // Store the encrypted property values
         encryptedProperties.load(inputStream);
      }

      Properties decryptedProperties = new Properties();
      // Keys are converted with toString, so non-string keys put into a Properties object still
      // come out as strings.
      for (Map.Entry<Object, Object> entry : encryptedProperties.entrySet()) {
         String key = entry.getKey().toString();
         // Each value is passed to the provider together with its key; which values get decrypted
         // is the provider's decision, not this loop's.
         Object value = configurationCryptoProvider.decryptValueIfNecessary(key, entry.getValue());
         decryptedProperties.put(key, value);
      }
      return decryptedProperties;
   }

   /**
    * Loads application properties, including secrets & other values
    * specified in the application.properties file and encrypted by TabAdmin
    * with a dedicated cryptographic key.
    * 
    * @param applicationPropertiesFilename
    *           A path to the encrypted application properties file
    * @param cryptoProvider
    *           The cryptoProvider for decrypting values
    * @return The properties within the file with encrypted values decrypted,
    *         or empty properties if the file does not exist.
    * @throws IOException
    *            If the file cannot be loaded or the keys cannot be retrieved
    * @throws NullPointerException
    *            If {@code applicationPropertiesFilename} is {@code null}
    */
   public static Properties loadApplicationProperties(Path applicationPropertiesFilename,
                                                      IConfigurationCryptoProvider cryptoProvider) throws IOException {
      Preconditions.checkNotNull(applicationPropertiesFilename);

      Properties encryptedProperties = new Properties();

      // As in the single-argument overload, a missing file yields empty properties; cryptoProvider
      // is not null-checked here and is only used once the file exists.
      if (Files.notExists(applicationPropertiesFilename)) {
         return encryptedProperties;
      }

      try (InputStream inputStream = new FileInputStream(applicationPropertiesFilename.toString())) {
         // Store the encrypted property values
         encryptedProperties.load(inputStream);
      }

      Properties decryptedProperties = new Properties();
      for (Map.Entry<Object, Object> entry : encryptedProperties.entrySet()) {
         String key = entry.getKey().toString();
         Object value = cryptoProvider.decryptValueIfNecessary(key, entry.getValue());
         decryptedProperties.put(key, value);
      }
      return decryptedProperties;
   }

   /**
    * Saves the application properties, with dedicated secrets & other encrypted
    * values specified in the supplied properties.
    * 
    * @param applicationProperties
    *           The application configuration properties
    * @param applicationPropertiesFilename
    *           A path to the encrypted application properties file
    * @param configurationCryptoProvider
    *           The cryptoProvider for encrypting values
    * @throws IOException
    *            If the file cannot be saved
    * @throws NullPointerException
    *            If any argument is {@code null}
    */
   public static void saveApplicationProperties(Properties applicationProperties,
                                                Path applicationPropertiesFilename,
                                                IConfigurationCryptoProvider configurationCryptoProvider)
         throws IOException {
      Preconditions.checkNotNull(applicationProperties);
      Preconditions.checkNotNull(applicationPropertiesFilename);
      Preconditions.checkNotNull(configurationCryptoProvider);

      ConfigurationCryptoHelper configSecretsProvider = new ConfigurationCryptoHelper(configurationCryptoProvider);

      Properties encryptedProperties = new Properties();
      // Every entry goes through the helper's encrypt with its key, so the helper decides per key
      // what is written encrypted.
      for (Map.Entry<Object, Object> entry : applicationProperties.entrySet()) {
         String key = entry.getKey().toString();
         Object value = configSecretsProvider.encrypt(key, entry.getValue());
         encryptedProperties.put(key, value);
      }

      // Write to a temporary file first, then atomically replace the target
      Path tempFile = applicationPropertiesFilename
            .resolveSibling(applicationPropertiesFilename.getFileName().toString() + ".tmp");
      try (OutputStream outputStream = new FileOutputStream(tempFile.toString())) {
         encryptedProperties.store(outputStream, null);
      }
      // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the file system cannot do it;
      // readers never see a half-written file.
      Files.move(tempFile, applicationPropertiesFilename, StandardCopyOption.ATOMIC_MOVE);
   }
}
