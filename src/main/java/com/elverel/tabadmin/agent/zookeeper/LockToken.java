package com.elverel.tabadmin.agent.zookeeper;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * Simple class that holds onto the lock object and the lock path.
 */
public final class LockToken implements ILockToken {

    /**
     * The token releases through the connection that created it, not through whichever connection
     * is current.
     */
    private InterProcessLock m_lock;
    private String m_path;
    private LifecycleAwareConnection m_connection;
    
    LockToken(InterProcessLock lock, String path, LifecycleAwareConnection connection) {
        m_lock = lock;
        m_path = path;
        m_connection = connection;
    }

    /**
     * Convenience method to release a particular token by calling the manager.
     * @throws Exception If there's an error releasing the lock
     */
    @Override
    public void release() throws Exception {
        // Goes through the owning connection, so the release uses that connection's holder.
        m_connection.release(this);
    }
    
    /**
     * @return the lock instance
     */
    InterProcessLock getLock() {
        return m_lock;
    }

    /**
     * @return the path from which the lock was created.
     */
    String getPath() {
        return m_path;
    }
}
