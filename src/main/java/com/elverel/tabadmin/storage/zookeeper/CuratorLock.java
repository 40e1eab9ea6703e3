package com.elverel.tabadmin.storage.zookeeper;

import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.exceptions.LockLostException;
import com.elverel.tabadmin.storage.exceptions.VersionedStorageException;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A (semi) reentrant zookeeper lock, backed by a {@link InterProcessLock}. The check on the boolean is there to short
 * circuit the lock
 * if this instance already holds the lock so that we don't make numerous zookeeper calls.
 * 
 * Calls to {@link #lock} on an instance that holds the lock return immediately unless it was previously
 * unlocked.
 */
class CuratorLock implements Lock, ConnectionStateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(CuratorLock.class);

    private final Path m_lockPath;
    private final InterProcessLock m_lock;
    private final AtomicBoolean m_hasLock;

    protected final CuratorFramework m_curator;

    /*
     * curator is the curator instance associated with the lock, used to lock/unlock and to watch the connection state
     */
    CuratorLock(CuratorFramework curator, Path lockPath, InterProcessLock lock) {
        m_curator = curator;
        m_lockPath = lockPath;
        m_lock = lock;
        m_hasLock = new AtomicBoolean();
    }

    /**
     * Acquires the lock. If the lock cannot be acquired the thread waits indefinitely.
     */
    @Override
    public void lock() {
        // Only the flag is checked, so a second lock() from the same instance makes no ZooKeeper
        // call and needs only one unlock(); a lock released by unlock() or a lost connection is
        // acquired again.
        if (m_hasLock.get()) {
            return;
        }
        // If acquire throws, the flag stays false and no listener is registered, so a later
        // unlock() releases nothing.
        handleExceptions(() -> {
            m_lock.acquire();
            return null;
        });
        m_hasLock.set(true);
        // The listener is added only after the flag is set, so a LOST event seen from here on
        // releases a lock this instance really holds.
        m_curator.getConnectionStateListenable().addListener(this);
    }

    /**
     * Callers reach the client only through this check, so work under a lock fails with
     * LockLostException once the lock was released or the connection was lost.
     */
    public CuratorFramework getCuratorAndCheckLock() {
        if (!m_hasLock.get()) {
            throw new LockLostException(m_lockPath);
        }
        return m_curator;
    }

    /**
     * Acquires the lock, the same way as {@link #lock()}.
     */
    @Override
    public void lockInterruptibly() throws InterruptedException {
        lock();
    }

    /**
     * Attempts to acquire the lock. If the lock cannot be acquired the method returns immediately.
     * 
     * @return If the lock was acquired or if the thread was already holding it.
     */
    @Override
    public boolean tryLock() {
        return tryLock(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Attempts to acquire the lock. If the lock cannot be acquired the method returns after waiting time + unit.
     * 
     * @return If the lock was acquired or if the thread was already holding it.
     */
    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        if (m_hasLock.get()) {
            return true;
        }
        // A zero wait, as used by tryLock(), makes a single attempt; a false result leaves the
        // flag false and adds no listener.
        boolean acquired = handleExceptions(() -> m_lock.acquire(time, unit));
        m_hasLock.set(acquired);
        if (acquired) {
            m_curator.getConnectionStateListenable().addListener(this);
        }
        return acquired;
    }

    /**
     * Unlocks. Noop if this thread never called lock().
     */
    @Override
    public void unlock() {
        // The listener is removed even when the lock is not held, so calling unlock() twice is
        // harmless.
        m_curator.getConnectionStateListenable().removeListener(this);
        // getAndSet clears the flag before release, so a concurrent call from stateChanged cannot
        // release the same lock twice.
        if (m_hasLock.getAndSet(false)) {
            handleExceptions(() -> {
                m_lock.release();
                return null;
            });
        }
    }

    @Override
    public Condition newCondition() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    private <T> T handleExceptions(Callable<T> callable) {
        try {
            return callable.call();
        } catch (IllegalMonitorStateException err) {
            // Lock misuse is rethrown as is, not wrapped as a storage error.
            throw err;
        } catch (Exception err) {
            throw KeeperExceptions.asVSE(err, m_lockPath, m_curator.getZookeeperClient().getCurrentConnectionString());
        }
    }

    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
        switch (newState) {
            // Only LOST releases the lock; SUSPENDED and RECONNECTED leave the flag as it is.
            case LOST:
                LOGGER.warn("The connection to " + client.getZookeeperClient().getCurrentConnectionString() + " was "
                        + newState + ". Releasing lock to " + m_lockPath);
                try {
                    // Errors are swallowed because this runs on the connection state callback,
                    // where a throw would reach no caller; the flag is already false either way.
                    unlock();
                } catch (IllegalMonitorStateException | VersionedStorageException err) {
        // swallow error
      }
    }
  }
}
