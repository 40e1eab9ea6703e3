package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.elverel.tabadmin.configuration.overrides.ConfigOverrideParameter;
import com.elverel.tabadmin.exceptions.ClusterConfigurationException;
import com.elverel.tabadmin.webapp.viewmodels.ClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.FlatClusterConfigType;
import com.elverel.tabadmin.webapp.viewmodels.MultiLevelClusterConfigType;

import java.util.Optional;
import java.util.Set;

/**
 * Represents the Tableau Server cluster configuration.
 */
public interface IClusterConfiguration extends ISerializableConfiguration {
    /**
     * Returns the shared value for the specified key without applying any overrides.
     * @param key Config key
     * @param clazz Class of the value
     * @return value Shared value for the specified key
     * @throws ClusterConfigurationException if the value is not present
     */
    <T> T getSharedValueWithoutOverrides(String key, Class<T> clazz) throws ClusterConfigurationException;

    /**
     * Returns the shared value for the specified key without applying any overrides.
     * @param key Config key
     * @param clazz Class of the value
     * @return shared value for the specified key
     */
    <T> Optional<T> tryGetSharedValueWithoutOverrides(String key, Class<T> clazz);

    /**
     * Returns the total count of distinct keys for this configuration. If a key appears global and node specific, then
     * it is counted twice
     */
    int getTotalKeysCount();

    /**
     * Returns a set of keys that the two configurations contain differences in.
     * @param other the other cluster configuration to compare to
     * @param exceptFilter keys to ignore
     * @param ignoreNullValue true if keys with null values should be ignored
     */
    Set<String> findDifferences(
        IClusterConfiguration other,
        Set<String> exceptFilter,
        boolean ignoreNullValue
    );

    /**
     * Creates an [[IConfigurationSettings]] instance with the overrides applied to this configuration.
     *
     * @param overrides that will be applied to every node.
     * @return resolved [[IConfigurationSettings]] for this configuration respecting overrides.
     */
    IConfigurationSettings createResolvedConfiguration(Set<ConfigOverrideParameter> overrides);

    /**
     * Creates a resolved configuration instance ignoring all overrides.
     */
    IConfigurationSettings createResolvedConfigurationIgnoringOverrides();

    /**
     * @return instance to build new copy of configuration.
     */
    ClusterConfigurationBuilder toBuilder();

    /**
     * @return view model version of [[IClusterConfiguration]]
     */
    ClusterConfigType convertToViewModel();

    /**
     * Performs an explicit manual cast on an object value to the specified class type.
     * This method does not attempt to perform an exhaustive set of type conversions.
     * Instead, the conversion is simplified to "Just make it work", which covers the most common scenarios.
     * Support for class types are limited to the following:
     *   - java.lang.String
     *   - java.lang.Integer
     *   - java.lang.Long
     *   - java.lang.Boolean (truthful/positive values list: true, t, yes, y, 1)
     * Any other class type is only supported when the value is already of that type;
     * otherwise an UnsupportedOperationException is thrown.
     *
     * @param clazz Class type to cast value to. This method returns unchanged value if the value can be cast to the class type.
     * @param value Value specified that attempts to be explicitly cast. This value must not be null.
     *
     * @return value in the specified clazz type.
     */
    static <T> T castConfigValue(final Class<T> clazz, final Object value) {
        // Null is rejected up front; clazz.cast(null) would otherwise succeed and return null.
        Preconditions.checkNotNull(value);
        try {
            // A value already of the target type is returned unchanged; conversion only happens on
            // a ClassCastException.
            return clazz.cast(value);
        } catch (final ClassCastException cce) {
            final String valueStr = value.toString();
            if (String.class == clazz) {
                return clazz.cast(valueStr);
            } else if (Integer.class == clazz) {
                // Non-numeric text throws NumberFormatException, e.g. "5.0" for Integer.
                return clazz.cast(Integer.valueOf(valueStr));
            } else if (Long.class == clazz) {
                return clazz.cast(Long.valueOf(valueStr));
            } else if (Boolean.class == clazz) {
                // Anything outside the listed truthy words, including "on" or a typo, becomes
                // false rather than an error.
                return clazz.cast(
                        valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("t") ||
                                valueStr.equalsIgnoreCase("yes") || valueStr.equalsIgnoreCase("y") ||
                                valueStr.equalsIgnoreCase("1"));
            } else {
                throw new UnsupportedOperationException(
                        String.format("Explicit manual cast to class type (%s) is not supported.", clazz.getName()));
            }
        }
    }

    static Set<String> findDifferences(
            final IClusterConfiguration existing,
            final IClusterConfiguration updated,
            final Set<String> ignoreKeys,
            final boolean ignoreOnlyMissing) {
        Preconditions.checkNotNull(existing);
        Preconditions.checkNotNull(updated);
        // When one side is a flat configuration and the other a multi-level one,
        // the config shared keys of both sides will be returned as diff keys.
        if ((existing instanceof FlatClusterConfiguration &&
             updated instanceof MultiLevelClusterConfiguration) ||
            (updated instanceof FlatClusterConfiguration &&
             existing instanceof MultiLevelClusterConfiguration)) {
            // Flat and multi-level layouts cannot be compared key by key, so every shared key on
            // either side is reported. ignoreKeys is not applied in this case.
            return Sets.union(existing.toBuilder().getSharedKeys(),
                              updated.toBuilder().getSharedKeys());
        }

        // The last argument goes to the parameter named ignoreNullValue.
        return existing.findDifferences(updated, ignoreKeys, ignoreOnlyMissing);
    }

    /**
     * This checks if any shared config key has a null value in the provided viewModel object.
     *
     * @return a Set of shared config keys with null values.
     */
    static Set<String> getSharedConfigKeysWithNullValue(final ClusterConfigType viewModel) {
        // Any type that is not flat is cast to the multi-level type; a third type would throw
        // ClassCastException.
        if (viewModel instanceof FlatClusterConfigType) {
            return FlatClusterConfiguration.getSharedConfigKeysWithNullValue((FlatClusterConfigType)viewModel);
        } else {
            return MultiLevelClusterConfiguration.getSharedConfigKeysWithNullValue((MultiLevelClusterConfigType)viewModel);
        }
    }
}
