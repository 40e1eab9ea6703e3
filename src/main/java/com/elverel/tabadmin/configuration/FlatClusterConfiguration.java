/*
 * Cluster configuration for flat topology, kept as a map from each unparameterized key to a
 * ParameterizedConfigEntry that groups all raw key variants sharing it. The nested Builder is
 * created from flat raw content by grouping keys, or from toBuilder or copy. It is then changed
 * through add, remove, apply and upgrade calls, and build() copies every entry into a new
 * instance, decrypting values when a crypto provider is set. An instance resolves values against
 * override parameters and diffs itself against another flat instance. It writes raw entries to
 * YAML, encrypting each value, and flattens them back into a view model.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.configuration.overrides.ConfigOverrideParameter;
import com.elverel.tabadmin.configuration.overrides.ConfigOverrideParameterCollection;
import com.elverel.tabadmin.configuration.overrides.ParameterizedConfigEntry;
import com.elverel.tabadmin.exceptions.ClusterConfigurationException;
import com.elverel.tabadmin.util.YamlFile;
import com.elverel.tabadmin.webapp.viewmodels.FlatClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.InnerConfigEntriesType;

import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In flat topology, we are using two-level system for configuration overrides [node > None].
 */
final class FlatClusterConfiguration implements IClusterConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(FlatClusterConfiguration.class);

    /**
     * LinkedHashMap keeps insertion order, so write and convertToViewModel emit keys in the order
     * they were added.
     */
    private final Map<String, ParameterizedConfigEntry<Object>> m_config = new LinkedHashMap<>();

    /**
     * Returns set of shared config keys with null values. In flat topology, these are represented as e.g.
     * extras: {"configs.blobrepository.gcs.auth.service_account_creds_json_file": null} }}.
     * @param viewModel View model.
     * @return Set of shared config keys with null values.
     */
    public static Set<String> getSharedConfigKeysWithNullValue(FlatClusterConfigType viewModel) {
        // A key is collected only when it equals its own unparameterized form and its value is
        // null, so a parameterized key with a null value is skipped.
        Set<String> keys = new HashSet<>();
        viewModel.getConfig().getEntries().forEach((k, v) -> {
            if(k.equals(ParameterizedConfigEntry.getUnparameterizedKey(k)) && v == null) {
                keys.add(k);
            }
        });
        return keys;
    }

    @Override
    public <T> T getSharedValueWithoutOverrides(final String key, final Class<T> clazz) throws ClusterConfigurationException {
        // Resolving with an empty parameter set selects the value that applies with no overrides.
        // A missing key and a key holding only override variants both throw.
        final ParameterizedConfigEntry<Object> configEntry = m_config.get(key);
        if (configEntry == null) {
            throw new ClusterConfigurationException("No config entry exists for key: " + key);
        }

        final Optional<Object> value = configEntry.resolve(Collections.emptySet());
        if (!value.isPresent()) {
            throw new ClusterConfigurationException("No non-overridden entry exists for key: " + key);
        }

        return IClusterConfiguration.castConfigValue(clazz, value.get());
    }

    @Override
    public <T> Optional<T> tryGetSharedValueWithoutOverrides(String key, Class<T> clazz) {
        // Only ClusterConfigurationException is turned into an empty Optional; both cases above
        // become empty.
        try {
            T value = getSharedValueWithoutOverrides(key, clazz);
            return Optional.of(value);
        } catch (ClusterConfigurationException cce) {
            return Optional.empty();
        }
    }

    @Override
    public int getTotalKeysCount() {
        int count = 0;

        // Counts raw entries, not shared keys: one key holding a plain value plus two override
        // variants adds 3.
        for(ParameterizedConfigEntry<Object> pce : m_config.values()) {
            // Gets the total count of keys for a Parameterized Config Entry.
            Map<String, Object> rawEntries = pce.getRawEntries();
            count += rawEntries.size();
        }

        return count;
    }

    @Override
    public Set<String> findDifferences(final IClusterConfiguration updated,
                                       final Set<String> ignoreKeys,
                                       final boolean ignoreOnlyMissing) {
        // Only another flat instance can be compared; any other type raises
        // IllegalArgumentException.
        Preconditions.checkArgument(updated instanceof FlatClusterConfiguration, "The other instance should be of type FlatClusterConfiguration");
        final FlatClusterConfiguration updatedConfig = (FlatClusterConfiguration) updated;

        final Set<String> differences = new HashSet<>();

        for (Map.Entry<String, ParameterizedConfigEntry<Object>> updatedConfigEntry : updatedConfig.m_config.entrySet()) {
            // When ignoreOnlyMissing is true, ignoreKeys is not consulted here, so ignored keys
            // still report as extra or changed. With ignoreKeys={a}, a changed a is reported only
            // when ignoreOnlyMissing is true.
            if(ignoreOnlyMissing || !ignoreKeys.contains(updatedConfigEntry.getKey())) {
                final ParameterizedConfigEntry<Object> thisConfigEntry = m_config.get(updatedConfigEntry.getKey());
                if (thisConfigEntry == null) {
                    LOGGER.debug("Extra config key {} in updated cluster configuration.", updatedConfigEntry.getKey());
                    differences.add(updatedConfigEntry.getKey());
                } else if (!thisConfigEntry.equals(updatedConfigEntry.getValue())) {
                    LOGGER.debug("The config entry corresponding to {} has changed.", updatedConfigEntry.getKey());
                    differences.add(updatedConfigEntry.getKey());
                }
            }
        }

        // Second pass finds keys dropped from the updated configuration. It always honours
        // ignoreKeys, so a removed key a in ignoreKeys is never reported.
        for (Map.Entry<String, ParameterizedConfigEntry<Object>> thisConfigEntry : this.m_config.entrySet()) {
            final ParameterizedConfigEntry<Object> updatedConfigEntry = updatedConfig.m_config.get(thisConfigEntry.getKey());
            if (updatedConfigEntry == null) {
                if(!ignoreKeys.contains(thisConfigEntry.getKey())) {
                    LOGGER.debug("Missing config key {} in updated cluster configuration.", thisConfigEntry.getKey());
                    differences.add(thisConfigEntry.getKey());
                }
            }
        }

        return differences;
    }

    @Override
    public IConfigurationSettings createResolvedConfiguration(final Set<ConfigOverrideParameter> envParams)
    {
        final IConfigurationSettings configurationSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        // Keys whose entry has no value for envParams are omitted rather than stored as null.
        m_config.forEach((k, v) -> {
            final Optional<Object> resolvedValue = v.resolve(envParams);
            resolvedValue.ifPresent(rv -> {
                configurationSettings.put(k, rv);
            });
        });
        return configurationSettings;
    }

    @Override
    public IConfigurationSettings createResolvedConfigurationIgnoringOverrides()
    {
        return createResolvedConfiguration(Collections.emptySet());
    }

    @Override
    public void write(Writer writer, final IConfigurationCryptoProvider cryptoProvider) {
        // Each parameterized raw key becomes its own top-level YAML key. Encryption is keyed by
        // the unparameterized key k, so all variants of one key are handled alike.
        final ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(cryptoProvider);
        Map<String, Object> rawContent = new LinkedHashMap<>();
        m_config.forEach((k, v) -> {
            final Map<String, Object> rawEntries = v.getRawEntries();
            rawEntries.forEach((rk, rv) -> {
                rawContent.put(rk, configurationCryptoHelper.encrypt(k, rv));
            });
        });
        YamlFile.write(writer, rawContent);
    }

    /**
     * Create a new builder, containing copies of all shared entries of this configuration.
     *
     * @return a new builder.
     */
    @Override
    public Builder toBuilder() {
        // Entries are copied with an identity mapper, so no decryption happens. Later builder
        // edits replace map entries rather than touching this instance's map.
        final Builder builder = new Builder();
        m_config.forEach((k, v) -> {
            builder.m_config.put(k, v.getCopy(UnaryOperator.identity()));
        });
        return builder;
    }

    /**
     * Reached only through Builder.build. Each value goes through decryptValueIfNecessary, keyed
     * by its unparameterized key, when a provider is given, and is kept as-is when the provider is
     * null.
     */
    private FlatClusterConfiguration(Map<String, ParameterizedConfigEntry<Object>> config,
                                     final IConfigurationCryptoProvider cryptoProvider) {
        config.forEach((k, v) -> {
            m_config.put(k,
                    v.getCopy(x -> cryptoProvider == null ?
                            x :
                            cryptoProvider.decryptValueIfNecessary(k, x)
                    )
            );
        });
    }

    @Override
    public FlatClusterConfigType convertToViewModel() {
        // Unlike write, values go out exactly as held, without encryption.
        final Map<String, Object> rawContent = new LinkedHashMap<>();
        m_config.forEach((k, v) -> {
            final Map<String, Object> rawEntries = v.getRawEntries();
            rawEntries.forEach((rk, rv) -> {
                rawContent.put(rk, rv);
            });
        });
        InnerConfigEntriesType configEntries = new InnerConfigEntriesType();
        configEntries.setEntries(rawContent);
        FlatClusterConfigType viewModel = new FlatClusterConfigType();
        viewModel.setConfig(configEntries);

        return viewModel;
    }

    /**
     * Mutable builder for a FlatClusterConfiguration.
     */
    static class Builder extends ClusterConfigurationBuilder {
        /**
         * The mutable config map that will be used to build the FlatClusterConfiguration.
         */
        private Map<String, ParameterizedConfigEntry<Object>> m_config;

        /**
         * Creates a copy of this builder for safe mutation while retaining the original as a form of backup.
         * @return a copy of the builder
         */
        @Override
        public Builder copy(){
            // The copy keeps the same crypto provider and copied entries, so edits to the copy
            // leave this builder's map unchanged.
            final Builder builderCopy = new Builder();
            builderCopy.m_cryptoProvider = this.m_cryptoProvider;
            m_config.forEach((k, v) -> {
                builderCopy.m_config.put(k, v.getCopy(UnaryOperator.identity()));
            });
            return builderCopy;
        }

        @Override
        public <T> void addSharedValueWithoutOverrides(String key, T value) {
            // A null value is rejected with NullPointerException before anything changes.
            Preconditions.checkNotNull(value);

            final ParameterizedConfigEntry<Object> pce = m_config.get(key);
            ParameterizedConfigEntry.Builder<Object> pceBuilder;
            // An existing key keeps its override variants. The value is added under an empty
            // parameter collection, the slot that resolve(emptySet) reads.
            if(pce == null) {
                pceBuilder = new ParameterizedConfigEntry.Builder<>(key);
            } else {
                pceBuilder = new ParameterizedConfigEntry.Builder(pce);
            }
            pceBuilder.addEntry(new ConfigOverrideParameterCollection.Builder().build(), value);
            m_config.put(key, pceBuilder.build());
        }

        @Override
        public void removeSharedValueWithoutOverrides(final String key) {
            final ParameterizedConfigEntry<Object> pce = m_config.get(key);
            // A missing key is a no-op. Otherwise only the empty-collection entry is removed, and
            // override variants and the key itself remain.
            if (pce == null) {
                return;
            }

            ParameterizedConfigEntry.Builder<Object> pceBuilder = new ParameterizedConfigEntry.Builder(pce);
            pceBuilder.removeEntry(new ConfigOverrideParameterCollection.Builder().build());
            m_config.put(key, pceBuilder.build());
        }

        @Override
        public void removeAllValues(final String key) {
            // Drops the key together with every override variant.
            m_config.remove(key);
        }

        @Override
        public Builder removeAllValuesForPredicate(Predicate<String> keyPredicate) {
            // The predicate sees unparameterized keys, and keySet removal writes through to the
            // map, removing whole entries.
            m_config.keySet().removeIf(keyPredicate);

            return this;
        }

        @Override
        public Builder upgrade(final IConfigurationUpgrader upgrader)
        {
            // The upgrader mutates this builder in place, and this is returned for chaining.
            upgrader.upgrade(this);
            return this;
        }

        @Override
        public FlatClusterConfiguration build() {
            // The live map is passed in, but the constructor copies each entry, so later builder
            // edits do not reach the built instance.
            return new FlatClusterConfiguration(m_config, m_cryptoProvider);
        }

        @Override
        public Set<String> getSharedKeys()
        {
            // A live view: removing from it removes entries from the builder.
            return m_config.keySet();
        }

        @Override
        protected <T> Optional<T> getSharedValueWithoutOverrides(String key, Class<T> clazz) {
            final ParameterizedConfigEntry<Object> pce = m_config.get(key);
            if(pce == null) {
                return Optional.empty();
            }

            // Mirrors the instance lookup but returns empty instead of throwing for a missing key
            // or a key without a plain value.
            final Optional<Object> existingValue = pce.resolve(Collections.emptySet());
            return existingValue.map(o -> IClusterConfiguration.castConfigValue(clazz, o));
        }

        @Override
        public void apply(String key, UnaryOperator<Object> operator) {
            // Every raw variant's value is replaced by the operator's result, and the entry is
            // then re-parsed from the updated raw map. An entry with no raw entries is returned
            // unchanged.
            m_config.compute(key, (k, pce) -> {
                final Map<String, Object> rawEntries = pce.getRawEntries();
                if (rawEntries == null || rawEntries.size() == 0) {
                    return pce;
                } else {
                    for(String parameterizedKey : rawEntries.keySet()) {
                        rawEntries.put(parameterizedKey, operator.apply(rawEntries.get(parameterizedKey)));
                    }
                    return ParameterizedConfigEntry.parse(rawEntries.entrySet());
                }
            });
        }

        Builder(final Map<String, Object> content) {
            // Raw keys are grouped by unparameterized key, so two raw keys sharing one become a
            // single entry with two raw entries. LinkedListMultimap keeps first-seen order of keys
            // and of entries within each key.
            final ListMultimap<String, Map.Entry<String, Object>> multimap = LinkedListMultimap.create(content.size());

            for (Map.Entry<String, Object> configEntry : content.entrySet()) {
                String unparameterizedKey = ParameterizedConfigEntry.getUnparameterizedKey(configEntry.getKey());

                if (configEntry != null) {
                    multimap.put(unparameterizedKey, configEntry);
                }
            }

            // multimap.size() counts raw entries, not distinct keys, and serves only as an initial
            // capacity.
            this.m_config = new LinkedHashMap<>(multimap.size());
            multimap.asMap().forEach((key, configEntries) -> {
                final ParameterizedConfigEntry<Object> pce = ParameterizedConfigEntry.parse(configEntries);
                m_config.put(key, pce);
            });
        }

        /**
         * Starts empty, for toBuilder and copy to fill.
         */
        private Builder() {
            m_config = new LinkedHashMap<>();
        }
    }
}
