/*
 * Wraps another IConfigurationSettings and passes each method it overrides straight to that
 * delegate, returning the delegate's result unchanged and letting its exceptions propagate. The
 * wrapper keeps no state beyond the delegate reference. Reading, writing with a crypto provider,
 * merging, pruning, typed getters and setters, and the plain Map operations all act on the
 * delegate's data. Subclasses reach the delegate through getDelegate and can override single
 * methods while inheriting pass-through behavior for the rest.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Holds no copy of the settings. A change made through this object, or made directly on the
 * delegate, is seen by both, because every overridden method reads or writes the same delegate.
 */
public class ForwardingConfigurationSettings implements IConfigurationSettings {
    /**
     * Set once in the constructor and never replaced, so the wrapper stays bound to one delegate
     * for its whole lifetime.
     */
    private final IConfigurationSettings m_delegate;

    public ForwardingConfigurationSettings(IConfigurationSettings delegate) {
        // A null delegate fails here with a NullPointerException carrying this message, so none of
        // the forwarding methods needs its own null check.
        m_delegate = Preconditions.checkNotNull(delegate, "delegate must not be null");
    }

    /**
     * Lets subclasses reach the wrapped settings directly, for example to run the delegate's
     * behavior from inside an overriding method.
     */
    protected IConfigurationSettings getDelegate() {
        return m_delegate;
    }

    @Override
    public IConfigurationSettings newCopy() {
        // The copy comes from the delegate and is returned as is. It is not wrapped in a
        // ForwardingConfigurationSettings, so overrides in a subclass do not apply to it.
        return m_delegate.newCopy();
    }

    @Override
    public void read(Reader reader, IConfigurationCryptoProvider cryptoProvider) {
        m_delegate.read(reader, cryptoProvider);
    }

    @Override
    public void readFromFile(Path filePath, IConfigurationCryptoProvider cryptoProvider) throws FileNotFoundException, IOException {
        m_delegate.readFromFile(filePath, cryptoProvider);
    }

    @Override
    public void write(Writer writer, IConfigurationCryptoProvider cryptoProvider) {
        m_delegate.write(writer, cryptoProvider);
    }

    @Override
    public void write(Writer writer, boolean sort, IConfigurationCryptoProvider cryptoProvider) throws IOException {
        m_delegate.write(writer, sort, cryptoProvider);
    }

    @Override
    public void writeToFile(Path filePath, IConfigurationCryptoProvider cryptoProvider) throws FileNotFoundException, IOException {
        m_delegate.writeToFile(filePath, cryptoProvider);
    }

    @Override
    public void writeToFile(Path filePath, boolean sort, IConfigurationCryptoProvider cryptoProvider) throws FileNotFoundException, IOException {
        m_delegate.writeToFile(filePath, sort, cryptoProvider);
    }

    @Override
    public void mergeWith(IConfigurationSettings data) {
        // The argument is passed on untouched. If it is itself a forwarding wrapper, the delegate
        // receives the wrapper, not the object inside it.
        m_delegate.mergeWith(data);
    }

    @Override
    public void pruneFrom(IConfigurationSettings data) {
        m_delegate.pruneFrom(data);
    }

    @Override
    public Object get(String key) {
        // This overload takes a String key. The overload further down takes an Object key, as Map
        // declares it. Each forwards to the matching overload on the delegate.
        return m_delegate.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return m_delegate.put(key, value);
    }

    @Override
    public Boolean getBoolean(String key) {
        return m_delegate.getBoolean(key);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        return m_delegate.getBoolean(key, defaultValue);
    }

    @Override
    public Object putBoolean(String key, Boolean value) {
        return m_delegate.putBoolean(key, value);
    }

    @Override
    public String getString(String key) {
        return m_delegate.getString(key);
    }

    @Override
    public Object putString(String key, String value) {
        return m_delegate.putString(key, value);
    }

    @Override
    public Long getLong(String key) {
        return m_delegate.getLong(key);
    }

    @Override
    public Object putLong(String key, long value) {
        return m_delegate.putLong(key, value);
    }

    @Override
    public Double getDouble(String key) {
        return m_delegate.getDouble(key);
    }

    @Override
    public Object putDouble(String key, double value) {
        return m_delegate.putDouble(key, value);
    }

    @Override
    public Integer getInteger(String key) {
        return m_delegate.getInteger(key);
    }

    @Override
    public Object putInteger(String key, int value) {
        return m_delegate.putInteger(key, value);
    }

    @Override
    public <T, U> String getKeyValueMap(String key, Map<T, U> map) {
        return m_delegate.getKeyValueMap(key, map);
    }

    @Override
    public Object remove(String key) {
        return m_delegate.remove(key);
    }

    @Override
    public int size() {
        return m_delegate.size();
    }

    @Override
    public boolean isEmpty() {
        return m_delegate.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return m_delegate.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return m_delegate.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return m_delegate.get(key);
    }

    @Override
    public Object remove(Object key) {
        return m_delegate.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        m_delegate.putAll(m);
    }

    @Override
    public void clear() {
        m_delegate.clear();
    }

    @Override
    public Set<String> keySet() {
        return m_delegate.keySet();
    }

    @Override
    public Collection<Object> values() {
        return m_delegate.values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return m_delegate.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash code are the delegate's, so a wrapper compares and hashes exactly as
        // the settings it wraps do.
        return m_delegate.equals(o);
    }

    @Override
    public int hashCode() {
        return m_delegate.hashCode();
    }

    @Override
    public IConfigurationSettings filter(BiPredicate<String,Object> keyValuePredicate) {
        // The filtered result is whatever the delegate builds, again returned without a forwarding
        // wrapper around it.
        return m_delegate.filter(keyValuePredicate);
    }
}
