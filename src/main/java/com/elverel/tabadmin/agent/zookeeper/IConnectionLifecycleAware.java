package com.elverel.tabadmin.agent.zookeeper;

import java.util.concurrent.ExecutorService;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;

/**
 * Internal interface definition for an object that calls into a ZooKeeper server instance,
 * and who also wants to know about when its connection should be initialized and cleaned up.
 */
public interface IConnectionLifecycleAware {

  /**
   * A convenience wrapper class around a Curator connection. Holds a client reference
   * as well as an associated executor service that it expects all internal ZooKeeper
   * asynchronous processing to take place on.
   */
  interface ICuratorConnection {

    /**
     * Framework reference getter.
     * @return The UNWRAPPED Apache Curator client framework object.
     */
    CuratorFramework getClient();

    /**
     * Executor service that this connection intends to use for callback invocation.
     * @return The executor service to use for future operations on this connection.
     */
    ExecutorService getExecutorService();

    /**
     * Checks to see if the current instance is connected to ZooKeeper.
     * @return true if the protected client framework is non-null, started, and
     * connected to the Zookeeper service, as determined by its ZK wrapper.
     */
    default boolean isConnected() {
      // Each check guards the next one: a null, unstarted or closed client counts as disconnected
      // rather than throwing.
      CuratorFramework client = getClient();
      return !(client == null ||
          client.getState() != CuratorFrameworkState.STARTED ||
          client.getZookeeperClient() == null ||
          !client.getZookeeperClient().isConnected());
    }

  }

  /**
   * Initialization method that will be called for each implementation of
   * {@link IConnectionLifecycleAware} when the associated Curator connection
   * is or has recently been reinitialized.
   * Implementations should clear out and repopulate any local data to reflect a stable
   * starting state for the primary timer thread for this client.
   */
  default void init() {}

  /**
   * Cleanup method for an existing connection wrapper. Implementors of this method should
   * record their best intention for handling in-flight actions at the point of the instantiated
   * object's stop() call, and barring impossibility of totalistic knowledge, should make a decision
   * to abandon or force processing to (recoverable) completion.
   */
  default void cleanup() {}

}
