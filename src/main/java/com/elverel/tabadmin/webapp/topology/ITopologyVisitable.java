package com.elverel.tabadmin.webapp.topology;

/**
 * Represents the current request to apply a particular cluster topology.
 */
public interface ITopologyVisitable {

    /**
     * The visitor gets the topology as flat callbacks, one per node and one per service instance.
     */
    public void accept(ITopologyVisitor visitor);

}
