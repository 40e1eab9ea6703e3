/*
 * Checks AtomicUpdater's read-modify-write loop against a mocked versioned node. A version
 * conflict on write leads to a fresh read and a second attempt. Any other failure is thrown to the
 * caller after a single read, with no retry.
 */
package com.elverel.tabadmin.storage.strategies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.BadVersionException;
import com.elverel.tabadmin.storage.exceptions.NodeNotFoundException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.jodah.failsafe.RetryPolicy;
import org.junit.jupiter.api.Test;

class AtomicUpdaterTest {

    /**
     * The subclass supplies UTF-8 string conversion in both directions, and the policy allows at
     * most 3 retries.
     */
    private static AtomicUpdater<String> updater(IVersionedNode node) {
        return new AtomicUpdater<String>(node, new RetryPolicy().withMaxRetries(3)) {
            @Override
            protected String deserialize(byte[] data) {
                return new String(data, StandardCharsets.UTF_8);
            }

            @Override
            protected byte[] serialize(String obj) {
                return obj.getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    @Test
    void retriesOnVersionConflictWithAFreshRead() throws Exception {
        IVersionedNode node = mock(IVersionedNode.class);
        // Consecutive reads return "a" at version 1 and then "b" at version 2; Mockito repeats the
        // last value for any later reads.
        when(node.read()).thenReturn(new Versioned<>("a".getBytes(StandardCharsets.UTF_8), 1),
                new Versioned<>("b".getBytes(StandardCharsets.UTF_8), 2));
        List<String> written = new ArrayList<>();
        // Each write is recorded as value@version; the first write throws a version conflict and
        // the second one succeeds.
        when(node.write(any())).thenAnswer(inv -> {
            Versioned<byte[]> data = inv.getArgument(0);
            written.add(new String(data.getObject(), StandardCharsets.UTF_8) + "@" + data.getVersion().getAsInt());
            if (written.size() == 1) {
                throw new BadVersionException(Path.root());
            }
            return data;
        });

        updater(node).update(s -> s + "!");

        // The retry wrote "b!" with version 2, so it read the node again instead of reusing "a"
        // from the first read.
        assertEquals(List.of("a!@1", "b!@2"), written);
    }

    @Test
    void otherFailuresAreNotRetried() throws Exception {
        IVersionedNode node = mock(IVersionedNode.class);
        // The read fails with NodeNotFoundException instead of a version conflict.
        when(node.read()).thenThrow(new NodeNotFoundException(Path.parse("/x")));

        assertThrows(NodeNotFoundException.class, () -> updater(node).update(s -> s));
        // Exactly one read happened, even though the policy would have allowed 3 retries.
        verify(node, times(1)).read();
    }
}
