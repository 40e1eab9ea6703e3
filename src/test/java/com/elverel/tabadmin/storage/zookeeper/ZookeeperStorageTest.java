/*
 * Runs ZookeeperStorage against an embedded ZooKeeper server that is started fresh for each test
 * in a temporary directory. Checks that versioned writes succeed or fail by version, that
 * ZooKeeper errors become storage exceptions, and that a failed transaction applies nothing. Also
 * checks that write locks keep other threads out unless locking is bypassed. Each test uses
 * m_storage, which is built with locking on; the lock test also builds a second storage that
 * bypasses locking.
 */
package com.elverel.tabadmin.storage.zookeeper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.IVersionedStorage;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.BadVersionException;
import com.elverel.tabadmin.storage.exceptions.HasChildrenException;
import com.elverel.tabadmin.storage.exceptions.LockLostException;
import com.elverel.tabadmin.storage.exceptions.NodeAlreadyExistsException;
import com.elverel.tabadmin.storage.exceptions.NodeNotFoundException;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZookeeperStorageTest {

    private static final byte[] A = {'a'};
    private static final byte[] B = {'b'};

    private ZooKeeperServer m_server;
    private ServerCnxnFactory m_connections;
    private ZooKeeperConnection m_connection;
    private ZookeeperStorage m_storage;

    /**
     * Port 0 lets the OS choose a free local port, and the connection is built from the port
     * actually bound.
     */
    @BeforeEach
    void start(@TempDir java.nio.file.Path dataDir) throws Exception {
        m_server = new ZooKeeperServer(dataDir.toFile(), dataDir.toFile(), 2000);
        m_connections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        m_connections.startup(m_server);
        m_connection = new ZooKeeperConnection(new ZooKeeperConnectionInfo(
                "127.0.0.1:" + m_connections.getLocalPort(), new RetryOneTime(100), 10000, 10000, 10, null));
        m_storage = storage(false);
    }

    /**
     * Locks are kept under /locks, and the supplier gives the storage the bypass flag whenever it
     * asks for it.
     */
    private ZookeeperStorage storage(boolean bypassLocking) {
        ZookeeperStorage storage = new ZookeeperStorage(m_connection, Path.root().child("locks"), () -> bypassLocking);
        storage.startAndWaitForConnection();
        return storage;
    }

    /**
     * The storage is closed before the server shuts down, so it still has a server to close
     * against.
     */
    @AfterEach
    void stop() {
        m_storage.close();
        m_connections.shutdown();
        m_server.shutdown();
    }

    @Test
    void writesAreCheckedAgainstTheVersionRead() {
        IVersionedNode node = m_storage.getNode(Path.parse("/a"));

        // Versions start at 0 on create. A write at the current version 0 moves the node to 1, and
        // a second write at 0 is then stale and refused. forceWrite skips the check and moves the
        // node to 2.
        assertEquals(0, node.create(A).getVersion().getAsInt());
        assertEquals(1, node.write(new Versioned<>(B, 0)).getVersion().getAsInt());
        assertThrows(BadVersionException.class, () -> node.write(new Versioned<>(A, 0)));
        assertEquals(2, node.forceWrite(A).getVersion().getAsInt());
        assertArrayEquals(A, node.read().getObject());
    }

    @Test
    void zooKeeperErrorsBecomeStorageExceptions() {
        IVersionedNode parent = m_storage.getNode(Path.parse("/p"));
        parent.create(A);
        m_storage.getNode(Path.parse("/p/c")).create(B);

        // Creating an existing node, deleting a node that has a child, and reading a missing node
        // each raise their own storage exception.
        assertThrows(NodeAlreadyExistsException.class, () -> parent.create(A));
        assertThrows(HasChildrenException.class, parent::delete);
        assertThrows(NodeNotFoundException.class, () -> m_storage.getNode(Path.parse("/missing")).read());
        // The only child of /p is /p/c, created above.
        assertEquals(1, parent.getChildren().size());
    }

    @Test
    void aFailedTransactionAppliesNothingAndNamesTheFailingNode() {
        m_storage.getNode(Path.parse("/b")).create(B);

        // /b is at version 0, so the write at version 5 fails, and with it the whole transaction,
        // including the create of /a queued before it.
        BadVersionException error = assertThrows(BadVersionException.class, () -> m_storage.inTransaction(tn -> {
            tn.getNode(Path.parse("/a")).create(A);
            tn.getNode(Path.parse("/b")).write(new Versioned<>(A, 5));
        }));

        // The error names the failing node /b, and /a does not exist afterwards because nothing in
        // the transaction was applied.
        assertTrue(error.getMessage().contains("/b"), error.getMessage());
        assertFalse(m_storage.getNode(Path.parse("/a")).exists());
    }

    @Test
    void aWriteLockExcludesOtherThreadsUntilUnlockedUnlessBypassed() throws Exception {
        Path path = Path.parse("/locked");
        Lock lock = m_storage.getNode(path).getLock().writeLock();
        // The write lock is taken by the test thread itself.
        assertTrue(lock.tryLock(1, TimeUnit.SECONDS));

        // Another thread cannot get the same lock within 200 ms while the test thread holds it.
        assertFalse(tryLockOnOtherThread(m_storage, path));
        // A storage with the bypass flag set gets the lock even though it is held elsewhere.
        try (IVersionedStorage bypassing = storage(true)) {
            assertTrue(tryLockOnOtherThread(bypassing, path));
        }

        // This node is bound to the lock, so its operations are allowed only while the lock is
        // held; the create runs before the unlock and succeeds.
        IVersionedNode locked = m_storage.getNode(lock, path);
        locked.create(A);
        lock.unlock();
        // After unlock, the bound node's read fails with LockLostException, and another thread can
        // take the lock again.
        assertThrows(LockLostException.class, locked::read);
        assertTrue(tryLockOnOtherThread(m_storage, path));
    }

    /**
     * Tries the lock on a pool thread for 200 ms and unlocks in finally. The result comes back
     * through get, which wraps any failure in an ExecutionException.
     */
    private static boolean tryLockOnOtherThread(IVersionedStorage storage, Path path) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            Lock lock = storage.getNode(path).getLock().writeLock();
            try {
                return lock.tryLock(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                lock.unlock();
            }
        }).get();
    }
}
