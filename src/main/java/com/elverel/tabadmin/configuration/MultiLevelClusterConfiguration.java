/*
 * Holds a cluster configuration split into named sections, each an override-parameterized map from
 * key to override-parameterized value, and reads base values from the section named shared.
 * build() passes the Builder's insertion-ordered section map to the private constructor, which
 * deep-copies it through pceMapCopier and decrypts each value with the builder's crypto provider
 * when one is set. The shared-value read resolves two levels, section then entry, each with an
 * empty override-parameter set, so only non-overridden values are seen. Absence at any level is
 * reported as ClusterConfigurationException, which the try variant turns into an empty Optional.
 */
package com.elverel.tabadmin.configuration;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.configuration.overrides.ConfigOverrideParameter;
import com.elverel.tabadmin.configuration.overrides.ParameterizedConfigEntry;
import com.elverel.tabadmin.exceptions.ClusterConfigurationException;
import com.elverel.tabadmin.webapp.viewmodels.MultiLevelClusterConfigType;

import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * UNFINISHED
 *
 * WARNING: Most operations of this class are not implemented and throw {@link UnsupportedOperationException}.
 *
 * Manages multiple configurations under one cluster configuration. The configuration is kept in sections,
 * where the "shared" section holds the values that are shared among all resolved configurations.
 */
final class MultiLevelClusterConfiguration implements IClusterConfiguration
{
    /**
     * Only section consulted by the shared-value lookups below.
     */
    private static final String SHARED_SECTION_KEY = "shared";

    /**
     * Section name mapped to parameterized section; only the constructor writes to it, so its
     * content is fixed once built.
     */
    private final Map<String,
            ParameterizedConfigEntry<Map<String, ParameterizedConfigEntry<Object>>>> m_config = new HashMap<>();

    public static Set<String> getSharedConfigKeysWithNullValue(MultiLevelClusterConfigType viewModel)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Resolution runs in three steps, each failing with its own message: resolve the shared
     * section with no override parameters, look up the key's entry inside it, then resolve that
     * entry with no parameters. A key that is present but whose entry yields nothing without
     * parameters is reported by the third check instead of being returned.
     */
    @Override
    public <T> T getSharedValueWithoutOverrides(String key, Class<T> clazz) throws ClusterConfigurationException
    {
        // check to see if we have a "shared" portion
        //
        Optional<Map<String, ParameterizedConfigEntry<Object>>> sharedSection =
                m_config.get(SHARED_SECTION_KEY).resolve(Collections.emptySet());
        if (!sharedSection.isPresent())
        {
            throw new ClusterConfigurationException("No non-overridden shared section present in config.");
        }

        // check to see if we have an entry for this particular key
        //
        ParameterizedConfigEntry<Object> configEntry = sharedSection.get().get(key);
        if (configEntry == null)
        {
            throw new ClusterConfigurationException("No config entry exists (in shared section) for key: " + key);
        }

        // the key exists, but is it an override that we should ignore since the caller has specified they only wish
        // to see non-overridden values?
        //
        Optional<Object> value = configEntry.resolve(Collections.emptySet());
        if (!value.isPresent())
        {
            throw new ClusterConfigurationException("No non-overridden entry exists for key: " + key);
        }

        return IClusterConfiguration.castConfigValue(clazz, value.get());
    }

    /**
     * Only ClusterConfigurationException is mapped to Optional.empty(), so a missing section, a
     * missing key and a missing non-overridden value all look the same to the caller; any other
     * exception propagates.
     */
    @Override
    public <T> Optional<T> tryGetSharedValueWithoutOverrides(String key, Class<T> clazz)
    {
        try
        {
            T value = getSharedValueWithoutOverrides(key, clazz);
            return Optional.of(value);
        }
        catch (ClusterConfigurationException cce)
        {
            return Optional.empty();
        }
    }

