// Stand-in for the vallalor key management library's KeyManagementStoreManager (not served by any
// registry). The local key store is real: random AES master keys (javax.crypto) kept in the
// "kms.persistent_store" setting as "local:<id>=<Base64 key>,..." with the last one active.
// The AWS and Azure modes need remote key services, which this stand-in does not reach: switching
// to them is refused.
package com.vallalor.keymanagement.service.manager;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.SecretKeyGenerator;
import com.vallalor.keymanagement.service.manager.status.KeyManagementDataType;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Computes the configuration changes that create, rotate, merge and switch the key management
 * store, and reports on it.
 */
public final class KeyManagementStoreManager {
    private static final String STORE_KEY = "kms.persistent_store";
    private static final String LOCAL_MODE = "local";
    private static final Set<String> LICENSED_MODES = ImmutableSet.of("aws", "azure");
    private static final String MODE_SEPARATOR = ":";
    private static final String ENTRY_SEPARATOR = ",";
    private static final String ID_SEPARATOR = "=";

    private KeyManagementStoreManager() {
    }

    /**
     * @param config reads the current configuration
     * @return the setting holding a new local store with one master key
     */
    public static Map<String, String> generateConfigChangesToInitializeKms(Function<String, String> config)
            throws NoSuchAlgorithmException {
        Map<String, String> keys = new LinkedHashMap<>();
        addNewKey(keys);
        return Collections.singletonMap(STORE_KEY, format(LOCAL_MODE, keys));
    }

    /**
     * @param config reads the current configuration
     * @return the setting holding the store with a new active master key added
     * @throws IllegalStateException if there is no store
     */
    public static Map<String, String> generateConfigChangesToRotateKms(Function<String, String> config)
            throws NoSuchAlgorithmException {
        String store = requireStore(config);
        Map<String, String> keys = parseKeys(store);
        addNewKey(keys);
        return Collections.singletonMap(STORE_KEY, format(parseMode(store), keys));
    }

    /**
     * @param existingConfig reads the current configuration
     * @param backupConfig reads the configuration from a backup
     * @return the setting holding the current store with the backup's master keys added (before
     *         the current ones, so the active key stays active); the backup's store if there is no
     *         current one
     */
    public static Map<String, String> generateConfigChangesForJoinedKms(Function<String, String> existingConfig,
                                                                      Function<String, String> backupConfig) {
        String backupStore = backupConfig.apply(STORE_KEY);
        String existingStore = existingConfig.apply(STORE_KEY);
        if (Strings.isNullOrEmpty(backupStore)) {
            return Collections.emptyMap();
        }
        if (Strings.isNullOrEmpty(existingStore)) {
            return Collections.singletonMap(STORE_KEY, backupStore);
        }
        Map<String, String> keys = new LinkedHashMap<>(parseKeys(backupStore));
        Map<String, String> existingKeys = parseKeys(existingStore);
        existingKeys.keySet().forEach(keys::remove);
        keys.putAll(existingKeys);
        return Collections.singletonMap(STORE_KEY, format(parseMode(existingStore), keys));
    }

    /**
     * @param config reads the current configuration
     * @param param the requested mode
     * @return the setting holding the store in the requested mode
     * @throws IllegalArgumentException if the switch is not possible
     */
    public static Map<String, String> generateConfigChangesToMigrateKms(Function<String, String> config,
                                                                      SwitchKmsModeParam param) {
        assertIsValidModeSwitch(config, param);
        String store = requireStore(config);
        return Collections.singletonMap(STORE_KEY, format(param.getMode(), parseKeys(store)));
    }

