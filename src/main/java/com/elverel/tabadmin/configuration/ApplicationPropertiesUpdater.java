/*
 * Keeps a service's properties file in step with workgroup configuration while storing secret
 * values in encrypted form. Reading goes through getReencryptedApplicationPropertiesFromFile,
 * which returns the file's properties as they are or, when any value is encrypted, reloads them
 * through CryptoPropertiesFile and passes every entry through ConfigurationCryptoHelper.encrypt.
 * The update and comparison methods share one rule: a key missing from the configuration means
 * absent, a key mapped to null means the empty string, and old values are decrypted by the
 * provider before being compared with the new plaintext, so only real value changes are written or
 * reported.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.util.CryptoPropertiesFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApplicationPropertiesUpdater {
    // These properties are common to all services,
    // so they are always considered relevant in addition to the service-specific keys.
    private static final Set<String> COMMON_PROPERTIES = ImmutableSet.of(
            "features.SecureSecretStorage",
            "crypto.configuration.active_key_algorithm",
            "crypto.configuration.active_key_id",
            "crypto.configuration.active_key_value",
            "crypto.master.active_key_algorithm",
            "crypto.master.active_key_id",
            "service.keystores.dir");

    public static Path getApplicationPropertiesPath(ServiceEnvironment env) {
        // Resolves <baseName>.properties inside the environment's config directory; for example
        // base name "svc" gives configDir/svc.properties.
        return env.getConfigDir().resolve(env.getBaseName() + ".properties");
    }

    public static Properties getReencryptedApplicationPropertiesFromFile(
            Path propertiesFile,
            IConfigurationCryptoProvider cryptoProvider) throws IOException {
        // The file is read once here to look for encrypted values and, if one is found, read again
        // by CryptoPropertiesFile below.
        if (!hasCryptoProperties(propertiesFile, cryptoProvider)) {
            // We don't need to do any decryption or re-encryption, just return the properties
            // as is
            return PropertiesFile.loadOrDefault(propertiesFile);
        }

        ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(cryptoProvider);
        // Each loaded entry is run through the helper, which encrypts only keys that SecretsList
        // marks as secret and throws CryptoRuntimeException if such a value still looks encrypted;
        // other values are copied unchanged.
        Properties decryptedProperties = CryptoPropertiesFile.loadApplicationProperties(propertiesFile);
        Properties encryptedProperties = new Properties();
        for (Map.Entry<Object, Object> entry : decryptedProperties.entrySet()) {
            String key = entry.getKey().toString();
            Object value = configurationCryptoHelper.encrypt(key, entry.getValue());
            encryptedProperties.put(key, value);
        }
        return encryptedProperties;
    }

    /**
     * Returns true at the first value the provider recognises as encrypted, so a file with no
     * encrypted values, or no values at all, skips the re-encryption path.
     */
    private static boolean hasCryptoProperties(Path propertiesFile, IConfigurationCryptoProvider cryptoProvider) throws IOException {
        Properties properties = PropertiesFile.loadOrDefault(propertiesFile);
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (value != null && cryptoProvider.isEncryptedValue(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates encryptedApplicationProperties to match decryptedWorkgroupConfig. Will write updated values in encrypted form.
     * Note that encryptedApplicationProperties is mutated.
     *
     * Returns the set of keys that were changed.
     */
    public static Set<String> updateApplicationProperties(
            IConfigurationSettings decryptedWorkgroupConfig,
            Properties encryptedApplicationProperties,
            IConfigurationCryptoProvider cryptoProvider,
            Set<String> relevantKeyNames) {

        ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(cryptoProvider);

        Set<String> rval = new HashSet<>();

        // Common keys are always checked alongside the caller's keys; any other key in the
        // properties is left untouched even if the configuration differs.
        for (String key : Sets.union(COMMON_PROPERTIES, relevantKeyNames)) {
            String newDecryptedValue = null;
            // Three states: key absent gives null and means remove, key mapped to null gives ""
            // and is stored as an empty value, otherwise the value's toString is used.
            if (decryptedWorkgroupConfig.containsKey(key)) {
                Object val = decryptedWorkgroupConfig.get(key);
                newDecryptedValue = val == null ? "" : val.toString();
            }
            String oldPossiblyEncryptedValue = encryptedApplicationProperties.getProperty(key);
            if (newDecryptedValue == null && oldPossiblyEncryptedValue == null) {
                // No change
                continue;
            }
            // Only the configuration lacks the key, so it is deleted from the properties and
            // reported as changed.
            if (newDecryptedValue == null) {
                // Remove the property
                encryptedApplicationProperties.remove(key);
                rval.add(key);
                continue;
            }
            // New key: the value is encrypted if secret and then added.
            if (oldPossiblyEncryptedValue == null) {
                encryptedApplicationProperties.setProperty(key, configurationCryptoHelper.encrypt(key, newDecryptedValue).toString());
                rval.add(key);
                continue;
            }

            // The old value is decrypted first so equality is judged on plaintext; for example a
            // stored encrypted form of "abc" against a new "abc" writes nothing and reports
            // nothing.
            String oldDecryptedValue = (String) cryptoProvider.decryptValueIfNecessary(key, oldPossiblyEncryptedValue);
            if (!oldDecryptedValue.equals(newDecryptedValue)) {
                encryptedApplicationProperties.setProperty(key, configurationCryptoHelper.encrypt(key, newDecryptedValue).toString());
                rval.add(key);
            }
        }

        return rval;
    }

    // Update encryptedApplicationProperties so that every key in decryptedWorkgroupConfig has the corresponding value,
    // no matter what the values in decryptedWorkgroupConfig.
    // For keys present in decryptedWorkgroupConfig and not in encryptedApplicationProperties, adds them in encryptedApplicationProperties.
    public static void updateApplicationProperties(
            IConfigurationSettings decryptedWorkgroupConfig,
            Properties encryptedApplicationProperties,
            IConfigurationCryptoProvider cryptoProvider) {

        ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(cryptoProvider);

        // Only keys present in the configuration are visited, so properties missing from it are
        // kept; no change set is returned, unlike the overload above.
        for (String key : decryptedWorkgroupConfig.keySet()) {
            String newDecryptedValue = null;
            // A null configuration value becomes "" rather than null, so such keys are stored
            // empty instead of removed.
            if(decryptedWorkgroupConfig.get(key) != null) {
                newDecryptedValue = decryptedWorkgroupConfig.get(key).toString();
            } else {
                newDecryptedValue = ""; // null values are stored as empty
            }
           
            String oldPossiblyEncryptedValue = encryptedApplicationProperties.getProperty(key);
            if (newDecryptedValue == null && oldPossiblyEncryptedValue == null) {
                // No change
                continue;
            }
            if (newDecryptedValue == null) {
                // Remove the property
                encryptedApplicationProperties.remove(key);
                continue;
            }
            if (oldPossiblyEncryptedValue == null) {
                encryptedApplicationProperties.setProperty(key, configurationCryptoHelper.encrypt(key, newDecryptedValue).toString());
                continue;
            }
            // Same plaintext comparison as above: an unchanged secret keeps its existing stored
            // form.
            String oldDecryptedValue = (String) cryptoProvider.decryptValueIfNecessary(key, oldPossiblyEncryptedValue);
            if (!oldDecryptedValue.equals(newDecryptedValue)) {
                encryptedApplicationProperties.setProperty(key, configurationCryptoHelper.encrypt(key, newDecryptedValue).toString());
            }
        }
    }

    /**
     * Returns the set of keys where decryptedWorkgroupConfig does not match encryptedApplicationProperties. Will not mutate either argument.
     */
    public static Set<String> getUpdatedProperties(
            IConfigurationSettings decryptedWorkgroupConfig,
            Properties encryptedApplicationProperties,
            IConfigurationCryptoProvider cryptoProvider,
            Set<String> relevantKeyNames) {

        Set<String> rval = new HashSet<>();
        // Only the caller's keys are compared here; COMMON_PROPERTIES are not added as they are in
        // updateApplicationProperties.
        for (String key : relevantKeyNames) {
            String newDecryptedValue = null;
            if (decryptedWorkgroupConfig.containsKey(key)) {
                Object val = decryptedWorkgroupConfig.get(key);
                newDecryptedValue = val == null ? "" : val.toString();
            }
            String oldPossiblyEncryptedValue = encryptedApplicationProperties.getProperty(key);
            if (newDecryptedValue == null && oldPossiblyEncryptedValue == null) {
                // No change
                continue;
            }
            // Each branch mirrors updateApplicationProperties but only records the key: removed,
            // added, or plaintext that differs after decryption.
            if (newDecryptedValue == null) {
                // Property was removed
                rval.add(key);
                continue;
            }
            if (oldPossiblyEncryptedValue == null) {
                rval.add(key);
                continue;
            }

            String oldDecryptedValue = (String) cryptoProvider.decryptValueIfNecessary(key, oldPossiblyEncryptedValue);
            if (!oldDecryptedValue.equals(newDecryptedValue)) {
                rval.add(key);
            }
        }

        return rval;
    }
}
