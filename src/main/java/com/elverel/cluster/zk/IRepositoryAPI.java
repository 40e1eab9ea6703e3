package com.elverel.cluster.zk;

import java.util.Map;
import java.util.Optional;

/**
 * Chooses which repository (PostgreSQL) node is active. The choice is kept in ZooKeeper, where
 * the repository nodes read it; each call takes the configuration that names the ZooKeeper
 * ensemble and the repository's port.
 */
public interface IRepositoryAPI {

    /**
     * Makes the given node the one to be active next.
     */
    void ensureNextActiveRepository(Map<String, ?> config, String host, int port) throws Exception;

    /**
     * Moves the active repository to targetHost or, when that is null, to the preferred host.
     */
    void failoverRepository(Map<String, ?> config, String targetHost, Optional<String> preferredHost) throws Exception;

    /**
     * @return whether the node at hostAddress can be removed without losing the active repository
     */
    boolean isSafeToRemove(Map<String, ?> config, String hostAddress) throws Exception;
}
