package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.hash.Hashing;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a zookeeper connection so that lifecycle can be controlled.
 *
 */
public class LifecycleAwareConnection implements IConnectionLifecycleAware {

    /** logger! */
    private static Logger s_logger = LoggerFactory.getLogger(LifecycleAwareConnection.class);

    /**
     * Holds all connection instances for our particular process.
     */
    private static Map<String, ConnectionHolder> s_connectionHolders = new ConcurrentHashMap<>();

    /** Curator connection string */
    private final String m_connectionString;

    /** Key of this connection's holder in the shared holder map. */
    private final String m_holderKey;

    /** The abstracted connection */
    private final ConnectionHolder m_connectionHolder;

    /** Stopped flag, means we cannot start up again. */
    private final AtomicBoolean m_stopped = new AtomicBoolean(false);
    
   
    /** Represents a lambda that can throw an exception. */
    @FunctionalInterface
    interface ICheckedConsumer<T> {
        void accept(T input) throws Exception;
    }

    /** Represents a supplier lamba that can throw an exception. */
    @FunctionalInterface
    interface ICheckedSupplier<R> {
        R get() throws Exception;
    }
    
    @FunctionalInterface
    interface ICheckedBiConsumer<T, U> {
        void accept(T input, U other) throws Exception;
    }

    /** Represents a function lamba that can throw an exception. */
    @FunctionalInterface
    public interface ICheckedFunction<T, R> {
        R apply(T input) throws Exception;
    }

        
    /**
     * Construct a zookeeper connection instance.
     * @param zkConnection The data bag zookeeper connection
     */
    public LifecycleAwareConnection(ZooKeeperConnection zkConnection) {
        Preconditions.checkNotNull(zkConnection, "zkConnection cannot be null");
        // The normalized form is kept for logging and getConnectionString; generateKey normalizes
        // again on its own, so both see the same server order.
        m_connectionString = normalizeConnectionString(
                Preconditions.checkNotNull(zkConnection.getConnectionString(), "Connection string cannot be null."));
        m_holderKey = generateKey(zkConnection);
        // computeIfAbsent makes every connection with the same key share one ConnectionHolder, so
        // a second instance built with identical settings reuses the first holder rather than
        // opening another client.
        m_connectionHolder = s_connectionHolders.computeIfAbsent(m_holderKey,
            k -> {
                ConnectionHolder newInstance = new ConnectionHolder(zkConnection);
                s_logger.debug("Created new ConnectionHolder instance {}.", newInstance);
                return newInstance;
            });  
        s_logger.debug("Creating LifecycleAwareConnection to {}. Internal connection count {}. Instance {}.", 
            new Object[] { m_connectionString, s_connectionHolders.size(), this  });
    }

    /**
     * Builds the map key from the normalized connection string plus, when present, the auth scheme
     * and a SHA-512 hex digest of the auth bytes. Connections that differ only in credentials get
     * separate holders. The raw auth bytes never enter the key, only their digest.
     */
    public static String generateKey(ZooKeeperConnection zooKeeperConnection) {
        StringBuilder keyBuilder = new StringBuilder();
        String connectionString = normalizeConnectionString(zooKeeperConnection.getConnectionString());
        keyBuilder.append(connectionString);
        
        IZkAuthProvider authProvider = zooKeeperConnection.getAuthProvider();
        if (authProvider != null) {
            String authScheme = authProvider.getScheme();
            // A blank or null scheme adds nothing, so it keys the same as no scheme at all.
            if (StringUtils.isNotBlank(authScheme)) {
                keyBuilder.append(":scheme:").append(authScheme);
            }
            byte[] authBytes = authProvider.getAuthBytes();
            // Null and zero-length auth bytes are treated alike and add no ":auth:" part.
            if (authBytes != null && authBytes.length > 0) {
                String hashedAuthBytes = Hashing.sha512().hashBytes(authBytes).toString();
                keyBuilder.append(":auth:").append(hashedAuthBytes);
            }
        }

        return keyBuilder.toString();
    }

