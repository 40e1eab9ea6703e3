// Stand-in for the vallalor crypto library's CryptoServiceBootstrap (not served by any registry).
// Generates real keys: a new master key added to the key store file and a new configuration key
// wrapped by it.
package com.vallalor.crypto.util;

import com.google.common.base.Preconditions;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.keys.Keystore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the crypto artifacts: master key in the key store, wrapped configuration key.
 */
public class CryptoServiceBootstrap {
    private static final Logger s_logger = LoggerFactory.getLogger(CryptoServiceBootstrap.class);

    private final KeystoresConfig m_keystoresConfig;
    private final EncryptionAlgorithm m_masterKeyAlgorithm;
    private final EncryptionAlgorithm m_configurationKeyAlgorithm;

    /**
     * @param keystoresConfig where the master key store lives
     * @param masterKeyAlgorithm algorithm of the new master key
     * @param configurationKeyAlgorithm algorithm of the new configuration key
     */
    public CryptoServiceBootstrap(KeystoresConfig keystoresConfig,
                                  EncryptionAlgorithm masterKeyAlgorithm,
                                  EncryptionAlgorithm configurationKeyAlgorithm) {
        m_keystoresConfig = Preconditions.checkNotNull(keystoresConfig, "keystoresConfig");
        m_masterKeyAlgorithm = Preconditions.checkNotNull(masterKeyAlgorithm, "masterKeyAlgorithm");
        m_configurationKeyAlgorithm = Preconditions.checkNotNull(configurationKeyAlgorithm, "configurationKeyAlgorithm");
    }

    /**
     * Adds a new master key to the key store (earlier master keys stay in it) and generates a new
     * configuration key wrapped by it.
     *
     * @return the new active crypto settings
     */
    public ICryptoConfig generateCryptoArtifacts() throws IOException, GeneralSecurityException {
        Path keystoreFile = m_keystoresConfig.getKeystoreFile();
        KeyStore keyStore = Files.exists(keystoreFile)
                ? KeystoreUtility.loadKeystore(keystoreFile, Keystore.EMPTY_PASSWORD)
                : KeystoreUtility.newKeystore();

        String masterKeyId = UUID.randomUUID().toString();
        SecretKey masterKey = SecretKeyGenerator.generateKey(m_masterKeyAlgorithm);
        keyStore.setEntry(masterKeyId, new KeyStore.SecretKeyEntry(masterKey),
                new KeyStore.PasswordProtection(Keystore.EMPTY_PASSWORD));
        KeystoreUtility.saveKeystore(keyStore, keystoreFile, Keystore.EMPTY_PASSWORD);
        s_logger.info("Added master key {} to {}", masterKeyId, keystoreFile);

        String configurationKeyId = UUID.randomUUID().toString();
        SecretKey configurationKey = SecretKeyGenerator.generateKey(m_configurationKeyAlgorithm);
        String wrappedKey = ConfigurationCryptoUtil.wrapConfigurationKey(masterKey, m_masterKeyAlgorithm,
                configurationKeyId, configurationKey);
        return new ICryptoConfig.Values(m_keystoresConfig, masterKeyId, m_masterKeyAlgorithm,
                configurationKeyId, m_configurationKeyAlgorithm, wrappedKey);
    }
}
