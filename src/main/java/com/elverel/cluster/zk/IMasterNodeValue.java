package com.elverel.cluster.zk;

/**
 * Where the master repository (PostgreSQL) instance of the cluster runs.
 */
public interface IMasterNodeValue {

    /**
     * Where the value came from.
     */
    enum State {
        /** Reported by the cluster controller through ZooKeeper. */
        ACTIVE,
        /** Taken from the configuration, as no live value was found. */
        CONFIGURED
    }

    /**
     * @return the host of the master instance
     */
    String getHost();

    /**
     * @return its port
     */
    int getPort();

    /**
     * @return where the value came from
     */
    State getState();
}
