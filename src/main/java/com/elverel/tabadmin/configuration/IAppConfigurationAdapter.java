package com.elverel.tabadmin.configuration;

import com.vallalor.core.config.IAppConfig;
import com.vallalor.core.config.PropertyExtractor;
import com.vallalor.core.config.converter.ConverterMap;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * This is adapter to convert [[IConfigurationSettings]] to [[IAppConfig]].
 */
public class IAppConfigurationAdapter implements IAppConfig {
    private IConfigurationSettings m_typedConfig;

    /**
     * One shared converter registry for all instances, used for conversion by the generic getters.
     */
    private static final ConverterMap TYPE_CONVERTER = new ConverterMap();

    /**
     * Adapts the given configuration.
     * @param config configuration to adapt
     */
    public IAppConfigurationAdapter(@NotNull IConfiguration config) {
        // The adapter wraps an unmodifiable copy of the map, so writes through the typed view fail
        // and later changes to the source are not seen.
        m_typedConfig = ConfigurationSettingsImpl.newConfigurationSettingsAlias(Collections.unmodifiableMap(config.toMap()));
    }

    public IAppConfigurationAdapter(IConfigurationSettings config) {
        m_typedConfig = config;
    }

    public Boolean getBool(String key) {
        return m_typedConfig.getBoolean(key);
    }

    public String getString(String key) {
        return m_typedConfig.getString(key);
    }

    public Integer getInt(String key) {
        return m_typedConfig.getInteger(key);
    }

    public Long getLong(String key) {
        return m_typedConfig.getLong(key);
    }

    public Double getDouble(String key) {
        return m_typedConfig.getDouble(key);
    }

    public Float getFloat(String key) {
        Double value = m_typedConfig.getDouble(key);
        // Narrowing loses precision; a missing key returns null instead of throwing.
        return value != null ? value.floatValue() : null;
    }

    public Properties getAllProperties() {
        Properties props = new Properties();
        // Properties extends Hashtable, which rejects null values, so null settings are left out.
        m_typedConfig.forEach((k, v) -> {
            if (v != null) {
                props.put(k, v);
            }
        });
        return props;
    }

    /**
     * Returns matching property names respecting predicate passed as argument. Every element in resulting Set
     * is string of a property key for which {@code predicate} returns true.
     *
     * @param predicate for selecting property keys.
     * @return Set<String> of property keys.
     */
    public Set<String> getMatchingKeys(Predicate<String> predicate) {
        return m_typedConfig.keySet().stream()
            .filter(predicate)
            .collect(Collectors.toSet());
    }

    public <T> Optional<T> getProperty(String key, Class<T> type) {
        if (m_typedConfig.containsKey(key)) {
            String value = m_typedConfig.getString(key);
            // A present key with a null value gives Optional.empty(), the same as a missing key.
            return Optional.ofNullable(TYPE_CONVERTER.findConverter(type).convert(value));
        } else {
            return Optional.empty();
        }
    }

    public <T> T getRequiredProperty(String key, Class<T> type) {
        Optional<T> value = getProperty(key, type);
        // Also thrown when the key exists but converts to null.
        return value.orElseThrow(() -> new NoSuchElementException("Key  " + key + " does not exist in config."));
    }

    public <T> List<T> getPropertyAsList(String key, Class<T> type, String separator) {
        Optional<String> valueString = getProperty(key, String.class);
        if (valueString.isPresent()) {
            // The separator is a regex, so "|" or "." must be escaped. Each element is trimmed, so
            // "a, b" gives ["a","b"]; an empty value gives one element from "".
            return Arrays.stream(valueString.get().split(separator))
                    .map(String::trim)
                    .map(str -> TYPE_CONVERTER.findConverter(type).convert(str))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    public <T> List<T> getPropertyAsList(String key, Class<T> type) {
        return getPropertyAsList(key, type, ",");
    }

    public <T, U> Map<T, U> getPropertyAsMap(String key, Class<T> keyType, Class<U> valueType,
                                             String elementsSeparator, String keyValueSeparator) {
        // Works on a full Properties copy, which leaves out settings with null values.
        return PropertyExtractor.extractPropertyAsMap(getAllProperties(), key, keyType, valueType,
                elementsSeparator, keyValueSeparator);
    }
}
