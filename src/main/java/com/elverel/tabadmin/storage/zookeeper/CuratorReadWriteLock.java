/*
 * Adapts a curator InterProcessReadWriteLock to the java ReadWriteLock interface, giving out one
 * read and one write ThreadLocalLock whose per-thread CuratorLock instances wrap the matching half
 * of that lock.
 */
package com.elverel.tabadmin.storage.zookeeper;

import com.elverel.tabadmin.storage.Path;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;

final class CuratorReadWriteLock implements ReadWriteLock {

    private final CuratorFramework m_curator;
    private final Path m_path;
    private final ThreadLocalLock m_readLock;
    private final ThreadLocalLock m_writeLock;

    CuratorReadWriteLock(CuratorFramework curator, Path path, InterProcessReadWriteLock rwLock, boolean shouldBypassLocking) {
        m_curator = curator;
        m_path = path;

        // The flag is read once here, so both halves keep the same choice for this object's life;
        // each thread's lock is built by the supplier on that thread's first use.
        if(shouldBypassLocking) {
            m_readLock = new ThreadLocalLock(() -> new NoOpCuratorLock(m_curator, m_path, rwLock.readLock()));
            m_writeLock = new ThreadLocalLock(() -> new NoOpCuratorLock(m_curator, m_path, rwLock.writeLock()));
        }
        else {
            m_readLock = new ThreadLocalLock(() -> new CuratorLock(m_curator, m_path, rwLock.readLock()));
            m_writeLock = new ThreadLocalLock(() -> new CuratorLock(m_curator, m_path, rwLock.writeLock()));
        }

    }

    @Override
    public Lock readLock() {
        return m_readLock;
    }

    @Override
    public Lock writeLock() {
        return m_writeLock;
    }

}
