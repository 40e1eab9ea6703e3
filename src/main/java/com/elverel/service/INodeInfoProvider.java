package com.elverel.service;

/**
 * Tells which node of the cluster this process runs on.
 */
public interface INodeInfoProvider
{
    /**
     * @return the id of this node, e.g. "node1"
     */
    String getUniqueNodeIdentifier();
}
