package com.elverel.service;

import com.google.common.base.Preconditions;

/**
 * Reads this node's id from the environment manifest of the running service.
 */
public class NodeInfoProvider implements INodeInfoProvider
{
    private final ServiceEnvironment m_serviceEnvironment;

    /**
     * @param serviceEnvironment the environment of the running service
     */
    public NodeInfoProvider(ServiceEnvironment serviceEnvironment)
    {
        // Fails at construction with NullPointerException on null, not later on first use.
        m_serviceEnvironment = Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment cannot be null");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUniqueNodeIdentifier()
    {
        // Null when the manifest's JSON had no nodeId key.
        return m_serviceEnvironment.getEnvironmentManifest().getNodeId();
    }
}