    @Override
    public int getTotalKeysCount()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<String> findDifferences(
            final IClusterConfiguration updated,
            final Set<String> ignoreKeys,
            final boolean ignoreOnlyMissing)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IConfigurationSettings createResolvedConfiguration(Set<ConfigOverrideParameter> envParams)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public IConfigurationSettings createResolvedConfigurationIgnoringOverrides()
    {
        return createResolvedConfiguration(Collections.emptySet());
    }

    @Override
    public void write(Writer writer, IConfigurationCryptoProvider cryptoProvider)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Builder toBuilder()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public MultiLevelClusterConfigType convertToViewModel()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Each section entry is copied with getCopy, whose mapper rebuilds the inner map through
     * pceMapCopier and passes the crypto provider down for per-key decryption. Because m_config is
     * a HashMap, the insertion order of the builder's LinkedHashMap is not kept here.
     */
    private MultiLevelClusterConfiguration(
            Map<String, ParameterizedConfigEntry<Map<String, ParameterizedConfigEntry<Object>>>> config,
            IConfigurationCryptoProvider cryptoProvider)
    {
        // make a deep copy
        config.forEach((k, v) -> m_config.put(k, v.getCopy(x -> pceMapCopier(x, cryptoProvider))));
    }

    /**
     * Builds a fresh HashMap holding a getCopy of every entry. The value mapper receives the
     * entry's own key so decryptValueIfNecessary can decide per key. With a null provider each
     * value passes through unchanged, which Builder.copy relies on.
     */
    private static Map<String, ParameterizedConfigEntry<Object>> pceMapCopier(
            Map<String, ParameterizedConfigEntry<Object>> pceMap,
            IConfigurationCryptoProvider cryptoProvider)
    {
        // mutable or immutable is irrelevant here, create a new object instance
        Map<String, ParameterizedConfigEntry<Object>> pceMapCopy = new HashMap<>();
        pceMap.forEach((k, v) -> pceMapCopy.put(k,
                v.getCopy(x -> cryptoProvider == null ? x : cryptoProvider.decryptValueIfNecessary(k, x))));
        return pceMapCopy;
    }

    static class Builder extends ClusterConfigurationBuilder
    {
        /**
         * Insertion-ordered section map being assembled; build() copies it, so the builder keeps
         * its own map after building.
         */
        private final Map<String, ParameterizedConfigEntry<Map<String, ParameterizedConfigEntry<Object>>>> m_config =
                new LinkedHashMap<>();

        /**
         * Inner maps are copied with a null provider so values are neither decrypted nor altered,
         * and the copy shares the same crypto provider reference, so building the copy decrypts
         * exactly as building the original would.
         */
        @Override
        public Builder copy()
        {
            Builder builderCopy = new Builder();
            builderCopy.m_cryptoProvider = m_cryptoProvider;
            m_config.forEach((k, v) -> builderCopy.m_config.put(k,
                    v.getCopy(x -> MultiLevelClusterConfiguration.pceMapCopier(x, null))));
            return builderCopy;
        }

        @Override
        public <T> void addSharedValueWithoutOverrides(String key, T value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeSharedValueWithoutOverrides(String key)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeAllValues(String key)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder removeAllValuesForPredicate(Predicate<String> keyPredicate)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public Builder upgrade(IConfigurationUpgrader upgrader)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Each call creates a new configuration from the current sections, and decryption with
         * m_cryptoProvider happens during that copy.
         */
        @Override
        public MultiLevelClusterConfiguration build()
        {
            return new MultiLevelClusterConfiguration(m_config, m_cryptoProvider);
        }

        @Override
        public Set<String> getSharedKeys()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected <T> Optional<T> getSharedValueWithoutOverrides(String key, Class<T> clazz)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void apply(String key, UnaryOperator<Object> operator)
        {
            throw new UnsupportedOperationException();
        }

        Builder()
        {
            throw new UnsupportedOperationException();
        }
    }
}
