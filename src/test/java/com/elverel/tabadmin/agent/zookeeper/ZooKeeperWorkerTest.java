/*
 * Exercises ZooKeeperWorker against a LoopbackZooKeeper server that every test in the class
 * shares. One worker is started and connected once before the tests, and it is closed before its
 * server after them. The tests cover creating, reading, updating and recursively deleting nodes,
 * writes that fail on a stale version, and a lock released by its holder after the connection
 * listener reports a suspended connection. Each test works under its own root path (/crud, /stale,
 * /locks), so what one leaves on the shared server does not meet another.
 */
package com.elverel.tabadmin.agent.zookeeper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.state.ConnectionState;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class ZooKeeperWorkerTest {
    private static LoopbackZooKeeper s_zooKeeper;
    private static ZooKeeperWorker s_worker;

    @BeforeAll
    static void start() throws Exception {
        s_zooKeeper = new LoopbackZooKeeper();
        s_worker = new ZooKeeperWorker(s_zooKeeper.connection());
        s_worker.start();
        // Blocks until the worker is connected, so no test runs without a session; both numbers
        // are in milliseconds.
        s_worker.waitForConnection(100, 10000, TimeUnit.MILLISECONDS);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in the reverse order of creation: the worker first, then the server it is
        // connected to.
        s_worker.close();
        s_zooKeeper.close();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void nodesAreCreatedReadUpdatedAndDeletedWithTheirChildren() throws Exception {
        ZNode<byte[]> missing = s_worker.getDataForPath("/crud/a");
        // A stat version of -1 marks a path that does not exist yet; this ZNode is passed back
        // below to create it.
        assertEquals(-1, missing.getStat().getVersion());

        // version -1 creates the node and its parents
        ZNode<byte[]> created = s_worker.createOrSetDataForPath("/crud/a", missing);
        assertNull(created.getData());
        s_worker.createOrSetDataForPath("/crud/a", bytes("one"));
        s_worker.createNodeForPath("/crud/a/child", bytes("c"), CreateMode.PERSISTENT);
        // The child just created is the only child of /crud/a.
        assertEquals(1, s_worker.getChildrenForPath("/crud/a").size());

        s_worker.updateDataForPath("/crud/a", bytes("two"));
        ZNode<byte[]> read = s_worker.getDataForPath("/crud/a");
        assertArrayEquals(bytes("two"), read.getData());

        // the same content again is not written, so the version stays
        s_worker.updateDataForPath("/crud/a", bytes("two"));
        assertEquals(read.getStat().getVersion(), s_worker.getDataForPath("/crud/a").getStat().getVersion());

        // One call on /crud removes /crud/a and its child with it.
        s_worker.deletePathAndChildren("/crud");
        assertFalse(s_worker.zkPathExists("/crud/a"));
        // deleting what is gone is not an error
        s_worker.deletePath("/crud/a");
    }

    @Test
    void aWriteWithAStaleVersionFailsAndLeavesTheData() throws Exception {
        s_worker.createOrSetDataForPath("/stale", bytes("first"));
        ZNode<byte[]> read = s_worker.getDataForPath("/stale");
        // Passing the version just read succeeds and moves the node to a newer version, while read
        // still holds the old one.
        s_worker.createOrSetDataForPath("/stale", bytes("second"), read.getStat().getVersion());

        assertThrows(KeeperException.BadVersionException.class,
            () -> s_worker.createOrSetDataForPath("/stale", bytes("third"), read.getStat().getVersion()));
        // The rejected write left both the second value and the node itself in place.
        assertArrayEquals(bytes("second"), s_worker.getDataForPath("/stale").getData());
        assertTrue(s_worker.zkPathExists("/stale"));
    }

    @Test
    void aLockHeldThroughASuspendedConnectionIsReleasedByItsHolder() throws Exception {
        LockToken held = s_worker.lock("/locks/suspended", 5, TimeUnit.SECONDS);
        // the connection listener gets SUSPENDED on Curator's event thread, not the holder's
        ConnectionHolder holder = (ConnectionHolder) ReflectionTestUtils.getField(s_worker, "m_connectionHolder");
        // get() waits for the listener to finish on another thread before release is called, so
        // the release sees the suspended state.
        CompletableFuture.runAsync(() -> holder.getPrimaryListener().stateChanged(
            holder.getConnection().get().getClient(), ConnectionState.SUSPENDED)).get();
        s_worker.release(held);

        // another thread now gets the lock at once
        LockToken next = CompletableFuture.supplyAsync(() -> {
            try {
                return s_worker.lock("/locks/suspended", 2, TimeUnit.SECONDS);
            } catch (Exception e) {
                // A Supplier cannot throw checked exceptions, so a failed lock is wrapped and
                // surfaces from get().
                throw new IllegalStateException(e);
            }
        }).get();
        assertEquals("/locks/suspended", next.getPath());
    }
}
