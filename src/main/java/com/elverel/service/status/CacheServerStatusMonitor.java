package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

// Wrapper for the Redis (CacheServer) jedis.ping() call which monitors the 
// node's status by sending a ping request and checking that it afterwards
// responds with a "PONG" response.
//
public final class CacheServerStatusMonitor<StatusType>
{
    private final IStatusFactory<CacheServerStatusContext, StatusType> m_factory;
    private final JedisPool                                             m_pool;

    /**
     * Creates a monitor of the cache server on this machine's port.
     *
     * @param timeout connection timeout in milliseconds
     * @param password the password, or null for none
     */
    public CacheServerStatusMonitor(
        final IStatusFactory<CacheServerStatusContext, StatusType> factory,
        final int port,
        final int timeout,
        final String password)
    {
        this(factory, new JedisPool(new JedisPoolConfig(), "localhost", port, timeout, password));
    }

    public CacheServerStatusMonitor(
        final IStatusFactory<CacheServerStatusContext, StatusType> factory,
        final JedisPool pool)
    {
        Preconditions.checkNotNull(factory);
        Preconditions.checkNotNull(pool);

        this.m_factory = factory;
        this.m_pool = pool;
    }

    /**
     * Borrows one pool connection per call and always hands it back, as broken if Jedis failed.
     */
    public StatusType getStatus()
    {
        Jedis instance = null;
        try
        {
            // Inside the try, so a failure to obtain a connection is also reported as DOWN, with
            // instance still null.
            instance = m_pool.getResource();
            final String reply = instance.ping();

            return m_factory.createStatus(new CacheServerStatusContext(reply),
                null);
        }
        catch (JedisException e)
        {
            // A failed connection is returned as broken so the pool does not hand it out again.
            m_pool.returnBrokenResource(instance);
            // Cleared so the finally block does not return the same connection a second time.
            instance = null;

            // A null reply code marks that no ping reply was received.
            return m_factory.createStatus(new CacheServerStatusContext(null),
                e);
        }
        finally
        {
            if (instance != null)
            {
                m_pool.returnResource(instance);
            }
        }
    }
}
