package com.elverel.tabadmin.storage.zookeeper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

/**
 * A lock acquired to lock a zookeeper node. The implementation of locking a zookeeper node is backed by thread local
 * {@link CuratorLock} instances so that each thread gets its own instance. This is necessary
 * because {@link CuratorLock} only delegates lock requests down to its respective {@link InterProcessLock} given it has
 * not yet acquired the lock. <br>
 * <br>
 * An instance wraps this thread local object and delegates all locking operations to the thread local
 * instance.
 */
class ThreadLocalLock implements Lock {

    /**
     * One CuratorLock per thread, so the held flag and reentry of one thread never let another
     * thread skip acquisition.
     */
    private ThreadLocal<CuratorLock> m_lock;

    ThreadLocalLock(Supplier<CuratorLock> lockSupplier) {
        // The supplier runs once per thread on its first access, which creates a fresh, unheld
        // lock for that thread.
        m_lock = ThreadLocal.withInitial(lockSupplier);
    }

    /**
     * Returns the {@link CuratorLock} of the calling thread.
     */
    CuratorLock getThreadLocalLock() {
        return m_lock.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lock() {
        m_lock.get().lock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lockInterruptibly() throws InterruptedException {
        m_lock.get().lockInterruptibly();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean tryLock() {
        return m_lock.get().tryLock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return m_lock.get().tryLock(time, unit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock() {
        // unlock() from a thread that never locked only creates an unheld instance and does
        // nothing.
        m_lock.get().unlock();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Condition newCondition() {
        return m_lock.get().newCondition();
    }

}
