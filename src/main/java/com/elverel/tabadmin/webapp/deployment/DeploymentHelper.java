/*
 * Moves cluster nodes to a requested topology or configuration version, waits for affected
 * services to settle, and removes nodes the topology no longer holds. The requested version is
 * recorded in the topology or configuration service before the node records are changed.
 * getNodesToDelete works out which node ids have fallen out of a topology version, and
 * deleteNodesAndRemovePorts then drops those nodes and their ports. The topology lookups call
 * get() on the Optional, so the version passed in must exist in TopologyService or a
 * NoSuchElementException is thrown.
 */
package com.elverel.tabadmin.webapp.deployment;

import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class for executing DeploymentJobs
 */
@Component
public class DeploymentHelper
{
    private final static Logger LOGGER = LoggerFactory.getLogger(DeploymentHelper.class);

    /**
     * The node info service holds each node's current topology and configuration versions,
     * including external nodes, and is the source every node loop here walks.
     */
    private final TopologyService m_topologyService;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceStatusWatcher m_statusWatcher;

    private final ConfigurationService m_configurationService;
    private final ServicePortsService m_servicePortsService;

    @Autowired
    public DeploymentHelper(TopologyService topologyService,
                            NodeInfoService nodeInfoService,
                            ServiceStatusWatcher statusWatcher,
                            ConfigurationService configurationService,
                            ServicePortsService servicePortsService)
    {
        m_topologyService = topologyService;
        m_nodeInfoService = nodeInfoService;
        m_statusWatcher = statusWatcher;
        m_configurationService = configurationService;
        m_servicePortsService = servicePortsService;
    }

    /**
     * Internal nodes with a non-null topology version are always moved to the new version. A node
     * with a null version is moved only if the requested topology maps it to a cluster node. For
     * example, with nodes A (version "4") and B (null), B is left out when the topology has no
     * entry for B.
     */
    public void updateNodeTopologyVersion(String requestedTopologyVersion) throws Exception
    {
        LOGGER.info("Updating requested topology version to {}", requestedTopologyVersion);
        m_topologyService.setRequestedVersion(requestedTopologyVersion);

        LOGGER.info("Updating nodes to topology version {}", requestedTopologyVersion);
        List<String> nodesToUpdate = new ArrayList<>();
        for (Map.Entry<String, NodeInfoType> node
                : m_nodeInfoService.getAllNodeInfoIncludingExternal().entrySet())
        {
            // The topology is only fetched when this value is null, because the && below
            // short-circuits.
            String topoVersion = node.getValue().getTopologyVersion();

            // If the topo version is null, we only update the node if it is part of the cluster topology.
            // Otherwise we update it
            if (topoVersion == null &&
                    m_topologyService.getTopology(requestedTopologyVersion)
                            .get().getClusterNode(node.getKey()) == null) {
                continue;
            }
            nodesToUpdate.add(node.getKey());
        }
        m_nodeInfoService.setCurrentTopologyVersion(requestedTopologyVersion, nodesToUpdate, false);
    }

    /**
     * Blocks until every service accepted by the deployment's predicate reaches its expected
     * state; services the predicate rejects are not waited on.
     */
    public void waitForUpdateTopologies(TopologyDeployment deployment) throws Exception
    {
        LOGGER.info("Waiting for updated services to reach expected state");

        // wait for the services that we are updating to get to their expected state
        m_statusWatcher.getBuilder()
                .withServiceFilter(deployment.getServicePredicate())
                .waitForServices();
    }

    /**
     * Unlike the topology update, every node is moved to the configuration version with no
     * filtering.
     */
    public void updateNodeConfigurationVersion(String requestedConfigurationVersion) throws Exception
    {
        LOGGER.info("Updating requested configuration version to {}", requestedConfigurationVersion);
        m_configurationService.setRequestedVersion(requestedConfigurationVersion);

        LOGGER.info("Updating nodes to configuration version {}", requestedConfigurationVersion);
        m_nodeInfoService.setCurrentConfigurationVersion(requestedConfigurationVersion);
    }

    /**
     * Returns node ids to delete, in the order the node info map yields them; the returned list is
     * empty when nothing qualifies.
     */
    public List<String> getNodesToDelete(String requestedTopologyVersion) throws Exception
    {
        Optional<VersionedTopology> topology
                = m_topologyService.getTopology(requestedTopologyVersion);

        List<String> nodesToDelete = new ArrayList<>();

        for (Map.Entry<String, NodeInfoType> node
                : m_nodeInfoService.getAllNodeInfoIncludingExternal().entrySet())
        {
            String topoVersion = node.getValue().getTopologyVersion();

            // only delete nodes that are part of the configuration and thus have a non-null topology version, but
            // no mapping in the topology, or removed
            if (   topoVersion != null
                    && (   topology.get().getClusterNode(node.getKey()) == null
                        || topology.get().getClusterNode(node.getKey()).isRemoved()))
            {
                LOGGER.info("Deleting node {} with topology version {}", node.getKey(), topoVersion);
                nodesToDelete.add(node.getKey());
            }
        }

        return nodesToDelete;
    }

    /**
     * An empty list makes no log entry and no service calls.
     */
    public void deleteNodesAndRemovePorts(List<String> nodesToDelete) throws Exception
    {
        // We might get here with no nodes to delete
        if (!nodesToDelete.isEmpty())
        {
            LOGGER.info("Deleting marked nodes {}", String.join(",", nodesToDelete));

            m_nodeInfoService.deleteClusterNodes(nodesToDelete);
            // Ports are removed only after the node records have been deleted.
            m_servicePortsService.removePortsForNodes(nodesToDelete);
        }
    }

    // Updates topology to be the version whose id is supplied, if that version exists.
    public void cleanupTopology(String version) throws Exception
    {
        Optional<VersionedTopology> topology
                = m_topologyService.getTopology(version);
        // An unknown version leaves the current topology unchanged and throws nothing.
        if (topology.isPresent())
        {
            m_topologyService.setTopology(topology.get());
        }
    }
}
