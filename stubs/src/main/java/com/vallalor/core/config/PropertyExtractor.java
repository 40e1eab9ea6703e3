// Stand-in for the vallalor core config library's PropertyExtractor (not served by any registry).
package com.vallalor.core.config;

import com.vallalor.core.config.converter.ConverterMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Reads structured values out of configuration properties.
 */
public final class PropertyExtractor {
    private static final ConverterMap s_converters = new ConverterMap();

    private PropertyExtractor() {
    }

    /**
     * Reads a value such as {@code "a:1,b:2"} as a map.
     *
     * @param properties the configuration
     * @param key the key of the value
     * @param keyType type of the map keys
     * @param valueType type of the map values
     * @param elementsSeparator literal text between entries
     * @param keyValueSeparator literal text between a key and its value
     * @return the entries in their order; empty when the key is absent or blank
     * @throws IllegalArgumentException if an entry lacks the key-value separator
     */
    public static <T, U> Map<T, U> extractPropertyAsMap(Properties properties, String key, Class<T> keyType,
                                                        Class<U> valueType, String elementsSeparator,
                                                        String keyValueSeparator) {
        Map<T, U> result = new LinkedHashMap<>();
        String value = properties.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            return result;
        }
        for (String element : value.split(Pattern.quote(elementsSeparator))) {
            if (element.trim().isEmpty()) {
                continue;
            }
            String[] pair = element.split(Pattern.quote(keyValueSeparator), 2);
            if (pair.length != 2) {
                throw new IllegalArgumentException("Entry '" + element + "' of " + key + " has no '"
                        + keyValueSeparator + "'");
            }
            result.put(s_converters.findConverter(keyType).convert(pair[0].trim()),
                    s_converters.findConverter(valueType).convert(pair[1].trim()));
        }
        return result;
    }
}
