package com.elverel.cluster.zk;

import java.util.Map;

/**
 * Finds the master repository (PostgreSQL) instance of the cluster. Implementations are found with
 * java.util.ServiceLoader.
 */
public interface IMasterNodeRetriever {

    /**
     * Reads the master the cluster controller keeps in ZooKeeper.
     *
     * @param config the cluster configuration, which says how to reach ZooKeeper
     * @return the master, or null when none is recorded
     * @throws Exception if ZooKeeper cannot be read
     */
    IMasterNodeValue getPgsqlMasterFromZookeeper(Map<String, ?> config) throws Exception;

    /**
     * Reads the master from ZooKeeper, or, when none is recorded or ZooKeeper cannot be read, takes
     * the configured repository host and port.
     *
     * @param config the cluster configuration
     * @return the master
     * @throws Exception if neither source names a master
     */
    IMasterNodeValue getPgsqlMasterWithConfigFallback(Map<String, ?> config) throws Exception;
}
