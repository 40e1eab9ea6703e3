// Stand-in for the vallalor core config library's IAppConfig (not served by any registry).
// Typed access to application settings; the getters are worked out from getAllProperties().
package com.vallalor.core.config;

import com.vallalor.core.config.converter.ConverterMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Typed read access to an application's settings.
 */
public interface IAppConfig {
    /**
     * Converters shared by the default getters.
     */
    ConverterMap CONVERTERS = new ConverterMap();

    /**
     * @return all settings as strings
     */
    Properties getAllProperties();

    /**
     * @param key setting key
     * @return the value, or null when absent
     */
    default String getString(String key) {
        return getAllProperties().getProperty(key);
    }

    /**
     * @param key setting key
     * @return the value, or null when absent
     */
    default Boolean getBool(String key) {
        return CONVERTERS.findConverter(Boolean.class).convert(getString(key));
    }

    /**
     * @param key setting key
     * @return the value, or null when absent
     */
    default Integer getInt(String key) {
        return CONVERTERS.findConverter(Integer.class).convert(getString(key));
    }

    /**
     * @param key setting key
     * @return the value, or null when absent
     */
    default Long getLong(String key) {
        return CONVERTERS.findConverter(Long.class).convert(getString(key));
    }

    /**
     * @param key setting key
     * @return the value, or null when absent
     */
    default Double getDouble(String key) {
        return CONVERTERS.findConverter(Double.class).convert(getString(key));
    }

    /**
     * @param key setting key
     * @return the value, or null when absent
     */
    default Float getFloat(String key) {
        return CONVERTERS.findConverter(Float.class).convert(getString(key));
    }

    /**
     * @param key setting key
     * @param type wanted type
     * @return the converted value, or empty when absent
     */
    default <T> Optional<T> getProperty(String key, Class<T> type) {
        return Optional.ofNullable(CONVERTERS.findConverter(type).convert(getString(key)));
    }

    /**
     * @param key setting key
     * @param type wanted type
     * @return the converted value
     * @throws NoSuchElementException when absent
     */
    default <T> T getRequiredProperty(String key, Class<T> type) {
        return getProperty(key, type).orElseThrow(() -> new NoSuchElementException("Key " + key + " does not exist in config."));
    }

    /**
     * @param key setting key
     * @param type element type
     * @return the comma separated elements, trimmed; empty when absent
     */
    default <T> List<T> getPropertyAsList(String key, Class<T> type) {
        return getPropertyAsList(key, type, ",");
    }

    /**
     * @param key setting key
     * @param type element type
     * @param separator regular expression between elements
     * @return the elements, trimmed; empty when absent
     */
    default <T> List<T> getPropertyAsList(String key, Class<T> type, String separator) {
        String value = getString(key);
        if (value == null) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split(separator))
                .map(String::trim)
                .map(CONVERTERS.findConverter(type)::convert)
                .collect(Collectors.toList());
    }

    /**
     * @param key setting key
     * @return the value read as a map, see {@link PropertyExtractor#extractPropertyAsMap}
     */
    default <T, U> Map<T, U> getPropertyAsMap(String key, Class<T> keyType, Class<U> valueType,
                                              String elementsSeparator, String keyValueSeparator) {
        return PropertyExtractor.extractPropertyAsMap(getAllProperties(), key, keyType, valueType,
                elementsSeparator, keyValueSeparator);
    }
}
