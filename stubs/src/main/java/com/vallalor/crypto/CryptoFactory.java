// Stand-in for the vallalor crypto library's CryptoFactory (not served by any registry).
// Builds the real AES-GCM configuration crypto provider from the crypto settings.
package com.vallalor.crypto;

import com.google.common.base.Strings;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.util.ConfigurationCryptoUtil;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.crypto.util.NoOpConfigurationCryptoProvider;


import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Function;

/**
 * Builds configuration crypto providers from configuration settings.
 */
public final class CryptoFactory {
    private static final String FEATURE_FLAG = "features.SecureSecretStorage";
    private static final String KEYSTORES_DIR = "service.keystores.dir";
    private static final String CONFIGURATION_KEY_ID = "crypto.configuration.active_key_id";
    private static final String CONFIGURATION_KEY_ALGORITHM = "crypto.configuration.active_key_algorithm";
    private static final String CONFIGURATION_KEY_VALUE = "crypto.configuration.active_key_value";
    private static final String MASTER_KEY_ID = "crypto.master.active_key_id";
    private static final String MASTER_KEY_ALGORITHM = "crypto.master.active_key_algorithm";

    private CryptoFactory() {
    }

    /**
     * @param properties settings holding the crypto keys
     * @return the provider, see {@link #initializeCrypto(Function)}
     */
    public static IConfigurationCryptoProvider initializeCrypto(Properties properties) {
        return initializeCrypto(properties::getProperty);
    }

    /**
     * With {@code features.SecureSecretStorage} off, values are not encrypted (a no-op provider).
     * Otherwise the provider uses the active configuration key, unwrapped with the master key from
     * the key store in {@code service.keystores.dir}.
     *
     * @param settings looks up a setting by key; null when absent
     * @return the provider
     * @throws CryptoRuntimeException if secure storage is on and a crypto setting is missing
     */
    public static IConfigurationCryptoProvider initializeCrypto(Function<String, String> settings) {
        if (!Boolean.parseBoolean(settings.apply(FEATURE_FLAG))) {
            return new NoOpConfigurationCryptoProvider();
        }
        ICryptoConfig config = new ICryptoConfig.Values(
                new KeystoresConfig(Paths.get(required(settings, KEYSTORES_DIR))),
                required(settings, MASTER_KEY_ID),
                EncryptionAlgorithm.valueOf(required(settings, MASTER_KEY_ALGORITHM)),
                required(settings, CONFIGURATION_KEY_ID),
                EncryptionAlgorithm.valueOf(required(settings, CONFIGURATION_KEY_ALGORITHM)),
                required(settings, CONFIGURATION_KEY_VALUE));
        return ConfigurationCryptoUtil.getInstance(config);
    }

    private static String required(Function<String, String> settings, String key) {
        String value = settings.apply(key);
        if (Strings.isNullOrEmpty(value)) {
            throw new CryptoRuntimeException(FEATURE_FLAG + " is on but " + key + " is not set");
        }
        return value;
    }
}
