package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elverel.tabadmin.agent.zookeeper.IConnectionLifecycleAware.ICuratorConnection;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private class that is shared among all workers that use a certain
 * ZooKeeper connection.
 *
 * The connection holder is responsible for maintaining an {@link AtomicReference} to the
 * real, {@link CuratorFramework} client connection.
 *
 * Consumers get the underlying connection through the {@link ConnectionHolder#getConnection()} method.
 *
 * The Curator client connection can disconnect ephemerally at any time - and in that case, operations run through
 * {@link #runWithConnectedClient(LifecycleAwareConnection.ICheckedFunction)} are rejected until a reconnect or
 * reinstantiation has been attempted. If necessary, a new client will be
 * instantiated and a reconnection attempted. Implementors of {@link IConnectionLifecycleAware} should use
 * functionality provided by the {@link ConnectionHolder} in order to guarantee coherent reconnection.
 *
 * Additionally, the ConnectionHolder provides a scheduled executor, as well as providing lock tokens to participating
 * consumers.
 */
final class ConnectionHolder {

  private final static Logger LOGGER = LoggerFactory.getLogger(ConnectionHolder.class);

  /**
   * Guarded by its own monitor: release and releaseLocks synchronize on this set so a release
   * cannot race the bulk clear done on loss.
   */
  private final Collection<LockToken> m_issuedLocks = Collections.synchronizedSet(new HashSet<>());
  private final Set<ConnectionStateListener> m_connectionListenerSet = Collections.synchronizedSet(new HashSet<>());
  private final ScheduledExecutorService m_executor;
  private final AtomicReference<ICuratorConnection> m_connection;
  private final ConnectionListener m_primaryListener;
  private final ZooKeeperConnection m_connectionFactory;
  /**
   * Consumers whose init() has run or is queued from a restart; cleanup() is applied to every
   * member when a connection is torn down.
   */
  private final CopyOnWriteArraySet<IConnectionLifecycleAware> m_consumers = new CopyOnWriteArraySet<>();
  /**
   * Consumers that joined after the first start and are waiting for their delayed init(); stop()
   * checks both sets so a consumer leaving before promotion is still counted.
   */
  private final CopyOnWriteArraySet<IConnectionLifecycleAware> m_pendingConsumers = new CopyOnWriteArraySet<>();
  private final AtomicBoolean m_started = new AtomicBoolean(false);
  /**
   * Set while a delayed init is queued so that repeated restart() calls, such as a LOST event
   * arriving during a pending restart, collapse into one attempt.
   */
  private final AtomicBoolean m_startQueued = new AtomicBoolean(false);

  /**
   * Main constructor. Returns a connection holder ready to accept consumer registration.
   * @param connectionFactory A new {@link ZooKeeperConnection} that this {@link ConnectionHolder} will use to initialize its
   *                          base {@link org.apache.curator.framework.CuratorFramework} client.
   */
  ConnectionHolder(ZooKeeperConnection connectionFactory) {
    m_primaryListener = new ConnectionListener();
    m_connectionFactory = connectionFactory;
    // A single thread runs connection-state callbacks, delayed inits, consumer init() calls and
    // restarts, so these never overlap with each other.
    m_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
        .setNameFormat("ZKWorker-ScheduledTask-%d")
        .setDaemon(true)
        .build());
    // Instantiate a sacrificial client to make sure the reference is never null
    CuratorFramework sacrificialClient = m_connectionFactory.getClient();
    // The placeholder client is never started, so isConnected() is false and
    // runWithConnectedClient rejects work until init() swaps in a started client.
    m_connection = new AtomicReference<>(LifecycleAwareConnection.getCuratorConnection(sacrificialClient, m_executor));
    LOGGER.debug("sacrificial InternalConnection instance {}", getConnection().get());
  }

  /**
   * This method will cause the holder to remove the given consumer from the
   * active consumer list, and if this is the last consumer, cause the whole
   * connection to be closed and removed.
   *
   * @param caller The consumer that is requesting termination.
   */
  boolean stop(IConnectionLifecycleAware caller) {
    LOGGER.debug("{} is stopping", caller);

    synchronized(this) {
      // Removal and the count below happen under the holder's monitor so two concurrent stops
      // cannot both see a non-zero count and leave the connection open.
      if (m_consumers.remove(caller) || m_pendingConsumers.remove(caller)) {
        caller.cleanup();

        int numConsumers = m_consumers.size() + m_pendingConsumers.size();
        if (numConsumers != 0) {
          // Do not terminate the underlying connection because there are currently more consumers
          // out there that are actively using this framework.
          LOGGER.debug("Connection still has {} consumers, ignoring stop. Consumers {}. Pending {}.",
              numConsumers, m_consumers, m_pendingConsumers);
          return false;
        }
      } else {
        // An unknown caller leaves the connection and executor running for the remaining consumers.
        LOGGER.warn("Object {} was not a consumer of this connection.", caller.toString());
        return false;
      }
    }

    LOGGER.debug("Stopping internal zookeeper connection instance {}.", getConnection().get());
    ICuratorConnection connection = getConnection().get();

    // In order to signal an ending to the current retry and reconnect locks, we just set
    // the retry policy inline to allow no retries. We do this on the supposition that
    // the framework going down means that we don't want to allow retries anymore.
    connection.getClient().getZookeeperClient().setRetryPolicy((retryCount, elapsedTimeMs, sleeper) -> false);

    // Eschew graceful shutdown here. If something comes up next time we start, we need
    // to try and do a reconnect, even if we're holding onto retries and waits.
    m_executor.shutdownNow();
    cleanup(connection);
    return true;
  }

  /**
   * Starts the internal (and single) {@link org.apache.curator.framework.CuratorFramework} connection for this {@link ConnectionHolder},
   * if the connection hasn't already been started.
   * @param caller Caller {@link IConnectionLifecycleAware} implementation. Will have its {@link IConnectionLifecycleAware#init()} method
   *               called whenever this holder believes that a Curator connection is "ready to go".
   */
  void start(IConnectionLifecycleAware caller) {
    LOGGER.debug("Starting ConnectionHolder instance {}. Caller instance {}.", this, caller);
    // Only the first caller flips the flag and triggers the real client start; its init() runs
    // from restart() once init() has succeeded.
    if (isStarted().compareAndSet(false, true)) {
      LOGGER.debug("First consumer. Starting the internal connection.");
      m_consumers.add(caller);
      restart();
    } else {
      LOGGER.debug("Internal connection is not (re)starting. Calling consumer init() directly.");
      // Call the init method for the caller - don't bother re-establishing the underlying connection.
      m_pendingConsumers.add(caller);
      // Later callers get init() after the one-second delay on the executor thread, so it is
      // ordered after any restart already queued ahead of it.
      scheduleWithDelay(() -> {
        LOGGER.debug("Calling init() directly.");
        this.addConsumerFromPending(caller);
        caller.init();
      });
    }
    LOGGER.trace("Connection now has {} consumers.", m_consumers.size());
  }

  /**
   * A synchronized way to promote a consumer through our pending list.
   * @param caller Caller {@link IConnectionLifecycleAware} implementation.
   */
  private synchronized void addConsumerFromPending(IConnectionLifecycleAware caller) {
    if (m_pendingConsumers.remove(caller)) {
      m_consumers.add(caller);
    }
  }

  /**
   * Runs the given {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedFunction}, if the held Curator client
   * is in a connected state. If not, throws a {@link org.apache.zookeeper.KeeperException.ConnectionLossException}.
   * @param function Function to evaluate and retrieve.
   * @param <R> Generic return type parameter.
   * @return The returned output of the function.
   * @throws Exception if the function or {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedFunction#apply(Object)}
   * operation of the function throw any exceptions.
   */
  <R> R runWithConnectedClient(LifecycleAwareConnection.ICheckedFunction<ICuratorConnection, R> function) throws Exception {
    return runWithConnectedClient(function,
        () -> {
          throw new KeeperException.ConnectionLossException();
        });
  }

  /**
   * Runs the given {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedFunction}, if the held Curator client
   * is in a connected state. If not, handles the disconnected case using the given supplier.
   * @param function Function to evaluate and retrieve.
   * @param disconnectionHandler Disconnection handler to control behavior when disconnected.
   * @param <R> Generic return type parameter.
   * @return The returned output of the function.
   * @throws Exception if the function or {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedFunction#apply(Object)}
   * operation of the function throw any exceptions.
   */
  <R> R runWithConnectedClient(LifecycleAwareConnection.ICheckedFunction<ICuratorConnection, R> function, LifecycleAwareConnection.ICheckedSupplier<R> disconnectionHandler) throws Exception {
    ICuratorConnection connection = getConnection().get();
    // The state is checked once; the connection can still drop while the function runs, so callers
    // must handle ZooKeeper errors from inside it.
    if (connection.isConnected()) {
      return function.apply(connection);
    } else {
      return disconnectionHandler.get();
    }
  }

  /**
   * Runs the given {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedConsumer}, if the held Curator client
   * is in a connected state. If not, throws a {@link org.apache.zookeeper.KeeperException.ConnectionLossException}.
   * @param consumer Consumer to run on the ZooKeeper client connection when it is in a "ready" state.
   * @throws Exception if the consumer {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedConsumer#accept(Object)}
   * operation of the function throw any exceptions.
   * @see #runWithConnectedClient(LifecycleAwareConnection.ICheckedFunction)
   */
  void runWithConnectedClient(LifecycleAwareConnection.ICheckedConsumer<ICuratorConnection> consumer) throws Exception {
    runWithConnectedClient(consumer,
        () -> {
          throw new KeeperException.ConnectionLossException();
        });
  }

  /**
   * Runs the given {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedConsumer}, if the held Curator client
   * is in a connected state. If not, handles the disconnected case using the given supplier.
   * @param consumer Consumer to run on the ZooKeeper client connection when it is in a "ready" state.
   * @param disconnectionHandler Disconnection handler to control behavior when disconnected.
   * @throws Exception if the consumer {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedConsumer#accept(Object)}
   * operation of the function throw any exceptions.
   */
  void runWithConnectedClient(LifecycleAwareConnection.ICheckedConsumer<ICuratorConnection> consumer, LifecycleAwareConnection.ICheckedSupplier<Void> disconnectionHandler) throws Exception {
    LifecycleAwareConnection.ICheckedFunction<ICuratorConnection, Void> consumerAsFn = connection -> {
      consumer.accept(connection);
      return null;
    };
    runWithConnectedClient(consumerAsFn, disconnectionHandler);
  }

  /**
   * Runs the given {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedFunction}, using the currently
   * held connection, whatever state that may be in. Will likely be used by consumers who are implementing their own reconnection logic
   * - perhaps in the form of a retry loop after executing some checked operation.
   * @param function Function to evaluate and retrieve.
   * @param <R> Generic return type parameter.
   * @return The returned output of the function.
   * @throws Exception if the function or {@link com.elverel.tabadmin.agent.zookeeper.LifecycleAwareConnection.ICheckedFunction#apply(Object)}
   * operation of the function throw any exceptions.
   */
  <R> R runWithClient(LifecycleAwareConnection.ICheckedFunction<ICuratorConnection, R> function) throws Exception {
    return function.apply(getConnection().get());
  }

  /**
   * Runs the given {@link Consumer}, using the currently
   * held connection, whatever state that may be in. Will likely be used by consumers who are implementing their own reconnection logic
   * - perhaps in the form of a retry loop after executing some checked operation.
   * @param consumer Consumer to run on the given ZooKeeper client connection.
   */
  void runWithClient(Consumer<ICuratorConnection> consumer) {
    consumer.accept(getConnection().get());
  }

  /**
   * Initializes the primary connection from the {@link ZooKeeperConnection} factory base, adding a {@link ConnectionListener}
   * to any created connections.
   * @return true if the client was successfully started, false otherwise. This call will not itself attempt
   * any retries, and is synchronous in nature.
   */
  boolean init() {
    try {
      CuratorFramework client = m_connectionFactory.getClient();
      LOGGER.info("Initializing ConnectionHolder instance {}. Zookeeper client instance {} in state {}",
          this,
          client,
          client.getState());
      // The listener is registered before start() so the first CONNECTED event is not missed, and
      // it runs on the holder's executor thread.
      client.getConnectionStateListenable().addListener(getPrimaryListener(), m_executor);
      client.start();
      ICuratorConnection connection = LifecycleAwareConnection.getCuratorConnection(client, m_executor);
      LOGGER.debug("Zookeeper client instance {} started in state {}. Connection instance {}",
          client,
          client.getState(),
          connection);
      // The new connection is published before the old one is closed, so readers never see a
      // closed client as current; the listener ignores events from the old one.
      ICuratorConnection oldConnection = getConnection().getAndSet(connection);
      // This also runs cleanup() on consumers and drops all issued locks, so existing LockTokens
      // stop validating after a reconnect.
      cleanup(oldConnection);
      return true;
    } catch (Exception ex) {
      LOGGER.warn("Exception initializing zookeeper client.  Will cleanup and try again later.", ex);
      return false;
    }
  }

  /**
   * Adds an interested connection listener to the notification queue. This listener will be notified
   * of changes in the state of the connection.
   * @param listener Listener to add to the notification list.
   */
  void addConnectionListener(ConnectionStateListener listener) {
    m_connectionListenerSet.add(listener);
  }

  /**
   * Removes an interested connection listener from the notification queue.
   * @param listener Listener to remove from the notification list.
   */
  void removeConnectionListener(ConnectionStateListener listener) {
    m_connectionListenerSet.remove(listener);
  }

  /**
   * Notifies all interested listeners of the new state of the connection.
   * @param client Zookeeper client instance that has changed state.
   * @param newState New state of the client.
   */
  private void notifyConnectionListeners(CuratorFramework client, ConnectionState newState) {
    // Exceptions from one listener are logged so the remaining listeners and the holder's own
    // handling still run.
    m_connectionListenerSet.stream()
        .forEach(listener -> {
          try {
            listener.stateChanged(client, newState);
          } catch (Exception e) {
            LOGGER.error("A Zookeeper Connection Listener encountered an error.", e);
          }
        });
  }

  /**
   * Instantiates a new token that has resolved an {@link InterProcessMutex} method with the given path, reusing
   * the lock of an already issued token for the same path. The {@link InterProcessMutex}
   * object is really just used as a container in this context.
   * Callers of this method must call {@link #release(LockToken)} on the returned lock token, if successful.
   * @param lockPath A string containing the path to use for this lock.  This method takes no
   *                 responsibility for any or all path pre-created.
   * @param maxWaitTime Time to hang out proactively waiting for the lock.
   * @param timeUnit {@link TimeUnit} in which the maxWaitTime parameter is read.
   * @param ownerConnection Connection wrapper that is calling the lock command.
   * @return A deterministically-checked token which tracks the above parameters.
   * @throws Exception if there is a problem preventing the lock from being completed.
   */
  LockToken lock(String lockPath, long maxWaitTime, TimeUnit timeUnit, LifecycleAwareConnection ownerConnection) throws Exception {
    return runWithConnectedClient(c -> {

      Object o = null;
      // Reuses the mutex of a token already held for this path; InterProcessMutex is reentrant per
      // thread, so the same thread may lock a path twice, while another thread blocks.
      synchronized (m_issuedLocks) {
        for (LockToken lt : m_issuedLocks) {
          if (lt.getPath().equals(lockPath)) {
            o = lt.getLock();
          }
        }
      }

      if (o == null) {
        o = new InterProcessMutex(c.getClient(), lockPath);
      }

      // A false return means the wait elapsed without the lock; it is reported as a ZooKeeper
      // operation timeout with the path in the cause.
      if (((InterProcessLock) o).acquire(maxWaitTime, timeUnit)) {
        LockToken token = new LockToken((InterProcessLock) o, lockPath, ownerConnection);
        m_issuedLocks.add(token);
        return token;
      } else {
        KeeperException.OperationTimeoutException e = new KeeperException.OperationTimeoutException();
        e.initCause(new TimeoutException("Timeout occurred while trying to acquire lock for path " + lockPath));
        throw e;
      }
    });
  }

  /**
   * Releases a previously-returned lock acquired via {@link #lock(String, long, TimeUnit, LifecycleAwareConnection)}
   * @param lock Lock to release.
   * @throws Exception if there is a problem preventing the lock from being released.
   */
  void release(LockToken lock) throws Exception {
    synchronized (m_issuedLocks) {
      // A token cleared by a loss is silently ignored rather than released a second
      // time.
      if (m_issuedLocks.contains(lock)) { // Possible that this connection disconnected and all locks were cleared
        lock.getLock().release();
        m_issuedLocks.remove(lock);
      }
    }
  }

  /**
   * Checks to see if a token is still valid.
   * @param lock The lock token to validate.
   * @throws RuntimeException if the lock cannot be validated.
   */
  void validateLock(LockToken lock) {
    if (!m_issuedLocks.contains(lock)) {
      throw new RuntimeException("The given LockToken is not valid.");
    }
  }

  /**
   * Cleans up all consumers and closes out the given connection.
   * Will release any inter-process locks that are known to this connection wrapper.
   * @param connection The connection that needs to be cleaned up.
   */
  void cleanup(ICuratorConnection connection) {
    LOGGER.debug("Cleaning up ConnectionHolder instance {}.  Connection instance {}.", this, connection);
    m_consumers.stream()
        .forEach(IConnectionLifecycleAware::cleanup);
    // Locks are released before the client is closed while the session may still be able to delete
    // the lock nodes.
    releaseLocks();
    CuratorFramework client = connection.getClient();
    client.getConnectionStateListenable().removeListener(getPrimaryListener());
    LOGGER.info("Closing Zookeeper client instance {} in state {}.", client, client.getState());
    CloseableUtils.closeQuietly(client);
  }

  /**
   * Will (re-) start a single-threaded timer task that will attempt
   * reinitialization of this zookeeper connection. Once the underlying client
   * is actually started, this method will call {@link IConnectionLifecycleAware#init()}
   * on each consumer.
   *
   * Calls to this method will result in a 1 second wait before the reinit
   * action is invoked. This is to allow for transient disconnections and provide
   * some damping.
   */
  void restart() {
    // A shut-down executor interrupts its thread; restart requests from that thread are then
    // dropped.
    if (Thread.currentThread().isInterrupted()) {
      LOGGER.debug("Stop requested. Ignoring restart request.");
      return;
    }

    if (m_startQueued.compareAndSet(false, true)) {
      try {
        LOGGER.info("Scheduling zookeeper client to (re)start.");
        scheduleWithDelay(() -> {
          if (Thread.currentThread().isInterrupted()) {
            LOGGER.debug("ZooKeeperWorker thread was interrupted, not initializing.");
            m_startQueued.set(false);
            return;
          }

          boolean success = init();
          // The flag is cleared before the retry call so the recursive restart() can queue a new
          // attempt; a failed init retries every second with no limit.
          m_startQueued.set(false);
          if (!success) {
            restart();
          } else {
            for (IConnectionLifecycleAware consumer : m_consumers) {
              // Each consumer init() is submitted as its own task so one slow or failing consumer
              // does not delay the loop.
              m_executor.submit(consumer::init);
            }
          }
        });
      } catch (Exception e) {
        // If scheduling throws, for example after shutdown, the flag is cleared so a later
        // restart() is not blocked forever.
        m_startQueued.set(false);
        throw e;
      }
    } else {
      LOGGER.info("(Re)start was already scheduled. Ignoring.");
    }
  }

  /**
   * Schedules the given runnable such that {@link #m_executor} will run the runnable after a 1-second delay.
   * @param runnable the runnable to run after the delay.
   */
  private void scheduleWithDelay(Runnable runnable) {
    m_executor.schedule(runnable, 1000, TimeUnit.MILLISECONDS);
  }

  /**
   * Cleans up all locks for this connection wrapper.
   */
  private void releaseLocks() {
    synchronized (m_issuedLocks) {
      for (LockToken lock : m_issuedLocks) {
        try {
          lock.getLock().release();
        } catch (Exception ignore) {
          LOGGER.debug("Ignoring exception when releasing lock", ignore);
        }
      }
      m_issuedLocks.clear();
    }
  }

  /**
   * Accesses the ACL provider.
   * @return The ACL Provider configured on the underlying
   * ZooKeeper client factory, if any.
   */
  public ACLProvider getACLProvider() {
    return m_connectionFactory.getACLProvider();
  }

  /**
   * Atomic reference to the active zookeeper client connection underlying an instance of a
   * {@link ConnectionHolder}.
   * @return The atomic reference to the active connection.
   */
  public AtomicReference<ICuratorConnection> getConnection() {
    return m_connection;
  }

  /**
   * The primary connection listener that is used to enable reactive behavior within
   * the {@link ConnectionHolder} itself. Not to be confused with client connection
   * listeners that may be more application-specific.
   * @return A constructed {@link ConnectionListener} bound to this {@link ConnectionHolder} instance.
   */
  public ConnectionListener getPrimaryListener() {
    return m_primaryListener;
  }

  /**
   * Convenience atomic boolean for testing whether the underlying connection has been
   * initialized.
   * @return The atomic Boolean object tracking the status of the connection. Prevents
   * startup race conditions in the connection initialization process.
   */
  public AtomicBoolean isStarted() {
    return m_started;
  }

  /**
   * Main connection listener for this {@link ConnectionHolder}. Receives disconnect and reinitialization events
   * from the Zookeeper connection, notifies any interested listeners, and deals with lock/reinitialization
   * logic.
   */
  class ConnectionListener implements ConnectionStateListener {

    /**
     * Standard overrideable {@link ConnectionStateListener#stateChanged(CuratorFramework, ConnectionState)} method.
     * Additionally passes the event through to registered connection listeners.
     */
    @Override
    public void stateChanged(CuratorFramework framework, ConnectionState newState) {
      ICuratorConnection connection = getConnection().get();
      // Events from a replaced client are dropped so closing an old connection cannot tear down
      // the current one.
      if (connection.getClient() != framework) {
        LOGGER.debug("Received event for wrong connection");
        return;
      }
      notifyConnectionListeners(framework, newState);
      switch (newState) {
        case SUSPENDED:
          // Suspended is considered a recoverable disconnect. Held locks are kept: a mutex can only
          // be released by the thread that holds it, so its token must stay for that thread's
          // release(). If the session is lost, LOST closes the client and the lock nodes go with it.
          LOGGER.debug("Connection suspended.");
          break;
        case LOST:
          LOGGER.debug("Connection lost.");
          // LOST closes the current client and consumers, then schedules a fresh client after the
          // usual one-second delay.
          cleanup(connection);
          restart();
          break;
      }
    }
  }
}
