/*
 * Checks that the restore disk space check adds up the needs of roots that share a node and a
 * disk. It also checks that the exception lists only the roots that do not fit.
 */
package com.elverel.tabadmin.webapp.restore;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.tabadmin.webapp.restore.RestoreMultiNode.InsufficientDiskSpaceException;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode.NodeFileSystemRoot;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RestoreMultiNodeTest {

    @Test
    void checkDiskSpaceSumsTheRootsOfOneDiskPerNode() {
        // Two folders on node1's disk need 60 + 50 of 100 bytes: too much together.
        NodeFileSystemRoot data = new NodeFileSystemRoot("node1", "/data", 60, 100);
        NodeFileSystemRoot logs = new NodeFileSystemRoot("node1", "/logs", 50, 100);
        // The same need on another node fits on its own disk.
        NodeFileSystemRoot other = new NodeFileSystemRoot("node2", "/data", 60, 100);

        InsufficientDiskSpaceException e = assertThrows(InsufficientDiskSpaceException.class,
                () -> RestoreMultiNode.checkDiskSpace(Set.of(data, logs, other)));
        // Together, 60 + 50 = 110 bytes are more than node1's 100, so both node1 roots are
        // reported, and node2's root is not.
        assertEquals(Set.of(data, logs), e.getInsufficientRoots());

        // Without the logs root, each node needs 60 of 100 bytes, so the check passes.
        assertDoesNotThrow(() -> RestoreMultiNode.checkDiskSpace(Set.of(data, other)));
    }
}
