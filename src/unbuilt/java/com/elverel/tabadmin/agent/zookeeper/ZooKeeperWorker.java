package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.nodes.PersistentEphemeralNode;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.utils.CloseableUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  This class is a worker that implements the common functionality between all of the ZooKeeper
 *  functionality in this package.
 */
public class ZooKeeperWorker {
    private static Logger s_logger = LoggerFactory.getLogger(ZooKeeperWorker.class);
    private final ZooKeeperConnection m_connectionFactory;
    private final List<IConnectionHandler> m_connectionHandlers =
                    Collections.synchronizedList(new ArrayList<IConnectionHandler>());
    private final ConnectionStateListener m_listener;
    /**
     * Guards m_client and every client operation. Subclasses share it through withClientLock.
     */
    private Object m_clientLock = new Object();
    /**
     * Guarded by its own monitor, so release does not wait behind a lock call that holds the
     * client lock while it waits for a mutex.
     */
    private Collection<LockToken> m_issuedLocks = new HashSet<LockToken>();

    /**
     * One daemon thread runs both the delayed init calls and the connection-state callbacks, so
     * these never run at the same time as each other.
     */
    protected ScheduledExecutorService m_executor =
                    Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                                                                               .setNameFormat("ZKWorker-ScheduledTask-%d")
                                                                               .setDaemon(true).build());
    //This is the ZooKeeper Client.  It is valid between the STARTED state and the STOPPED state.
    protected CuratorFramework m_client;

    /**
     * Just create the ZooKeeperWorker.  It will initialize it's connection
     * to Zookeeper when start is called.
     * @param zkConnection The ZooKeeper Connection to use for this worker.
     */
    public ZooKeeperWorker(ZooKeeperConnection zkConnection) {
        m_connectionFactory = zkConnection;
        m_listener = new ConnectionListener();
    }

    public void start() {
        s_logger.debug("Starting ZooKeeperWorker.");
        restart();
    }

    public void stop() {
        s_logger.debug("Stopping ZooKeeperWorker.");
        // Setting the retry policy to no retries lets in-flight operations fail at once instead of
        // retrying while the client shuts down.
        disableConnectionRetries();
        // shutdownNow interrupts a pending init, and restart checks for that interrupt. It must
        // run before cleanup so that a restart scheduled during cleanup is refused.
        m_executor.shutdownNow();
        cleanup();
    }

    /**
     * Removes data at a path.  No exception will be thrown if the path doesn't exist.
     * @param nodePath The path to delete data at.
     * @throws Exception If ZooKeeper is not connected or there was a problem accessing Zookeeper.
     */
    public void deletePath(String nodePath) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            try {
                m_client.delete().forPath(nodePath);
            } catch (KeeperException.NoNodeException ex) {
                s_logger.debug("There was no node at {}", nodePath);
            }
        }
    }

    public void setDataForPath(String nodePath, byte[] data) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            m_client.setData().forPath(nodePath, data);
        }
    }

    /**
     * If the current data at the specified node is different, this call sets the data.  If the data
     * is the same, no update is issued.
     *
     * @param nodePath The path to set the data for.
     * @param data The data to set at the path.
     *
     * @throws Exception If there was a problem accessing Zookeeper.  Throws KeeperException.ConnectionLossException
     * if there is no connection.
     */
    public void updateDataForPath(String nodePath, byte[] data) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }

            Stat stat = new Stat();
            // The version read here guards the write, so a concurrent change between the read and
            // the set causes a BadVersionException instead of a silent overwrite.
            byte[] existingData = (byte[]) m_client.getData().storingStatIn(stat).forPath(nodePath);

            // Arrays.equals treats two null arrays as equal, so a null compared with null is not
            // written.
            if (!Arrays.equals(existingData, data)) {
                m_client.setData()
                        .withVersion(stat.getVersion())
                        .forPath(nodePath, data);
            }
            else {
                s_logger.info(String.format("Data for path %s is the same, no update is required.", nodePath));
            }
        }
    }

    /**
     * Creates the znode at the specified path.  If it already exists, this will throw an exception.
     * @param path The path to put the znode at.
     * @param data The data for the new znode
     * @param mode The create mode of the new znode.
     * @return The path of the created znode.
     * @throws Exception If there was a problem accessing Zookeeper.  Throws KeeperException.ConnectionLossException
     * if there is no connection.
     */
    public String createNodeForPath(String path, byte[] data, CreateMode mode) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            return m_client.create()
                             .creatingParentsIfNeeded()
                             .withMode(mode)
                             .forPath(path, data);
        }
    }

    /**
     * Puts the data at the given path.  If a znode already exists at the specified path and
     * the data's version matches the znode's version then the znode will be updated.  If the
     * version is less than 0, the znode will be created.
     *
     * This method will only create persistent znodes.
     *
     * @param path The path to put the znode at.
     * @param data A ZNode containing the version and data for the new znode.
     * @throws Exception If there was a problem accessing Zookeeper.  Throws KeeperException.ConnectionLossException
     * if there is no connection.
     */
    public void createOrSetDataForPath(String path, ZNode<byte[]> data) throws Exception {
        createOrSetDataForPath(path, data.getData(), data.getVersion());
    }

    /**
     * Puts the data at the given path.  If a znode already exists at the specified path and
     * the version matches the znode's version then the znode will be updated.  If the
     * version is less than 0, the znode will be created.
     *
     * This method will only create persistent znodes.
     *
     * @param nodePath The path to put the znode at.
     * @param data The data for the new znode or the data to update with.
     * @param version The version of the znode that will be created or updated. If the version is
     *                  less then 0, the znode will be created.  If there is a znode at the path,
     *                  an exception will be thrown.
     *
     * @throws Exception If there was a problem accessing Zookeeper.  Throws KeeperException.ConnectionLossException
     * if there is no connection.
     */
    public void createOrSetDataForPath(String nodePath, byte[] data, int version) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            // A negative version means "create". This throws NodeExistsException if the node
            // already exists. Nodes created this way are persistent, because no mode is given.
            if (version < 0) {
                s_logger.debug("No znode present at " + nodePath + " - creating it.");
                m_client.create()
                        .creatingParentsIfNeeded()
                        .forPath(nodePath, data);
            }
            else {
                // The set succeeds only if the znode's current version equals version. Otherwise
                // it fails with BadVersionException, or NoNodeException if the node is missing.
                m_client.setData()
                        .withVersion(version)
                        .forPath(nodePath, data);
            }
        }
    }

    /**
     * Creates an ephemeral node, deleting an old node of the same path if needed.
     *
     * @param path The path to create the ephemeral node at.
     * @param data The data for the new node.
     * @return The started ephemeral node.
     * @throws Exception If there was no connection to ZooKeeper or there was a problem accessing Zookeeper.
     */
    public PersistentEphemeralNode createEphemeralNodeForPath(String path, byte[] data) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            try {
                // Any existing node is deleted first, because the old node could still belong to
                // an earlier session, and a create would otherwise collide with it.
                m_client.delete().forPath(path);
                s_logger.info("Deleted old node at {}", path);
            } catch (KeeperException.NoNodeException ex) {
                //The node was already deleted, this is normal.
                s_logger.debug("There was no node at {}", path);
            }
            s_logger.debug("Creating ephemeral znode at {}", path);
            PersistentEphemeralNode node = new PersistentEphemeralNode(m_client,
                                                          PersistentEphemeralNode.Mode.EPHEMERAL,
                                                          path,
                                                          data);
            node.start();
            // The caller owns the returned node and must close it to remove the znode. This worker
            // does not track it.
            return node;
        }
    }

    /** @return Returns true if there was a node at zkPath, false, if not. */
    public boolean zkPathExists(String zkPath) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            Stat node = m_client.checkExists().forPath(zkPath);
            if (node == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the children at the specified zkPath.
     * @param zkPath The path to retrieve children of.
     * @return The names of the children.  If there is no connection to Zookeeper,
     * null is returned.
     * @throws Exception If there was a problem accessing Zookeeper.
     */
    public List<String> getChildrenForPath(String zkPath) throws Exception {
        synchronized (m_clientLock) {
            // Unlike the other methods, a missing connection returns null here rather than
            // throwing, so callers must check for null.
            if (isConnected()) {
                return m_client.getChildren().forPath(zkPath);
            }
            return null;
        }
    }

    /**
     * Retrieves the data for the znode specified by path.  The znode's version is included
     * in the ZNode object.
     * @param path The path to retrieve information for.
     * @return A valid {@link ZNode} instance or new ZNode(-1, null), if the path doesn't exist
     * @throws Exception If ZooKeeper is not connected.
     */
    public ZNode<byte[]> getDataForPath(String path) throws Exception {
        Stat stat = new Stat();
        synchronized (m_clientLock) {
            if (isConnected()) {
                try {
                    byte[] data = m_client.getData().storingStatIn(stat).forPath(path);
                    return new ZNode<byte[]>(stat.getVersion(), data);
                } catch (KeeperException.NoNodeException ex) {
                    s_logger.debug("No node for " + path);
                }
            } else {
                throw new KeeperException.ConnectionLossException();
            }
        }
        // Reached only when the node is missing. A version of -1 fed back into
        // createOrSetDataForPath means "create".
        return new ZNode<byte[]>(-1, null);
    }

    /**
     * Locks the given path.  Returns a LockToken that can be used to release the lock.
     * @param lockPath The path to lock.
     * @param maxWaitTime The time to spend waiting for the lock.
     * @param timeUnit The way to interpret maxWaitTime.
     * @return A LockToken that can be used to release the lock.
     * @throws Exception If ZooKeeper is not connected or the lock cannot be obtained within the given amount of time.
     */
    public LockToken lock(String lockPath, long maxWaitTime, TimeUnit timeUnit) throws Exception {
        synchronized (m_clientLock) {
            if (!isConnected()) {
                throw new KeeperException.ConnectionLossException();
            }
            InterProcessLock mutex = null;
            // Tokens for a path already held by this worker reuse the same mutex, so a reentrant
            // acquire is counted on one InterProcessMutex.
            synchronized (m_issuedLocks) {
                for (LockToken lt : m_issuedLocks) {
                    if (lt.m_path.equals(lockPath)) {
                        mutex = lt.m_lock;
                    }
                }
            }
            if (mutex == null) {
                mutex = new InterProcessMutex(m_client, lockPath);
            }
            // While this waits, the client lock stays held for up to maxWaitTime, which blocks
            // every other operation on this worker.
            if (mutex.acquire(maxWaitTime, timeUnit)) {
                LockToken token = new LockToken(mutex, lockPath);
                // m_issuedLocks is a HashSet with identity equality, so each reentrant acquire
                // adds its own token that must be released.
                synchronized (m_issuedLocks) {
                    m_issuedLocks.add(token);
                }
                return token;
            }
            throw new KeeperException.OperationTimeoutException();
        }
    }

    /**
     * Releases any locks that this worker has been issued
     * and resets the list of active locks.
     */
    protected void releaseLocks() {
        synchronized (m_clientLock) {
            synchronized (m_issuedLocks) {
                for (LockToken lock : m_issuedLocks) {
                    try {
                        lock.m_lock.release();
                    } catch (Exception ignore) {
                        s_logger.debug("Ignoring exception when releasing lock", ignore);
                    }
                }
                // The set is cleared even when some releases failed, so those locks are no longer
                // tracked here.
                m_issuedLocks.clear();
            }
        }
    }

    /**
     * Releases the given lock.  If the lock didn't exist, then nothing should happen.
     * If you try to release a lock that isn't valid, then an exception will be thrown.
     * If you lock a path and don't call this, the lock will be released when the
     * worker is stopped via stop().
     * @param lock The LockToken that was returned from a call to {@link #lock} that will be released.
     * @throws Exception If the lock could not be released.
     */
    public void release(LockToken lock) throws Exception {
        // m_issuedLocks is a plain HashSet shared with lock and releaseLocks. Its own monitor is
        // held rather than the client lock, which a lock call keeps while it waits for a mutex.
        synchronized (m_issuedLocks) {
            if (m_issuedLocks.contains(lock)) {
                lock.m_lock.release();
                m_issuedLocks.remove(lock);
            } //Not in the list or a bad lock, either way there's nothing to do.
        }
    }

    /**
     *  Will initialize a new zookeeper client.
     */
    protected void restart() {
        // A task on the executor thread interrupted by shutdownNow comes here, so no new task is
        // scheduled after a stop.
        if (Thread.currentThread().isInterrupted()) {
            s_logger.debug("Stop requested. Ignoring restart request.");
            return;
        }
        //Restart after a second.  It's important that this is asynchronous
        //so that zookeeper events can continue to process as soon as they come.
        s_logger.info("Scheduling zookeeper client to (re)start");
        // If the executor has already shut down, schedule throws RejectedExecutionException.
        m_executor.schedule(new Runnable() {

            @Override
            public void run() {
                if (Thread.currentThread().isInterrupted()) {
                    s_logger.debug("ZooKeeperWorker thread was interrupted, not initializing.");
                } else {
                    init();
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     *  Creates and starts the Zookeeper client.  On failure, cleans up and schedules a restart.
     * @return True on success, false on failure.
     */
    protected boolean init() {
        synchronized (m_clientLock) {
            try {
                s_logger.info("Initializing Zookeeper client");
                m_client = m_connectionFactory.getClient();
                // State callbacks are delivered on m_executor, so LOST handling and restart init
                // run on the same single thread and in order.
                m_client.getConnectionStateListenable()
                        .addListener(m_listener, m_executor);
                m_client.start();
                s_logger.debug("Zookeeper client started");
                return true;
            } catch (Exception ex) {
                s_logger.warn("Exception initializing zookeeper client.  Will cleanup and try again later.", ex);
                // On failure the partly built client is closed and a retry is scheduled one second
                // later. This repeats until init succeeds or the worker stops.
                cleanup();
                restart();
                return false;
            }
        }
    }

    protected void cleanup() {
        s_logger.debug("Cleaning up ZookeeperWorker.");
        synchronized (m_clientLock) {
            // Locks are released before the client closes, because releasing a lock needs the
            // connection to delete its znode.
            releaseLocks();
            if (m_client != null) {
                m_client.getConnectionStateListenable()
                         .removeListener(m_listener);
                s_logger.info("Closing Zookeeper client.");
                CloseableUtils.closeQuietly(m_client);
                m_client = null;
            }
        }
    }

    /**
     * Handy function when doing unit testing.  Call this before starting an operation to make sure there's a connection.
     */
    public void waitForConnection(long sleepInterval, long maxWaitTime, TimeUnit timeUnit) throws Exception {
        long millisSleep = timeUnit.toMillis(sleepInterval);
        long timeElapsed = 0;
        // Time is counted in sleep steps, not by the clock, so the real wait can be longer. A
        // sleepInterval of zero never advances and loops until connected.
        while (timeElapsed < timeUnit.toMillis(maxWaitTime)) {
            synchronized (m_clientLock) {
                if (isConnected()) {
                    return;
                }
            }
            Thread.sleep(millisSleep);
            timeElapsed += millisSleep;
        }
        throw new TimeoutException("Timed out while waiting for zoo keeper connection.");
    }

    /**
     * Adds the specified {@link IConnectionHandler} to the list
     * of handlers that are notified when a zookeeper connection is established.
     * @param listener The listener to add.
     */
    public void addConnectionHandler(IConnectionHandler listener) {
        synchronized (m_connectionHandlers) {
            m_connectionHandlers.add(listener);
        }
    }

    /**
     * @return True if there's a connection to ZooKeeper.
     */
    protected boolean isConnected() {
        // All four checks are needed: a client can exist but be unstarted, closed, or started yet
        // disconnected.
        return m_client != null && m_client.getState() == CuratorFrameworkState.STARTED &&
         m_client.getZookeeperClient() != null &&
         m_client.getZookeeperClient().isConnected();
    }

    /**
     * Runs the given expression while holding the worker's client lock. Ideally,
     * the operation should not throw any exceptions or block.
     * @param noThrow An operation that does not throw checked exceptions.
     */
    protected void withClientLock(Runnable noThrow) {
        synchronized (m_clientLock) {
            noThrow.run();
        }
    }

    /**
     * This holds the handlers' list lock while calling out to each handler, so a handler that adds
     * a handler on another thread would block.
     */
    private void notifyConnectionHandlers() {
        synchronized (m_connectionHandlers) {
            for (IConnectionHandler listener : m_connectionHandlers) {
                listener.connectionEstablished();
            }
        }
    }

    private void disableConnectionRetries() {
        if (m_client != null && m_client.getZookeeperClient() != null) {
            m_client.getZookeeperClient()
                    .setRetryPolicy(new RetryOneTime(0));
        }
    }

    private class ConnectionListener implements ConnectionStateListener {
        @Override
        public void stateChanged(CuratorFramework framework,
                                 ConnectionState newState) {
            switch (newState) {
            case CONNECTED:
                notifyConnectionHandlers();
                break;
            case SUSPENDED:
                // Held locks are kept while the connection is suspended: a mutex can only be
                // released by the thread that holds it, so its token must stay for that thread's
                // release(). If the session is lost, LOST closes the client and the lock znodes go
                // with the session.
                break;
            case LOST:
                // Connection to zookeeper was lost, and it wasn't just temporary.  Close the client
                // and schedule a new one to be started, rather than assuming the client can recover.
                cleanup();
                restart();
                break;
            default: break;
            }
        }
    }

    /**
     * A lock token used in {@link #lock(String, long, java.util.concurrent.TimeUnit)} to manage locking and unlocking.
     */
    public static final class LockToken {
        private InterProcessLock m_lock;
        private String m_path;

        private LockToken(InterProcessLock lock, String path) {
            m_lock = lock;
            m_path = path;
        }
    }

}