    /**
     * Ensure the individual zookeeper servers are ordered so that
     * we can tell if two connection strings essentially the same.
     * @param connectionString the connection string to normalize
     * @return the newly ordered connection string
     */
    public static String normalizeConnectionString(String connectionString) {
        // Everything from the first "/" on is kept as the chroot and left unsorted; only the host
        // list before it is reordered. For example "b:2181,a:2181/app" becomes
        // "a:2181,b:2181/app".
        String chroot = "";
        String trimmedConnectionString = connectionString;
        int chrootStart = connectionString.indexOf("/");
        // A "/" at index 0 is not taken as a chroot, so a string starting with "/" is sorted
        // whole. Sorting is plain string order, and duplicate hosts are kept.
        if (chrootStart > 0) {
            chroot = connectionString.substring(chrootStart);
            trimmedConnectionString = connectionString.substring(0, chrootStart);
        }
        
        String sortedConnectionString = Arrays.stream(trimmedConnectionString.split(","))
            .sorted()
            .collect(Collectors.joining(","));
        return sortedConnectionString + chroot;
    }

    /**
     * After instantiating this object you must call this method in order to start up the
     * underlying connection to the zookeeper management coordination server components.
     */
    public void start() {
       s_logger.debug("Starting LifecycleAwareConnection: {}.", this);

        // Once stop has removed the shared holder, this instance cannot start again; a new
        // LifecycleAwareConnection must be built.
        if (m_stopped.get()) {
            throw new IllegalStateException(
                    "Cannot start a connection when the underlying connection has already been stopped.");
        }

        // compute runs under the map's per-key lock, so start cannot interleave with another
        // instance's stop on the same key. If the holder was removed by an earlier stop, there is
        // no entry and this throws.
        s_connectionHolders.compute(m_holderKey,
            (k,v) -> {
                if (v == null) {
                    s_logger.debug("No Connection for a key with connection to {}.", m_connectionString);
                    throw new RuntimeException("No Connection for a key with connection to " + m_connectionString);
                }
                s_logger.debug("Starting connection for a key with connection to {}.", m_connectionString);
                v.start(this);

                return v;
            });
    }

    /**
     * Shuts down and destroys the underlying zookeeper client if it isn't
     * used by another consumer.
     */
    public void stop() {
        s_logger.debug("Stopping the LifecycleAwareConnection: {}.", this);

        // The holder decides whether this was its last user. Only then is the entry removed, by
        // returning null, and this instance marked stopped; otherwise the entry stays for other
        // instances.
        s_connectionHolders.computeIfPresent(m_holderKey,
            (k,v ) -> {
                if (v.stop(this)) {
                    s_logger.debug("Internal connection for {} was stopped. Recreating...", m_connectionString);
                    m_stopped.set(true);
                    return null;
                }
                else {
                    s_logger.debug("Internal connection for {} wasn't stopped. No-op.", m_connectionString);
                    return v;
                }
            });
    }

    /**
     * Restarts the underlying zookeeper connection.
     */
    public void restart() {
        // Unlike start and stop, this acts on the holder captured at construction, even if that
        // holder has since been removed from the shared map.
        m_connectionHolder.restart();
    }

    /**
     * Queries the state of the underlying zookeeper connection.
     * @return True if connected, otherwise false.
     */
    public boolean isConnected() {
        // Goes through the holder captured at construction, not the map, so it still answers after
        // stop.
        return m_connectionHolder.getConnection().get().isConnected();
    }

    /**
     * @return the connection string
     */
    public String getConnectionString() {
        return m_connectionString;
    }

    /**
     * Add a connection listener
     * @param listener The listener to add
     */
    public void addConnectionListener(ConnectionStateListener listener) {
        m_connectionHolder.addConnectionListener(listener);
    }

    /**
     * Remove a connection listener
     * @param listener The listener to remove
     */
    public void removeConnectionListener(ConnectionStateListener listener) {
        m_connectionHolder.removeConnectionListener(listener);
    }

    /**
     * Locks a particular path.  The lock will remain active until {@link #release}
     * is called.  The lock is not re-entrant, so make sure to keep track of tokens.
     * @param path The path to lock
     * @param maxWaitTime The max time to wait for a lock
     * @param timeUnit the time unit to measure the maxWaitTime
     * @return Token for the lock operation
     * @throws Exception On a zk error or lock timeout
     */
    public LockToken lock(String path, long maxWaitTime, TimeUnit timeUnit) throws Exception {
        // Passes this instance along so the returned token can route its release back through this
        // connection.
        return m_connectionHolder.lock(path, maxWaitTime, timeUnit, this);
    }

