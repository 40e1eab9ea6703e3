/*
 * Encrypts configuration values whose keys are listed as secrets, using the supplied crypto
 * provider, and passes every other value through unchanged; decrypt simply defers to the same
 * provider.
 */
package com.elverel.tabadmin.configuration;

import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationCryptoHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationCryptoHelper.class);

    private final IConfigurationCryptoProvider m_cryptoProvider;

    public ConfigurationCryptoHelper(IConfigurationCryptoProvider cryptoProvider) {
        m_cryptoProvider = cryptoProvider;
    }

    public Object encrypt(String key, Object value) {
        if (value == null) {
            return null;
        }
        // Secret values must arrive as plaintext: an already encrypted one throws
        // CryptoRuntimeException rather than being encrypted twice.
        if (SecretsList.isSecret(key)) {
            String stringValue = value.toString();
            if (m_cryptoProvider.isEncryptedValue(stringValue)) {
                throw new CryptoRuntimeException("Value of " + key + " is encrypted, this is unexpected.");
            }
            return m_cryptoProvider.encryptValueIfNecessary(key, stringValue);
        } else {
            // For a non-empty, non-boolean string under a key that matches the secrets regex but
            // is not a listed secret, only an error is logged; the original, unstripped value is
            // still returned.
            if (value instanceof String) {
                String stringValue = value.toString().strip();
                if (!stringValue.isEmpty() && !stringValue.equalsIgnoreCase("true") && !stringValue.equalsIgnoreCase("false")) {
                    if (SecretsList.matchesAnySecretsRegex(key)) {
                        LOGGER.error("Config setting '{}' matches the secrets regex but isn't listed as a secret.", key);
                    }
                }
            }
            return value;
        }
    }

    public Object decrypt(String key, Object value) {
        return m_cryptoProvider.decryptValueIfNecessary(key, value);
    }
}
