package com.elverel.tabadmin.configuration;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Represents typed configuration settings. Loads and saves them and provides typed access to those properties.
 * Additionally, it allows for flag indicating which values should be persisted as encrypted values.
 */
public interface IConfigurationSettings extends Map<String, Object>, ISerializableConfiguration {

    /**
     * Creates a copy of the instance.
     * @return copy of configuration settings
     */
    IConfigurationSettings newCopy();

    /**
     * Loads configuration settings from supplied Reader.
     */
    void read(Reader reader, IConfigurationCryptoProvider cryptoProvider);

    /**
     * Loads configuration settings from supplied file.
     * @throws FileNotFoundException if the file cannot be not found.
     * @throws IOException if there is an error reading from the file.
     */
    void readFromFile(final Path file, IConfigurationCryptoProvider cryptoProvider) throws FileNotFoundException, IOException;

    /**
     * Stores configuration settings into the writer.
     * @throws IOException if there is an error writing to the writer.
     */
    void write(Writer writer, boolean skipEncryptedValues, IConfigurationCryptoProvider cryptoProvider) throws IOException;

    /**
     * Stores configuration settings into a file.
     * @throws FileNotFoundException if the file cannot be not found.
     * @throws IOException if there is an error writing to the file.
     */
    void writeToFile(final Path file, IConfigurationCryptoProvider cryptoProvider) throws FileNotFoundException, IOException;

    /**
     * Stores configuration settings into a file.
     * @throws FileNotFoundException if the file cannot be not found.
     * @throws IOException if there is an error writing to the file.
     */
    void writeToFile(final Path file, boolean skipEncryptedValues, IConfigurationCryptoProvider cryptoProvider) throws FileNotFoundException, IOException;

    /**
     * Merges supplied config settings to this.
     */
    void mergeWith(IConfigurationSettings configurationSettings);

    /**
     * Prune from this every key which exist in supplied settings.
     */
    void pruneFrom(IConfigurationSettings configurationSettings);

    /**
     * Overloads Map.get(Object) with a String key; which one runs depends on the argument's static
     * type.
     */
    Object get(String key);

    @Override
    Object put(String key, Object value);

    Boolean getBoolean(String key);
    Boolean getBoolean(String key, Boolean defaultValue);
    Object putBoolean(String key, Boolean value);

    String getString(String key);
    Object putString(String key, String value);

    /**
     * Throws when the stored text is not a valid number.
     */
    Long getLong(String key) throws NumberFormatException;
    Object putLong(String key, long value);

    Double getDouble(String key) throws NumberFormatException;
    Object putDouble(String key, double value);

    /**
     * Values too large for int fail here instead of wrapping around.
     */
    Integer getInteger(String key) throws NumberFormatException;
    Object putInteger(String key, int value);

    <T, U> String getKeyValueMap(String key, Map<T, U> map) throws IllegalArgumentException, NumberFormatException;

    /**
     * Removes the mapping for a key from this map if it is present.
     * @param key key which is being removed
     */
    Object remove(String key);

    /**
     * Creates a [[ConfigurationSettings]] subset which respects the predicate.
     * @param predicate Predicate that maps key value pairs to boolean.
     * @return [[ConfigurationSettings]] subset which respects the filter.
     */
    IConfigurationSettings filter(final BiPredicate<String, Object> predicate);
}