    /**
     * Only the local mode is available: the AWS and Azure modes need remote key services.
     *
     * @param config reads the current configuration
     * @param param the requested mode
     * @throws IllegalArgumentException if the switch is not possible
     */
    public static void assertIsValidModeSwitch(Function<String, String> config, SwitchKmsModeParam param) {
        String mode = param.getMode();
        if (Strings.isNullOrEmpty(mode)) {
            throw new IllegalArgumentException("No key management mode given");
        }
        if ("aws".equalsIgnoreCase(mode) && !param.getAwsCmkArn().isPresent()) {
            throw new IllegalArgumentException("The aws mode needs a customer master key ARN");
        }
        if ("azure".equalsIgnoreCase(mode) && !param.getAzureKeyVault().isPresent()) {
            throw new IllegalArgumentException("The azure mode needs a key vault");
        }
        if (!LOCAL_MODE.equalsIgnoreCase(mode)) {
            throw new IllegalArgumentException("The key management mode " + mode + " is not available: its remote key service cannot be reached");
        }
    }

    /**
     * @param config reads the current configuration
     * @param param the requested mode
     * @return whether the requested mode needs a licence
     */
    public static boolean isSubjectToLicensing(Function<String, String> config, SwitchKmsModeParam param) {
        return param.getMode() != null && LICENSED_MODES.contains(param.getMode().toLowerCase());
    }

    /**
     * @param config reads the current configuration
     * @return whether the current store is in a mode that needs a licence
     */
    public static boolean isUsingALicensedMode(Function<String, String> config) {
        String store = config.apply(STORE_KEY);
        return !Strings.isNullOrEmpty(store) && LICENSED_MODES.contains(parseMode(store));
    }

    /**
     * @param config reads the current configuration
     * @return the store's mode and all its master key ids
     */
    public static KeyManagementDataType parseKeyManagementData(Function<String, String> config) {
        return describe(config, false);
    }

    /**
     * @param config reads the current configuration
     * @return the store's mode and its active master key id
     */
    public static KeyManagementDataType parseAndSummarizeKeyManagementData(Function<String, String> config) {
        return describe(config, true);
    }

    private static KeyManagementDataType describe(Function<String, String> config, boolean summary) {
        KeyManagementDataType data = new KeyManagementDataType();
        String store = config.apply(STORE_KEY);
        if (Strings.isNullOrEmpty(store)) {
            return data;
        }
        data.setMode(parseMode(store));
        List<String> ids = parseKeys(store).keySet().stream().collect(Collectors.toList());
        data.setMasterKeyIds(summary && !ids.isEmpty() ? ids.subList(ids.size() - 1, ids.size()) : ids);
        return data;
    }

    private static String requireStore(Function<String, String> config) {
        String store = config.apply(STORE_KEY);
        if (Strings.isNullOrEmpty(store)) {
            throw new IllegalStateException("The key management store is not initialized");
        }
        return store;
    }

    private static void addNewKey(Map<String, String> keys) throws NoSuchAlgorithmException {
        keys.put(UUID.randomUUID().toString(), Base64.getEncoder().encodeToString(
                SecretKeyGenerator.generateKey(EncryptionAlgorithm.AES_GCM_256).getEncoded()));
    }

    private static String parseMode(String store) {
        int separator = store.indexOf(MODE_SEPARATOR);
        if (separator < 0) {
            throw new IllegalArgumentException("Malformed key management store");
        }
        return store.substring(0, separator);
    }

    private static Map<String, String> parseKeys(String store) {
        Map<String, String> keys = new LinkedHashMap<>();
        String entries = store.substring(parseMode(store).length() + 1);
        for (String entry : entries.split(ENTRY_SEPARATOR)) {
            int separator = entry.indexOf(ID_SEPARATOR);
            if (separator <= 0) {
                throw new IllegalArgumentException("Malformed key management store entry");
            }
            keys.put(entry.substring(0, separator), entry.substring(separator + 1));
        }
        return keys;
    }

    private static String format(String mode, Map<String, String> keys) {
        return mode.toLowerCase() + MODE_SEPARATOR + keys.entrySet().stream()
                .map(e -> e.getKey() + ID_SEPARATOR + e.getValue())
                .collect(Collectors.joining(ENTRY_SEPARATOR));
    }
}
