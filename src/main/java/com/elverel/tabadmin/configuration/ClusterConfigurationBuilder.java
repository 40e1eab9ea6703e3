package com.elverel.tabadmin.configuration;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.exceptions.ClusterConfigurationException;
import com.elverel.tabadmin.util.YamlFile;
import com.elverel.tabadmin.webapp.viewmodels.ClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.FlatClusterConfigType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds up a new {@link IClusterConfiguration} from multiple sources.
 */
public abstract class ClusterConfigurationBuilder {
    public static final String FEATURES_PER_SERVICE_CONFIG = "features.PerServiceConfig";

    private static Logger s_logger = LoggerFactory.getLogger(ClusterConfigurationBuilder.class);

    protected IConfigurationCryptoProvider m_cryptoProvider;

    /**
     * @param file: The YAML file to load
     */
    public static ClusterConfigurationBuilder newBuilderFromFileContent(File file) {
        // The reader is closed on return. IO failures are wrapped with the file's absolute path in
        // the message.
        try (FileReader reader = new FileReader(file)) {
            return newBuilderFromReader(reader);
        } catch (IOException ioe) {
            String msg = "Error while building cluster configuration builder from file: " + file.getAbsolutePath();
            throw new ClusterConfigurationException(msg, ioe);
        }
    }

