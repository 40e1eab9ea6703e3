package com.elverel.tabadmin.agent.zookeeper;

/**
 * Callback run once a connection first becomes usable.
 */
public interface IConnectionHandler {

  /**
   * Something to do when we connect for the first time. It's safe for the handler
   * to assume that there is a valid client instance available, of which they can keep
   * their own reference to. If later disconnects occur, the handler should not rely on
   * the underlying client connection to remain static.
   */
  void connectionEstablished();
}
