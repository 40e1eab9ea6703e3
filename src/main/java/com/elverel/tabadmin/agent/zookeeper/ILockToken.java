package com.elverel.tabadmin.agent.zookeeper;

/**
 * AutoCloseable so a token can be used in try-with-resources and released on exit.
 */
public interface ILockToken extends AutoCloseable {
  
  /**
   * Releases a previously-returned lock acquired via lock()
   * @throws Exception if there is a problem preventing the lock from being released.
   */
  void release() throws Exception;
  
  /**
   * Convenience alias for release
   */
  @Override
  default void close() throws Exception {
    release();
  }
  
}
