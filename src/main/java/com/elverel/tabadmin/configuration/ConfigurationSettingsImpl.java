/*
 * Holds configuration key/value pairs in one insertion-ordered map and exposes them through the
 * settings interface as a map with typed getters and setters. Reading parses YAML with whole
 * numbers as Long, clears existing data, and passes each String value through the crypto provider
 * for decryption. Writing runs every value through ConfigurationCryptoHelper into a separate copy,
 * optionally key-sorted, and then emits YAML; file writes go to a temporary sibling that is
 * atomically moved into place with retries. Static factories build instances from maps,
 * Properties, files, or as an alias over a caller's map, and keyDiff derives a change set between
 * two settings.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.util.YamlFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationSettingsImpl implements IConfigurationSettings
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ConfigurationSettingsImpl.class);

    /**
     * Only AccessDeniedException triggers a retry, for at most 3 retries after the first attempt,
     * with delays starting at 200 ms and capped at 500 ms; any other exception from the move fails
     * at once.
     */
    private final RetryPolicy m_fileMoveRetryPolicy = new RetryPolicy()
            .retryOn(ImmutableList.of(AccessDeniedException.class))
            .withMaxRetries(3)
            .withBackoff(200, 500, TimeUnit.MILLISECONDS);

    /**
     * The single backing store that every map method delegates to; the LinkedHashMap keeps
     * insertion order, which unsorted writes preserve, and the alias factory replaces it outright.
     */
    protected Map<String, Object> m_data = Maps.newLinkedHashMap();

    public ConfigurationSettingsImpl() { }

    /**
     * Entries are copied into a fresh map, so later changes to sourceData are not seen here; a
     * null source gives empty settings.
     */
    public ConfigurationSettingsImpl(Map<String, Object> sourceData)
    {
        if (sourceData != null)
        m_data.putAll(sourceData);
    }

    public static IConfigurationSettings newConfigurationSettings()
    {
        return new ConfigurationSettingsImpl();
    }

    public static IConfigurationSettings newConfigurationSettings(Map<String, Object> sourceData)
    {
        return new ConfigurationSettingsImpl(sourceData);
    }

    public static IConfigurationSettings newConfigurationSettings(Properties applicationProperties)
    {
        ConfigurationSettingsImpl configurationSettings = new ConfigurationSettingsImpl();
        // Keys are converted with toString while values are stored as they are, usually Strings,
        // which the typed getters then parse.
        applicationProperties.forEach((k, v) -> configurationSettings.put(k.toString(), v));
        return configurationSettings;
    }

    public static IConfigurationSettings newConfigurationSettingsAlias(Map<String, Object> aliasMap)
    {
        ConfigurationSettingsImpl configurationSettings = new ConfigurationSettingsImpl();
        // The caller's map becomes the backing store with no copy, so changes made through either
        // side are visible in the other.
        configurationSettings.m_data = aliasMap;
        return configurationSettings;
    }

    public static IConfigurationSettings keyDiff(IConfigurationSettings from, IConfigurationSettings to)
    {
        // The result describes how to turn from into to: keys only in from map to null, keys only
        // in to keep their value, changed keys take to's value, and equal entries are left out;
        // for example from {a:1,b:2,c:3} and to {b:2,c:4,d:5} give {a:null,c:4,d:5}.
        MapDifference<String, Object> difference = Maps.difference(from, to);
        IConfigurationSettings resultMap = new ConfigurationSettingsImpl();
        difference.entriesOnlyOnLeft().forEach((k, v) -> resultMap.put(k, null));
        difference.entriesOnlyOnRight().forEach(resultMap::put);
        difference.entriesDiffering().forEach((k, v) -> resultMap.put(k, v.rightValue()));
        return new ConfigurationSettingsImpl(resultMap);
    }

    public static IConfigurationSettings newConfigurationSettingsFromFile(Path filePath, IConfigurationCryptoProvider cryptoProvider)
            throws FileNotFoundException, IOException
    {
        IConfigurationSettings configSettings = new ConfigurationSettingsImpl();
        configSettings.readFromFile(filePath, cryptoProvider);
        return configSettings;
    }

    @Override
    public IConfigurationSettings newCopy()
    {
        // The copy has its own map but shares the value objects, so nested lists or maps are still
        // shared with this instance.
        return newConfigurationSettings(m_data);
    }

    @Override
    public void read(Reader reader, IConfigurationCryptoProvider cryptoProvider)
    {
        // Clearing happens before parsing, so a parse failure leaves this instance empty rather
        // than holding its old data.
        m_data.clear();
        Map<String, Object> data = YamlFile.loadWithNumbersAsLong(reader);
        setDataFromYamlFile(data, cryptoProvider);
    }

    @Override
    public void readFromFile(Path filePath, IConfigurationCryptoProvider cryptoProvider)
            throws FileNotFoundException, IOException
    {
        try
        {
            m_data.clear();
            // Whole numbers in the config file are loaded as Long
            Map<String, Object> data = YamlFile.loadWithNumbersAsLong(filePath);
            setDataFromYamlFile( data, cryptoProvider );
        }
        catch (IOException e)
        {
            // The path is appended to the message and the original exception is kept as the cause;
            // the RuntimeException branch does the same for unchecked failures from parsing or
            // decryption.
            throw new IOException(e.getMessage() + "\nin file \"" + filePath.toAbsolutePath() + "\"", e);
        }
        catch (RuntimeException e)
        {
            throw new RuntimeException(e.getMessage() + "\nin file \"" + filePath.toAbsolutePath() + "\"", e);
        }
    }

    @Override
    public void write(Writer writer, IConfigurationCryptoProvider cryptoProvider)
    {
        write(writer, false, cryptoProvider);
    }

    @Override
    public void write(Writer writer, boolean sort, IConfigurationCryptoProvider cryptoProvider)
    {
        Map<String, Object> dataToWrite = getDataToWrite(sort, cryptoProvider);
        YamlFile.write(writer, dataToWrite);
    }

    @Override
    public void writeToFile(Path filePath, IConfigurationCryptoProvider cryptoProvider)
            throws FileNotFoundException, IOException
    {
        writeToFile(filePath, false, cryptoProvider);
    }

    @Override
    public void writeToFile(Path filePath, boolean sort, IConfigurationCryptoProvider cryptoProvider)
            throws FileNotFoundException, IOException
    {
        Path tempFile = null;
        try
        {
            // The temp name is the target's name plus the current millis and .tmp, for example
            // settings.yml.<millis>.tmp, placed in the same directory so the atomic move stays a
            // rename within one file system.
            tempFile = filePath.resolveSibling(filePath.getFileName() + "." + System.currentTimeMillis() + ".tmp");
            Map<String, Object> dataToWrite = getDataToWrite(sort, cryptoProvider);
            YamlFile.write(tempFile, dataToWrite);

            final Path finalTempFile = tempFile;
            // An atomic move means readers see either the old file or the complete new one, never
            // a partial write; each failed attempt is logged before the policy retries it.
            Failsafe.with(m_fileMoveRetryPolicy).onFailedAttempt(failure -> S_LOGGER.warn("Failed to write configuration file to path {}. Will retry.", finalTempFile.toString())).run(() ->
                    Files.move(finalTempFile, filePath, StandardCopyOption.ATOMIC_MOVE)
            );
        }
        finally
        {
            // Delete the tempFile if it exists (if it got moved this won't delete anything)
            if (tempFile != null)
            {
                // After a successful move the temp path no longer exists, so this only cleans up
                // when writing or moving failed; deleteQuietly swallows its own errors so the
                // original exception propagates.
                FileUtils.deleteQuietly(tempFile.toFile());
            }
        }
    }

    @Override
    public void mergeWith(IConfigurationSettings data)
    {
        if (data == null)
            return;
        // Incoming values overwrite existing ones for the same key; a null argument is ignored.
        m_data.putAll(data);
    }

    @Override
    public void pruneFrom(IConfigurationSettings data)
    {
        if (data == null)
            return;
        // Every key present in data is removed whatever its value there, and keys absent here are
        // skipped silently.
        for (String key : data.keySet())
        {
            m_data.remove(key);
        }
    }

    @Override
    public Object get(Object key)
    {
        // Non-String keys are looked up by their string form, matching how containsKey and remove
        // treat them; null returns null instead of throwing.
        if (key == null)
            return null;
        return get(key.toString());
    }

    @Override
    public Object get(String key)
    {
        if (key == null)
            return null;
        return m_data.get(key);
    }

    @Override
    public Object put(String key, Object value)
    {
        // will overwrite any existing value stored for this key
        return m_data.put(key, value);
    }

    @Override
    public Boolean getBoolean(String key)
    {
        // defaults to false
        return this.getBoolean(key, false);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue)
    {
        final Object value = get(key);
        if ((value == null))
        {
            return defaultValue;
        }

        String strValue = value.toString();
        // The value's string form is matched case-insensitively, so Boolean TRUE, "Yes" and Long 1
        // all give true, while "false", "2" or "on" give false; the default applies only when the
        // key is absent or mapped to null.
        return strValue.equalsIgnoreCase("true") ||
                strValue.equalsIgnoreCase("t") ||
                strValue.equalsIgnoreCase("yes") ||
                strValue.equalsIgnoreCase("y") ||
                strValue.equalsIgnoreCase("1") ;
    }

    @Override
    public Object putBoolean(String key, Boolean value)
    {
        // this will overwrite any existing value stored for this key
        return put(key, value.booleanValue());
    }

    @Override
    public String getString(String key)
    {
        final Object value = get(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public Object putString(String key, String value)
    {
        // will overwrite any existing value stored for this key
        return put(key, value);
    }

    @Override
    public Long getLong(String key)
    {
        final Object value = get(key);
        // Parsing the string form accepts both a stored Long 42 and the String "42", but a Double
        // such as 4.0 renders as "4.0" and throws NumberFormatException.
        return value != null ? Long.valueOf(value.toString()) : null;
    }

    @Override
    public Object putLong(String key, long value)
    {
        // will overwrite any existing value stored for this key
        return put(key, value);
    }

    @Override
    public Double getDouble(String key)
    {
        final Object value = get(key);
        return value != null ? Double.valueOf(value.toString()) : null;
    }

    @Override
    public Object putDouble(String key, double value)
    {
        // will overwrite any existing value stored for this key
        return put(key, value);
    }

    @Override
    public Integer getInteger(String key)
    {
        final Object value = get(key);
        // YAML whole numbers are stored as Long, and going through the string form converts them,
        // but values outside the int range throw NumberFormatException.
        return value != null ? Integer.valueOf(value.toString()) : null;
    }

    @Override
    public Object putInteger(String key, int value)
    {
        // will overwrite any existing value stored for this key
        return put(key, value);
    }

    @Override
    public <T, U> String getKeyValueMap(String key, Map<T, U> map)
    {
        // The map argument only gates the lookup: an empty map yields null whatever the key holds.
        if (!map.isEmpty())
        {
            return getString(key);
        }
        return null;
    }

    @Override
    public boolean containsKey(Object arg)
    {
        if (arg == null)
            return false;
        return m_data.containsKey(arg.toString());
    }

    @Override
    public boolean containsValue(Object arg)
    {
        return m_data.containsValue(arg);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
        // The returned view is live, so removing through it, through keySet or through values
        // changes these settings.
        return m_data.entrySet();
    }

    @Override
    public boolean isEmpty()
    {
        return m_data.isEmpty();
    }

    @Override
    public Set<String> keySet()
    {
        return m_data.keySet();
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> source)
    {
        // will overwrite any existing values stored for the supplied keys
        m_data.putAll(source);
    }

    @Override
    public Object remove(Object key)
    {
        if (key == null)
            return null;
        return remove(key.toString());
    }

    @Override
    public Object remove(String key)
    {
        if (key == null)
            return null;
        return m_data.remove(key);
    }

    @Override
    public int size()
    {
        return m_data.size();
    }

    @Override
    public Collection<Object> values()
    {
        return m_data.values();
    }

    @Override
    public void clear()
    {
        m_data.clear();
    }

    @Override
    public IConfigurationSettings filter(BiPredicate<String, Object> keyValuePredicate)
    {
        // Collecting into a LinkedHashMap keeps the original key order; the combiner is only used
        // if the stream runs in parallel.
        Map<String, Object> filtered = entrySet().stream()
        .filter(e -> keyValuePredicate.test(e.getKey(), e.getValue()))
        .collect(LinkedHashMap::new, (map, e) -> map.put(e.getKey(), e.getValue()), HashMap::putAll);

        return new ConfigurationSettingsImpl(filtered);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Equality requires the exact same class and then compares only the backing maps, which
        // keeps it consistent with hashCode.
        if (o == null || getClass() != o.getClass()) return false;

        ConfigurationSettingsImpl that = (ConfigurationSettingsImpl) o;

        return m_data != null ? m_data.equals(that.m_data) : that.m_data == null;

    }

    @Override
    public int hashCode()
    {
        return m_data != null ? m_data.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return m_data.toString();
    }

    private void setDataFromYamlFile(Map<String, Object> data, IConfigurationCryptoProvider cryptoProvider)
    {
        if (data == null)
        {
            // A null result from the loader leaves the already cleared settings empty.
            return;
        }

        for( Map.Entry<String, Object> entry : data.entrySet() )
        {
            Object value = entry.getValue();

            if (value instanceof String)
            {
                // Only String values go to the provider, which decides by key and value whether
                // decryption applies; numbers, lists and nested maps are stored unchanged, and the
                // provider must be non-null whenever a String value is present.
                value = cryptoProvider.decryptValueIfNecessary(entry.getKey(), value);
            }

            m_data.put( entry.getKey(), value );
        }
    }

    private Map<String, Object> getDataToWrite(boolean sort, IConfigurationCryptoProvider cryptoProvider)
    {
        // Encryption applies only to the returned copy, so m_data keeps its plaintext values; sort
        // selects a TreeMap for key order, otherwise insertion order is kept.
        ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(cryptoProvider);

        // Encrypt values as necessary
        Map<String, Object> dataToWrite = sort ? new TreeMap<>() : new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : m_data.entrySet())
        {
            Object value = entry.getValue();
            // Every value, not just Strings, is handed to the helper, which decides per key
            // whether to encrypt.
            value = configurationCryptoHelper.encrypt( entry.getKey(), value);
            dataToWrite.put(entry.getKey(), value);
        }

        return dataToWrite;
    }
}
