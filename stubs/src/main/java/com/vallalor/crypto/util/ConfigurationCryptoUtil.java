// Stand-in for the vallalor crypto library's ConfigurationCryptoUtil (not served by any registry).
// Encrypts configuration values for real with AES-GCM (javax.crypto). The configuration key is
// kept in the configuration wrapped by the master key, which is kept in the key store file.
package com.vallalor.crypto.util;

import com.google.common.base.Preconditions;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.vallalor.crypto.keys.Keystore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Configuration crypto provider over the active configuration key. Encrypted values have the
 * form {@code ENC(<key id>:<Base64 of IV, cipher text and tag>)}.
 */
public final class ConfigurationCryptoUtil implements IConfigurationCryptoProvider {
    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final String SEPARATOR = ":";

    private final String m_keyId;
    private final SecretKey m_key;
    private final EncryptionAlgorithm m_algorithm;

    private ConfigurationCryptoUtil(String keyId, SecretKey key, EncryptionAlgorithm algorithm) {
        m_keyId = keyId;
        m_key = key;
        m_algorithm = algorithm;
    }

    /**
     * Builds a provider from the crypto settings: reads the master key from the key store and
     * unwraps the configuration key with it.
     *
     * @param config the active crypto settings
     * @return the provider
     * @throws CryptoRuntimeException if the key store or a key is missing or does not fit
     */
    public static ConfigurationCryptoUtil getInstance(ICryptoConfig config) {
        Preconditions.checkNotNull(config, "config");
        Path keystoreFile = config.getKeystoresConfig().getKeystoreFile();
        try {
            KeyStore keyStore = KeystoreUtility.loadKeystore(keystoreFile, Keystore.EMPTY_PASSWORD);
            Key masterKey = keyStore.getKey(config.getActiveMasterKeyId(), Keystore.EMPTY_PASSWORD);
            if (!(masterKey instanceof SecretKey)) {
                throw new CryptoRuntimeException("Master key " + config.getActiveMasterKeyId()
                        + " is not in key store " + keystoreFile);
            }
            byte[] configurationKey = config.getActiveMasterKeyAlgorithm().decrypt((SecretKey) masterKey,
                    Base64.getDecoder().decode(config.getActiveConfigurationEncryptionKey()),
                    config.getActiveConfigurationEncryptionKeyId().getBytes(StandardCharsets.UTF_8));
            EncryptionAlgorithm algorithm = config.getActiveConfigurationEncryptionAlgorithm();
            return new ConfigurationCryptoUtil(config.getActiveConfigurationEncryptionKeyId(),
                    new SecretKeySpec(configurationKey, algorithm.getKeyAlgorithm()), algorithm);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoRuntimeException("Cannot read the configuration key with master key "
                    + config.getActiveMasterKeyId() + " from " + keystoreFile, e);
        }
    }

    /**
     * Wraps a configuration key with a master key, in the form {@link #getInstance} reads.
     */
    static String wrapConfigurationKey(SecretKey masterKey, EncryptionAlgorithm masterAlgorithm,
                                       String configurationKeyId, SecretKey configurationKey) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(masterAlgorithm.encrypt(masterKey, configurationKey.getEncoded(),
                configurationKeyId.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public boolean isEncryptedValue(String value) {
        return value != null && value.startsWith(PREFIX) && value.endsWith(SUFFIX)
                && value.indexOf(SEPARATOR) > PREFIX.length();
    }

    @Override
    public Object encryptValueIfNecessary(String key, Object value) {
        if (value == null || isEncryptedValue(value.toString())) {
            return value;
        }
        try {
            byte[] encrypted = m_algorithm.encrypt(m_key, value.toString().getBytes(StandardCharsets.UTF_8),
                    m_keyId.getBytes(StandardCharsets.UTF_8));
            return PREFIX + m_keyId + SEPARATOR + Base64.getEncoder().encodeToString(encrypted) + SUFFIX;
        } catch (GeneralSecurityException e) {
            throw new CryptoRuntimeException("Cannot encrypt the value of " + key, e);
        }
    }

    @Override
    public Object decryptValueIfNecessary(String key, Object value) {
        if (!(value instanceof String) || !isEncryptedValue((String) value)) {
            return value;
        }
        String body = ((String) value).substring(PREFIX.length(), ((String) value).length() - SUFFIX.length());
        int separator = body.indexOf(SEPARATOR);
        String keyId = body.substring(0, separator);
        if (!keyId.equals(m_keyId)) {
            throw new CryptoRuntimeException("Value of " + key + " is encrypted with key " + keyId
                    + ", but the active configuration key is " + m_keyId);
        }
        try {
            byte[] plain = m_algorithm.decrypt(m_key, Base64.getDecoder().decode(body.substring(separator + 1)),
                    m_keyId.getBytes(StandardCharsets.UTF_8));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoRuntimeException("Cannot decrypt the value of " + key, e);
        }
    }
}
