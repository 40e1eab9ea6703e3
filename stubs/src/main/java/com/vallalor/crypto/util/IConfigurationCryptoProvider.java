// Stand-in for the vallalor crypto library's IConfigurationCryptoProvider (not served by any registry).
package com.vallalor.crypto.util;

/**
 * Encrypts and decrypts configuration values.
 */
public interface IConfigurationCryptoProvider {
    /**
     * @param value a configuration value
     * @return whether the value is in encrypted form
     */
    boolean isEncryptedValue(String value);

    /**
     * @param key the configuration key the value belongs to
     * @param value the value; null and already encrypted values are returned unchanged
     * @return the value in encrypted form
     */
    Object encryptValueIfNecessary(String key, Object value);

    /**
     * @param key the configuration key the value belongs to
     * @param value the value; values not in encrypted form are returned unchanged
     * @return the plain value
     */
    Object decryptValueIfNecessary(String key, Object value);
}
