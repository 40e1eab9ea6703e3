package com.elverel.tabadmin.storage.strategies;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.BadVersionException;

import java.util.Collections;
import java.util.function.Function;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

/**
 * Simplifies applying atomic changes to versioned nodes.
 * The node specified in the constructor is the node that will be updated with atomic changes.
 */
public abstract class AtomicUpdater<T> {

    private final IVersionedNode m_node;
    private final RetryPolicy m_retryPolicy;

    public AtomicUpdater(final IVersionedNode node, final RetryPolicy retryPolicy) {
        Preconditions.checkArgument(node != null, "node was null");
        Preconditions.checkArgument(retryPolicy != null, "retryPolicy was null");
        m_node = node;
        // Only version conflicts are retried; any other exception from reading, mapping or writing
        // ends the update at once.
        m_retryPolicy = retryPolicy.retryOn(Collections.singletonList(BadVersionException.class));
    }

    /**
     * updateFn may run several times, once per attempt, so it should not have side effects that
     * must happen only once.
     */
    public void update(final Function<T, T> updateFn) {
        Preconditions.checkArgument(updateFn != null);

        // Read the data and apply the updateFn, then update the node in versioned mode, retrying on version conflicts
        Failsafe.with(m_retryPolicy).run(() -> {
            // Each attempt reads afresh so a retry applies updateFn to the latest stored value,
            // not to the one that lost the race.
            Versioned<byte[]> data = m_node.read();
            final T readObj = deserialize(data.getObject());
            // Apply the update fn as asked
            final T updatedData = updateFn.apply(readObj);
            // Put it back into a versioned object so we can attempt a versioned write
            data = data.map(x -> serialize(updatedData));
            m_node.write(data);
        });

    }

    protected abstract T deserialize(byte[] data);

    protected abstract byte[] serialize(T obj);
}
