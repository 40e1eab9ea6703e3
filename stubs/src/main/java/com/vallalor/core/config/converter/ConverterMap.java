// Stand-in for the vallalor core config library's ConverterMap (not served by any registry).
package com.vallalor.core.config.converter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Converters from configuration strings to typed values, by target type.
 */
public class ConverterMap {
    private final Map<Class<?>, Converter<?>> m_converters = new HashMap<>();

    /**
     * Converts a configuration string; null converts to null.
     *
     * @param <T> the target type
     */
    @FunctionalInterface
    public interface Converter<T> {
        /**
         * @param value the configuration string, possibly null
         * @return the typed value, or null for null
         */
        T convert(String value);
    }

    /**
     * Registers the converters for strings, booleans and the numeric types.
     */
    public ConverterMap() {
        register(String.class, Function.identity());
        register(Boolean.class, Boolean::valueOf);
        register(Integer.class, s -> Integer.valueOf(s.trim()));
        register(Long.class, s -> Long.valueOf(s.trim()));
        register(Short.class, s -> Short.valueOf(s.trim()));
        register(Double.class, s -> Double.valueOf(s.trim()));
        register(Float.class, s -> Float.valueOf(s.trim()));
        m_converters.put(boolean.class, m_converters.get(Boolean.class));
        m_converters.put(int.class, m_converters.get(Integer.class));
        m_converters.put(long.class, m_converters.get(Long.class));
        m_converters.put(short.class, m_converters.get(Short.class));
        m_converters.put(double.class, m_converters.get(Double.class));
        m_converters.put(float.class, m_converters.get(Float.class));
    }

    private <T> void register(Class<T> type, Function<String, T> parse) {
        m_converters.put(type, (Converter<T>) value -> value == null ? null : parse.apply(value));
    }

    /**
     * @param type the target type; enums convert by constant name
     * @return the converter for it
     * @throws IllegalArgumentException if no converter handles the type
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Converter<T> findConverter(Class<T> type) {
        Converter<?> converter = m_converters.get(type);
        if (converter != null) {
            return (Converter<T>) converter;
        }
        if (type.isEnum()) {
            return value -> value == null ? null : (T) Enum.valueOf((Class) type, value.trim());
        }
        throw new IllegalArgumentException("No converter for " + type.getName());
    }
}