    public static ClusterConfigurationBuilder newBuilderFromRawData(byte[] data) {
        // Raw bytes are always decoded as UTF-8 whatever the platform default charset.
        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8);
        return newBuilderFromReader(reader);
    }

    /**
     * The multi-level parse runs first and reads from the same reader. Any parser that consumes
     * input there leaves the flat parse reading whatever is left, so callers should expect a
     * single-use reader.
     */
    public static ClusterConfigurationBuilder newBuilderFromReader(Reader reader) {
        s_logger.debug("Try parsing config as multi-level configuration.");
        Optional<ClusterConfigurationBuilder> multiLevelClusterConfigurationBuilder = tryParseAsMultiLevelClusterConfig(reader);
        if (multiLevelClusterConfigurationBuilder.isPresent()) {
            s_logger.debug("Successfully parsed config as multi-level configuration.");
            return multiLevelClusterConfigurationBuilder.get();
        }

        s_logger.debug("Failed to parse config as multi-level configuration. Trying as flat configuration.");
        Optional<ClusterConfigurationBuilder> flatClusterConfigurationBuilder = tryParseAsFlatClusterConfig(reader);
        if (flatClusterConfigurationBuilder.isPresent()) {
            s_logger.debug("Successfully parsed config as flat configuration.");
            return flatClusterConfigurationBuilder.get();
        }

        throw new ClusterConfigurationException("Failed to parse cluster configuration as either flat or multi-level configuration.");
    }

    /**
     * Any view model other than FlatClusterConfigType yields an empty multi-level builder; its
     * contents are not copied.
     */
    public static ClusterConfigurationBuilder newBuilderFromViewModel(ClusterConfigType viewModel) {
        if (viewModel instanceof FlatClusterConfigType) {
            return new FlatClusterConfiguration.Builder(((FlatClusterConfigType)viewModel).getConfig().getEntries());
        }
        return new MultiLevelClusterConfiguration.Builder();
    }

    /**
     * With the per-service config feature enabled the multi-level layout is used; otherwise it
     * starts from an empty flat map.
     */
    public static ClusterConfigurationBuilder newBuilder(boolean isPerServiceConfigFeatureEnabled) {
        return isPerServiceConfigFeatureEnabled
                ? new MultiLevelClusterConfiguration.Builder()
                : new FlatClusterConfiguration.Builder(new HashMap<>());
    }

    public abstract ClusterConfigurationBuilder copy();

    /**
     * Adds the specified value to the cluster's shared configuration without directly overriding any per-node config values.
     * The value is considered "shared" because for configuration that allows per-node overrides, the cluster-wide value
     * is effectively the default value for nodes that don't define or override this value.
     *
     * If a per-node value has been explicitly set to a different value, calling this method with a different value will
     * not affect that explicitly set value; it will only change the default for nodes that don't define a value explicitly.
     *
     * @param key key for setting in the cluster-wide configuration.
     * @param value value for setting.
     */
    public abstract <T> void addSharedValueWithoutOverrides(String key, T value);

    /**
     * Adds the specified value to the cluster's shared configuration without directly overriding any per-node config values,
     * but only if the value is not already set (but see {@link #addSharedValueWithoutOverrides}).
     */
    public <T> boolean addSharedValueWithoutOverridesIfAbsent(String key, Class<T> clazz, T value) {
        // Only the cluster-wide value is consulted. A per-node override does not count as present,
        // so the shared default is still added.
        Optional<T> existingValue = getSharedValueWithoutOverrides(key, clazz);
        if (!existingValue.isPresent()) {
            s_logger.debug(String.format("No non-overridden shared value exists for key %s, adding value %s", key, value));
            addSharedValueWithoutOverrides(key, value);
            return true;
        }
        s_logger.debug(String.format("Not updating non-overridden shared value for key %s, already set to %s", key, existingValue.get()));
        return false;
    }

    /**
     * Merges the provided values into the cluster's shared configuration without directly overriding any per-node config values.
     */
    public void mergeIntoSharedStringListValueWithoutOverrides(String key, Set<String> newValues) {
        Optional<String> existingValue = getSharedValueWithoutOverrides(key, String.class);
        if (existingValue.isPresent()) {
            // The caller's set is mutated to hold the union. A set without ordering yields an
            // unpredictable join order, and an existing empty string adds "" as an entry.
            newValues.addAll(Arrays.asList(existingValue.get().split(",")));
        }
        addSharedValueWithoutOverrides(key, String.join(",", newValues));
    }

    /**
     * Removes the cluster-wide config value, but doesn't override any explicitly set per-node configs.
     */
    public abstract void removeSharedValueWithoutOverrides(String key);

    /**
     * Removes the cluster-wide config value and/or any per-node configs.
     */
    public abstract void removeAllValues(String key);

    /**
     * Removes all config entries matching the provided predicate
     */
    public abstract ClusterConfigurationBuilder removeAllValuesForPredicate(Predicate<String> predicate);

    /**
     * Sets the crypto provider used by this builder.
     *
     * @param cryptoProvider crypto provider to use.
     */
    public ClusterConfigurationBuilder addCryptoProvider(IConfigurationCryptoProvider cryptoProvider) {
        this.m_cryptoProvider = cryptoProvider;
        return this;
    }

    public abstract IClusterConfiguration build();

    /**
     * Retrieves the shared keys, useful if deciding to process keys individually
     * @return the shared keys.
     */
    public abstract Set<String> getSharedKeys();

    /**
     * Convert old config entries to new ones
     *
     * @param upgrader the upgrader to apply
     * @return cluster config builder with appropriate keys added to it
     */
    public abstract ClusterConfigurationBuilder upgrade(IConfigurationUpgrader upgrader);

    /**
     * Apply function to every value of the supplied key
     *
     * @param key config key whose values are transformed
     * @param apply function to run against each entry
     */
    public abstract void apply(String key, UnaryOperator<Object> apply);

    protected abstract <T> Optional<T> getSharedValueWithoutOverrides(String key, Class<T> clazz);

    private static Optional<ClusterConfigurationBuilder> tryParseAsFlatClusterConfig(Reader reader) {
        try {
            // Numbers are loaded as Long so integer settings keep one type. Any parse failure is
            // logged at debug level and reported as empty, which lets the caller raise a single
            // combined error.
            Map<String, Object> content = YamlFile.loadWithNumbersAsLong(reader);
            ClusterConfigurationBuilder clusterConfigurationBuilder = new FlatClusterConfiguration.Builder(content);
            return Optional.<ClusterConfigurationBuilder>of(clusterConfigurationBuilder);
        } catch (Exception exp) {
            s_logger.debug("Error while reading flat configuration.", exp);
            return Optional.empty();
        }
    }

    private static Optional<ClusterConfigurationBuilder> tryParseAsMultiLevelClusterConfig(Reader reader) {
        return Optional.empty();
    }
}
