package com.elverel.tabadmin.storage.zookeeper;

import com.elverel.tabadmin.storage.Path;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * The lock used when versioned storage locking is bypassed: it never acquires or releases the
 * ZooKeeper lock, always counts as held and hands out the client without a check.
 */
class NoOpCuratorLock extends CuratorLock {

    NoOpCuratorLock(CuratorFramework curator, Path lockPath, InterProcessLock lock) {
        super(curator, lockPath, lock);
    }

    @Override
    public void lock() {
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        // Succeeds at once whatever the timeout, so callers go on as though they hold the lock.
        return true;
    }

    @Override
    public void unlock() {
    }

    @Override
    public CuratorFramework getCuratorAndCheckLock() {
        // The lock is never taken, so there is no ownership to check.
        return m_curator;
    }
}
