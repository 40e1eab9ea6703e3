// Stand-in for the vallalor crypto library's ICryptoConfig (not served by any registry).
package com.vallalor.crypto.config;

import com.vallalor.crypto.EncryptionAlgorithm;

/**
 * The active crypto settings: the master key (kept in a key store) and the configuration
 * encryption key (kept in the configuration, wrapped by the master key).
 */
public interface ICryptoConfig {
    /**
     * @return id of the active configuration encryption key
     */
    String getActiveConfigurationEncryptionKeyId();

    /**
     * @return algorithm of the active configuration encryption key
     */
    EncryptionAlgorithm getActiveConfigurationEncryptionAlgorithm();

    /**
     * @return the active configuration encryption key, wrapped by the master key, in Base64
     */
    String getActiveConfigurationEncryptionKey();

    /**
     * @return id (key store alias) of the active master key
     */
    String getActiveMasterKeyId();

    /**
     * @return algorithm of the active master key
     */
    EncryptionAlgorithm getActiveMasterKeyAlgorithm();

    /**
     * @return where the master key store lives
     */
    KeystoresConfig getKeystoresConfig();

    /**
     * Crypto settings held as plain values.
     */
    final class Values implements ICryptoConfig {
        private final KeystoresConfig m_keystoresConfig;
        private final String m_masterKeyId;
        private final EncryptionAlgorithm m_masterKeyAlgorithm;
        private final String m_configurationKeyId;
        private final EncryptionAlgorithm m_configurationKeyAlgorithm;
        private final String m_configurationKey;

        /**
         * Holds the given settings.
         */
        public Values(KeystoresConfig keystoresConfig, String masterKeyId, EncryptionAlgorithm masterKeyAlgorithm,
                      String configurationKeyId, EncryptionAlgorithm configurationKeyAlgorithm, String configurationKey) {
            m_keystoresConfig = keystoresConfig;
            m_masterKeyId = masterKeyId;
            m_masterKeyAlgorithm = masterKeyAlgorithm;
            m_configurationKeyId = configurationKeyId;
            m_configurationKeyAlgorithm = configurationKeyAlgorithm;
            m_configurationKey = configurationKey;
        }

        @Override
        public String getActiveConfigurationEncryptionKeyId() {
            return m_configurationKeyId;
        }

        @Override
        public EncryptionAlgorithm getActiveConfigurationEncryptionAlgorithm() {
            return m_configurationKeyAlgorithm;
        }

        @Override
        public String getActiveConfigurationEncryptionKey() {
            return m_configurationKey;
        }

        @Override
        public String getActiveMasterKeyId() {
            return m_masterKeyId;
        }

        @Override
        public EncryptionAlgorithm getActiveMasterKeyAlgorithm() {
            return m_masterKeyAlgorithm;
        }

        @Override
        public KeystoresConfig getKeystoresConfig() {
            return m_keystoresConfig;
        }
    }
}
