/*
 * Provides versioned nodes and multi-op transactions over ZooKeeper, each bound to one of two
 * connection routes. The unlocked route waits for the ZooKeeperWorker to connect and runs work on
 * its curator client. The locked route takes the curator from the calling thread's CuratorLock,
 * which throws LockLostException once that lock is no longer held. A Transaction collects Ops,
 * commits them as one retried multi call, then serves each op's result by index, mapping failures
 * to VersionedStorageException subtypes.
 */
package com.elverel.tabadmin.storage.zookeeper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.storage.ITransactionNode;
import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.IVersionedStorage;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.curator.RetryLoop;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.ZooDefs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZookeeperStorage implements IVersionedStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperStorage.class);

    private final ZooKeeperWorker m_connection;

    private final Path m_lockPath;

    /**
     * Read again on every getNode call, so the bypass choice can differ between nodes from the
     * same storage.
     */
    private Supplier<Boolean> m_shouldBypassLocking;

    @VisibleForTesting
    public ZookeeperStorage(ZooKeeperConnection connection) {
        // Locks live under the "locks" child of the root path, and locking is never bypassed.
        this(connection, Path.root().child("locks"), () -> false);
    }
    
    @Autowired
    public ZookeeperStorage(ZooKeeperConnection connection, TabadminZNodeLayout layout) {
        this(connection, Path.parse(layout.getLocksRootPath()), () -> false);
    }

    public ZookeeperStorage(ZooKeeperConnection connection, TabadminZNodeLayout layout,
            Supplier<Boolean> shouldBypassLocking) {
        this(connection, Path.parse(layout.getLocksRootPath()), shouldBypassLocking);
    }

    /**
     * Every other constructor ends here; the worker is named after the runtime class's simple
     * name.
     */
    public ZookeeperStorage(ZooKeeperConnection connection, Path lockPath,
            Supplier<Boolean> shouldBypassLocking) {
        Preconditions.checkArgument(connection != null, "connection");
        Preconditions.checkArgument(lockPath != null, "lockPath");
        m_connection = new ZooKeeperWorker(connection, getClass().getSimpleName());
        m_lockPath = lockPath;

        m_shouldBypassLocking = shouldBypassLocking;
    }

    public IVersionedNode getNode(Path p) {
        return new ZookeeperVersionedNode(connectionConsumerForUnlocked(), p, m_lockPath, m_shouldBypassLocking.get());
    }

    public IVersionedNode getNode(Lock lockContext, Path p) {
        // Node operations run on the curator held by the caller's lock, so they fail with
        // LockLostException once that lock has been released or lost.
        return new ZookeeperVersionedNode(connectionConsumerForLock(lockContext), p, m_lockPath, m_shouldBypassLocking.get());
    }

    public void inTransaction(Consumer<ITransaction> fn) {
        Transaction transaction = new Transaction(connectionConsumerForUnlocked(), m_connection.getACLProvider());
        // fn only queues operations and nothing reaches ZooKeeper until commit; if fn throws,
        // commit is skipped and no operation is sent.
        fn.accept(transaction);
        transaction.commit();
    }

    public void inTransaction(Lock lockContext, Consumer<ITransaction> fn) {
        // The transaction runs on the curator client that holds the given lock.
        Transaction transaction = new Transaction(connectionConsumerForLock(lockContext), m_connection.getACLProvider());
        fn.accept(transaction);
        transaction.commit();
    }

    private Consumer<Consumer<CuratorFramework>> connectionConsumerForUnlocked() {
        // Each use first waits for the worker's connection, passing its configured timeout in
        // seconds, and rethrows any failure as a RuntimeException before running fn with the
        // worker's client.
        return fn -> {
            try {
                m_connection.waitForConnection(1, m_connection.getZookeeperConnectionTimeoutInSecs(), TimeUnit.SECONDS);
            } catch (Exception e) {
                  throw new RuntimeException(e);
                }
                m_connection.withClient(consumer -> fn.accept(consumer.getClient()));
        };
    }

    private Consumer<Consumer<CuratorFramework>> connectionConsumerForLock(Lock lockContext) {
        // Only a ThreadLocalLock, as CuratorReadWriteLock hands out, is accepted; any other Lock
        // gets an IllegalArgumentException.
        Preconditions.checkArgument(lockContext instanceof ThreadLocalLock);

        // Resolved once, on the thread calling this method; each later use rechecks that captured
        // lock's held state, whichever thread runs it.
        CuratorLock lock = ((ThreadLocalLock)lockContext).getThreadLocalLock();
        return fn -> fn.accept(lock.getCuratorAndCheckLock());
    }

    @PostConstruct
    public IVersionedStorage start() {
        LOGGER.debug("Starting ZookeeperStorage to " + m_connection.getConnectionString());
        m_connection.start();
        return this;
    }
  
    /**
     * Starts the worker and blocks until it reports a connection, turning any wait failure into a
     * RuntimeException.
     */
    public void startAndWaitForConnection() {
        start();
        LOGGER.info("Waiting for ZooKeeper connection...");
        try {
            m_connection.waitForConnection(1, m_connection.getZookeeperConnectionTimeoutInSecs(), TimeUnit.SECONDS);
            LOGGER.info("Connected to ZooKeeper");
        } catch (Exception ex) {
            throw new RuntimeException("Unable to connect to ZooKeeper: ", ex);
        }
    }

    @PreDestroy
    public void close() {
        m_connection.stop();
    }

    /**
     * Collects operations and commits them as a single zookeeper multi operation.
     */
    static class Transaction implements ITransaction {

        private static org.slf4j.Logger s_logger = LoggerFactory.getLogger(Transaction.class);

        private final ACLProvider m_authProvider;
        private final List<Op> m_operations;
        private final Consumer<Consumer<CuratorFramework>> m_connectionConsumer;

        /**
         * Null until a multi call succeeds; the result suppliers use this to reject reads before a
         * successful commit.
         */
        private List<OpResult> m_results;

        Transaction(Consumer<Consumer<CuratorFramework>> connectionConsumer, ACLProvider authProvider) {
            m_connectionConsumer = connectionConsumer;
            m_authProvider = authProvider;
            m_operations = new ArrayList<Op>();
        }

        /**
         * The op is appended at the next index and the supplier reads the result at that same
         * index, since multi returns results in op order. setData yields the node's new version,
         * create yields 0, delete and check yield -1; for ops [create, setData] where the write
         * leaves the node at version 3, the suppliers return 0 and 3.
         */
        private Supplier<Integer> opCallback(Op op) {
            int opIndex = m_operations.size();
            m_operations.add(op);
            return () -> {
                if (m_results == null) {
                    throw new IllegalStateException("Must successfully commit the transaction before getting results");
                }
                OpResult result = m_results.get(opIndex);
                switch (result.getType()) {
                    case ZooDefs.OpCode.setData:
                        OpResult.SetDataResult setDataResult = (OpResult.SetDataResult)result;
                        return setDataResult.getStat().getVersion();
                    case ZooDefs.OpCode.delete:
                        return -1;
                    case ZooDefs.OpCode.create:
                        return 0;
                    case ZooDefs.OpCode.check:
                        return -1;
                    default:
                        throw new IllegalStateException(
                                "Unsupported operation happened in a transaction: " + result.getType());
                }
            };
    }

    /**
     * Every node from this transaction appends to the same op list, so ops commit in the order the
     * node calls were made.
     */
    public ITransactionNode getNode(Path p) {
        return new ZookeeperTransactionNode(p, this::opCallback, m_authProvider);
    }

    private void commit() throws VersionedStorageException {
        // The connection consumer picks the client, unlocked or lock-bound; RetryLoop repeats the
        // multi under that client's retry policy, and m_results is set only when the call returns.
        m_connectionConsumer.accept(connection -> {
            try {
                m_results = RetryLoop.callWithRetry(
                    connection.getZookeeperClient(),
                    () -> connection.getZookeeperClient().getZooKeeper().multi(m_operations));
            }
            catch (KeeperException e) {
                // The failing op's path is reported; it is null when there are no results, no result
                // holds an error code other than OK, or the path does not parse.
                Path path = e.getResults() == null ? null : getFailedPath(e.getResults());
                throw KeeperExceptions.asVSE(e, path, connection.getZookeeperClient().getCurrentConnectionString());
            }
            catch (Exception e) {
                // Failures that are not KeeperExceptions carry no op results, so no path is
                // reported.
                throw KeeperExceptions.asVSE(e, null, connection.getZookeeperClient().getCurrentConnectionString());
            }
        });
    }

    private Path getFailedPath(List<OpResult> results) {
        // A path that fails to parse is logged and treated like no failing op, so the error is
        // still thrown, just without a path.
        Op op = getFailedOp(results);
        if (op != null) {
            try {
                return Path.parse(op.getPath());
            } catch (RuntimeException e) {
                // swallow parse exceptions.
              s_logger.warn("Could not parse path : " + op.getPath());
            }
        }
        return null;
    }

    private Op getFailedOp(List<OpResult> results) {
      // The first ErrorResult whose code is not OK names the failing op at the same index; with
      // results [ErrorResult(OK), ErrorResult(BADVERSION)] the second op is returned. The scan
      // stops at the shorter list.
      for (int i = 0; i < results.size() && i < m_operations.size(); i++) {
            OpResult result = results.get(i);
            if (result instanceof OpResult.ErrorResult) {
                KeeperException.Code code = KeeperException.Code.get(((OpResult.ErrorResult)result).getErr());
                if (code != KeeperException.Code.OK) {           
                    return m_operations.get(i);
                }
            }
        }
        return null;
    }
}

}
