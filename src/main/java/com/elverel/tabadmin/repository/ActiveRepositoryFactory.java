package com.elverel.tabadmin.repository;

import com.elverel.cluster.zk.IMasterNodeRetriever;

import java.util.ServiceLoader;

/**
 * Factory to get active Repository (PGSQL) data. Throws if no IMasterNodeRetriever provider is found.
 */
public class ActiveRepositoryFactory
{
    /**
     * Loaded once per class. The ServiceLoader caches providers after the first iteration, and is
     * not thread-safe when iterated concurrently.
     */
    private static final ServiceLoader<IMasterNodeRetriever> LOADER = ServiceLoader.load(IMasterNodeRetriever.class);

    public IMasterNodeRetriever getDynamicPgsqlInfo()
    {
        // Returns the first provider found; if several are registered, which one is chosen depends
        // on classpath discovery order.
        for (IMasterNodeRetriever impl : LOADER)
        {
            if (impl != null)
                return impl;
        }
        throw new RuntimeException("No IMasterNodeRetriever provider found");
    }

}
