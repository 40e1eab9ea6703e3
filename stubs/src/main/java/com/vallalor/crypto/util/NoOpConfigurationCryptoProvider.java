// Stand-in for the vallalor crypto library's NoOpConfigurationCryptoProvider (not served by any registry).
package com.vallalor.crypto.util;

/**
 * The provider used when secure secret storage is off: values pass through unchanged.
 */
public class NoOpConfigurationCryptoProvider implements IConfigurationCryptoProvider {
    @Override
    public boolean isEncryptedValue(String value) {
        return false;
    }

    @Override
    public Object encryptValueIfNecessary(String key, Object value) {
        return value;
    }

    @Override
    public Object decryptValueIfNecessary(String key, Object value) {
        return value;
    }
}
