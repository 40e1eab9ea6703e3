package com.elverel.tabadmin.containers;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread-safe structure with easy key-value lookup.
 *
 * @param <Key>
 * @param <Value>
 */
public class SynchronizedAggregationStore<Key, Value> {

    /**
     * Synchronized map holding the aggregation values.
     */
    private Map<Key, Value> m_buffer = Collections.synchronizedMap(new HashMap<Key, Value>());

    /**
     * Guards reference to the buffer.
     */
    private final ReentrantReadWriteLock m_refLock = new ReentrantReadWriteLock();

    /**
     * Simple filter abstraction.
     *
     * @param <Key>
     * @param <Value>
     */
    public interface IFilter<Key, Value> {
        /**
         * @param key the key of value to be filtered
         * @param value the value to be filtered
         * @return whether the entry is accepted.
         */
        boolean accept(Key key, Value value);
    }

    /**
     * Adds or updates a new aggregation value under the key.
     *
     * @param key the key of the new aggregation value to be added.
     * @param value the new aggregation value to be added.
     * @return the previous value associated with the key or null if there was none.
     */
    public Value add(final Key key, final Value value) {

        // The read lock is shared, so many writers run at once; the synchronized map serialises
        // each call. The lock only keeps the buffer reference from being swapped mid-call.
        m_refLock.readLock().lock();
        try {
            return m_buffer.put(key, value);
        } finally {
            m_refLock.readLock().unlock();
        }
    }

    /**
     * Removes a aggregation value at key.
     *
     * @param key of the aggregation value to be removed.
     * @return the previous value associated with the key or null if it doesn't contain any mapping
     * for the key.
     */
    public Value remove(final Key key) {

        m_refLock.readLock().lock();
        try {
            return m_buffer.remove(key);
        } finally {
            m_refLock.readLock().unlock();
        }
    }

    /**
     * Removes a list of keys and the associated mappings from the buffer.
     *
     * @param keys the list of keys to be removed.
     */
    public void remove(final Collection<Key> keys) {
        Preconditions.checkNotNull(keys);

        // The whole loop runs under one read lock, so a snapshot cannot split it, but other
        // single-entry calls may interleave between removals.
        m_refLock.readLock().lock();
        try {
            for (final Key key : keys) {
                m_buffer.remove(key);
            }
        } finally {
            m_refLock.readLock().unlock();
        }
    }

    /**
     * Gets the current buffer; the buffer is replaced by a copy of its content.
     *
     * @return a map containing all mappings from the buffer.
     */
    public Map<Key, Value> getSnapshot() {

        // The write lock keeps single-entry operations, which hold the read lock,
        // away from the buffer while its reference is switched.
        m_refLock.writeLock().lock();
        try {
            // The caller gets the old map, and the store keeps working on a fresh copy, so later
            // changes do not show in the returned map.
            final Map<Key, Value> oldBuffer = m_buffer;
            m_buffer = Collections.synchronizedMap(new HashMap<Key, Value>(oldBuffer));
            return oldBuffer;
        } finally {
            m_refLock.writeLock().unlock();
        }
    }

    /**
     * Get a buffer view of filtered buffer content, and replace the whole aggregation buffer with
     * the filtered values.
     *
     * @param filter filter visitor for filtering the results.
     * @return a map containing all filtered mappings from the buffer.
     */
    public Map<Key, Value> getSnapshotWithFilter(final IFilter<Key, Value> filter) {
        Preconditions.checkNotNull(filter);

        final Map<Key, Value> result = new HashMap<Key, Value>();

        // Filtering under the write lock means no add or remove is lost between reading the buffer
        // and replacing it; entries the filter rejects are dropped from the store.
        m_refLock.writeLock().lock();
        try {
            for (final Map.Entry<Key, Value> entry : m_buffer.entrySet()) {
                if (filter.accept(entry.getKey(), entry.getValue())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }

            m_buffer = Collections.synchronizedMap(new HashMap<Key, Value>(result));
        } finally {
            m_refLock.writeLock().unlock();
        }
        // The returned map is separate from the new buffer, so changes to one do not affect the
        // other.
        return result;
    }

    /**
     * Size of the buffer.
     *
     * @return the number of aggregation values.
     */
    public int size() {
        int size = 0;

        m_refLock.readLock().lock();
        try {
            size = m_buffer.size();
        } finally {
            m_refLock.readLock().unlock();
        }

        return size;
    }
}
