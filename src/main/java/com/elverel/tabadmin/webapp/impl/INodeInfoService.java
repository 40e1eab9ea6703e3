package com.elverel.tabadmin.webapp.impl;

import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.webapp.viewmodels.ClusterNodesType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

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

    /**
     * Same as getNodeInfo(NodeIdentifier), for a node id string.
     */
    public Optional<NodeInfoType> getNodeInfo(String nodeId);

    /**
     * All cluster nodes, external nodes excluded.
     */
    public ClusterNodesType getClusterNodes();

    /**
     * The cluster nodes whose host the filter accepts, external nodes excluded.
     */
    public ClusterNodesType getClusterNodes(Predicate<Host> filter);

    /**
     * Creates the external cluster node when external services are enabled.
     */
    public void ensureExternalClusterNode() throws Exception;

    /**
     * Creates or updates the node with the given id and returns its node info.
     */
    public NodeInfoType createOrUpdateClusterNode(String nodeId, final NodeInfoType info) throws Exception;

    /**
     * Deletes the nodes with the given ids.
     */
    public void deleteClusterNodes(List<String> nodeIds) throws Exception;

    /**
     * Points one node at a configuration version and returns its node info.
     */
    public NodeInfoType updateConfigurationVersion(String configVersion, String nodeId) throws Exception;

    /**
     * Creates a node id that no node has yet.
     */
    public String createNextNodeId() throws Exception;
}
