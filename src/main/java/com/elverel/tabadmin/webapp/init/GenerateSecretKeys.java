/*
 * Generates a random secret key with the library's AES_GCM_256 algorithm for each configured
 * secret-key name that has no shared value yet, then merges the Base64 text of each key into
 * pending configuration. run first computes the missing names in two configurations: version "0",
 * which it holds as the pending set, and the requested version. It stops with
 * IllegalStateException if the two sets differ. Checked exceptions from the configuration service
 * and the key generator are wrapped in RuntimeException, while unchecked ones are rethrown
 * unchanged.
 */
package com.elverel.tabadmin.webapp.init;

import com.google.common.base.Throwables;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.SecretKeyGenerator;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GenerateSecretKeys {
    private static Logger s_logger = LoggerFactory.getLogger(GenerateSecretKeys.class);
    private final ConfigurationService m_configurationService;

    @Autowired
    public GenerateSecretKeys(ConfigurationService configurationService) {
        m_configurationService = configurationService;
    }

    public void run() throws Exception {
        // Initialized to null only so they are definitely assigned after the try. The catch always
        // throws, so both are non-null by the comparison below.
        Set<String> pendingKeysToWrite = null;
        Set<String> requestedKeysToWrite = null;
        try {
            pendingKeysToWrite = filterForKeysToWrite("0");
            requestedKeysToWrite = filterForKeysToWrite(m_configurationService.getRequestedVersion());
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            // filterForKeysToWrite declares checked exceptions; wrap them.
            throw new RuntimeException(e);
        }

        //Pending and requested configs must need the same set of generated keys.
        if (!pendingKeysToWrite.equals(requestedKeysToWrite)) {
            throw new IllegalStateException("Pending and Requested configs have different sets of keys requiring key generation.");
        }

        Set<String> keysToWrite = pendingKeysToWrite;
        // The names come from a Set, so toMap never meets a duplicate key, and each name gets its
        // own independently generated key. An empty set yields an empty map, which
        // updatePendingConfig logs and skips without merging.
        Map<String, Object> keysGenerated = keysToWrite.stream().collect(Collectors.toMap(
            Function.identity(),
            key -> {
                try {
                    return Base64.getEncoder().encodeToString(SecretKeyGenerator.generateKey(EncryptionAlgorithm.AES_GCM_256).getEncoded());
                } catch (Exception e) {
                    Throwables.throwIfUnchecked(e);
                    // SecretKeyGenerator.generateKey declares checked exceptions; wrap them.
                    throw new RuntimeException(e);
                }
            })
        );

        updatePendingConfig(keysGenerated);
    }

    private void updatePendingConfig(Map<String, Object> keysGenerated) {
        try {
            if (keysGenerated.size() == 0) {
                s_logger.info("All generated keys are present in current configuration.");
                return;
            }
            m_configurationService.mergePendingConfiguration(keysGenerated);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            // mergePendingConfiguration declares checked exceptions; wrap them.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the names from getSecretKeys whose shared value, read without overrides, is absent
     * in the given version. For example, names {a, b} where only a has a value give {b}. If the
     * configuration for that version is missing, it throws IllegalStateException rather than
     * returning a set.
     */
    private Set<String> filterForKeysToWrite(String version) throws Exception {
        Optional<IClusterConfiguration> config = m_configurationService.getUserConfiguration(version);
        if (!config.isPresent()) {
            throw new IllegalStateException(String.format("Encountered an error getting user configuration %s", version));
        }
        List<String> keysRequiringGenerator = m_configurationService.getSecretKeys();
        return keysRequiringGenerator.stream().filter(key -> !config.get().tryGetSharedValueWithoutOverrides(key, Object.class).isPresent()).collect(Collectors.toSet());
    }
}
