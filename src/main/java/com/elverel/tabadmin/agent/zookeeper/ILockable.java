package com.elverel.tabadmin.agent.zookeeper;

/**
 * Acquires a lock whose target is fixed by the implementation.
 */
public interface ILockable {

  /**
   * Acquires a lock and returns a token for it.
   * Callers of this method must call {@link ILockToken#release()} on the returned lock token, if successful.
   * @return A token which tracks the acquired lock.
   * @throws Exception if there is a problem preventing the lock from being completed.
   */
  ILockToken lock() throws Exception;
}
