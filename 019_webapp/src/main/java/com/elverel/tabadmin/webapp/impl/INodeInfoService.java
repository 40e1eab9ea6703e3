package com.elverel.tabadmin.webapp.impl;

import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public interface INodeInfoService {
    public void setCurrentConfigurationVersion(final String configurationVersion)
        throws Exception;

    /**
     * Same as the overload above, but also takes the offNodes collection.
     */
    public void setCurrentConfigurationVersion(final String configurationVersion,
                                               final Collection<String> offNodes)
        throws Exception;

    public void setCurrentTopologyVersion(final String topologyVersion,
                                          boolean pendingChanges)
        throws Exception;

    public void setNodesRole(final String roleType,
                             final Collection<String> includedNodes)
        throws Exception;

    /**
     * This excludes external nodes; use getAllNodeInfoIncludingExternal to see them as well.
     */
    public Map<String, NodeInfoType> getAllNodeInfo();

    public Map<String, NodeInfoType> getAllNodeInfoIncludingExternal();

    /**
     * An unknown nodeId gives an empty Optional rather than null.
     */
    public Optional<NodeInfoType> getNodeInfo(NodeIdentifier nodeId);

    public Optional<NodeInfoType> getNodeInfoIncludingExternal(NodeIdentifier nodeId);
}