    /**
     * Releases the lock represented by the provided token.
     * @param lock The lock to release
     * @throws Exception If there is an existing error releasing the lock.
     */
    public void release(LockToken lock) throws Exception {
        m_connectionHolder.release(lock);
    }

    /**
     * Validates that a particular lock token is valid and is held. 
     * Raises a ZK Exception if not
     * @param lock
     */
    public void validateLock(LockToken lock) {
        m_connectionHolder.validateLock(lock);
    }
    
    /**
     * Runs an operation in synchronized matter with a connected client.
     * 
     * @param function the function to run
     * @return the result of the function or null if not connected
     * @throws Exception if the function throws an exception
     */
    <R>  R runWithSynchronizedConnectedClient(ICheckedFunction<ICuratorConnection, R> function) throws Exception {
        return m_connectionHolder.runWithConnectedClient(function);
    }

    /**
     * Runs an operation in synchronized matter with a connected client.
     * 
     * @param function the function to run
     * @param disconnectionHandler A supplier to use to generate a return value if the client is not connected.
     * @return the result of the function or the result of reconnection handler if not connected
     * @throws Exception if the function throws an exception
     */
    <R>  R runWithSynchronizedConnectedClient(ICheckedFunction<ICuratorConnection, R> function, 
            ICheckedSupplier<R> disconnectionHandler) throws Exception {
        return m_connectionHolder.runWithConnectedClient(function, disconnectionHandler);
    }
    
    /**
     * Runs an operation in synchronized matter with a connected client.
     * 
     * @param consumer the consumer to run
     * @throws Exception if the function throws an exception
     */
    void runWithSynchronizedConnectedClient(ICheckedConsumer<ICuratorConnection> consumer) throws Exception {
        m_connectionHolder.runWithConnectedClient(consumer);
    }
    
    /**
     * Runs an operation in synchronized matter with a connected client.
     * 
     * @param consumer the consumer to run
     * @param disconnectionHandler A supplier to run if the client is not connected.
     * @throws Exception if the function throws an exception
     */
    void runWithSynchronizedConnectedClient(ICheckedConsumer<ICuratorConnection> consumer, 
            ICheckedSupplier<Void> disconnectionHandler) throws Exception {
        m_connectionHolder.runWithConnectedClient(consumer, disconnectionHandler);
    }
    
    /**
     * Runs an operation in synchronized matter a client.
     * 
     * @param function the function to run
     * @return the result of the function
     * @throws Exception if the function throws an exception
     */
    <R> R runWithSynchronizedClient(ICheckedFunction<ICuratorConnection, R> function) throws Exception {
        return m_connectionHolder.runWithClient(function);
    }
    
    /**
     * Runs an operation in synchronized matter a client.
     * 
     * @param consumer the function to run
     */
    public void withClient(Consumer<ICuratorConnection> consumer) {
        m_connectionHolder.runWithClient(consumer);
    }
    
    /**
     * exposed for testing only. Gets the primary event listener used to
     * manage the connection.
     * @return the state event listener
     */
    @VisibleForTesting
    ConnectionStateListener getPrimaryConnectionListener() {
        return m_connectionHolder.getPrimaryListener();
    }
    
    /**
     * Container class to hold curator and it's executor service.
     *
     */
    private final static class InternalConnection implements ICuratorConnection {
        
        /**
         * Pairs a Curator client with the executor its listeners should run on; both are handed
         * out as given.
         */
        private final CuratorFramework m_client;
        private final ExecutorService m_executor;
        InternalConnection(CuratorFramework client, ExecutorService executor) {
            m_client = client;
            m_executor = executor;
        }
        @Override
        public CuratorFramework getClient() {
            return m_client;
        }

        @Override
        public ExecutorService getExecutorService() {
            return m_executor;
        }
    }

    public ACLProvider getACLProvider() {
        return m_connectionHolder.getACLProvider();
    }
    
    /**
     * Creates a curator connection
     * @param client the curator client
     * @param executor the executor
     * @return a connection
     */
    static ICuratorConnection getCuratorConnection(CuratorFramework client, ScheduledExecutorService executor) {
        // The scheduled executor is exposed only through the plain ExecutorService view.
        return new InternalConnection(client, executor);
    }

}
