/*
 * Answers where postgres runs in the cluster: which node holds the master instance, which node
 * should run maintenance work, whether external postgres is enabled, and which postgres node a
 * requested topology drops. Master lookup filters a topology down to the pgsql service, takes a
 * lone instance directly, and otherwise maps the host that the master node retriever reports to a
 * node id through the server node store. getCurrentPostgresDeployment hands the full service
 * enumeration and this helper to PostgresTopologyBuilder, which calls back here for the external
 * flag, the current node id and, on the managed path, the master node id.
 */
package com.elverel.tabadmin.webapp.postgres;

import com.google.common.base.Throwables;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper functions to get information about the postgres topology for the cluster.
 */
@Component
public class PostgresTopologyHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgresTopologyHelper.class);

    private final NodeInfoProvider m_nodeInfoProvider;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final IMasterNodeRetriever m_masterNodeRetriever;
    private final ServerNodeStore m_serverNodeStore;
    private final TopologyStore m_topologyStore;
    private final IConfiguration m_configuration;

    @Autowired
    public PostgresTopologyHelper(
        ExternalPostgresConfiguration externalPostgresConfiguration,
        NodeInfoProvider nodeInfoProvider,
        TopologyService topologyService,
        ServiceStatusWatcher statusWatcher,
        IMasterNodeRetriever masterNodeRetriever,
        ServerNodeStore serverNodeStore,
        TopologyStore topologyStore,
        IConfiguration configuration)
    {
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_nodeInfoProvider = nodeInfoProvider;
        m_topologyService = topologyService;
        m_statusWatcher = statusWatcher;
        m_serverNodeStore = serverNodeStore;
        m_topologyStore = topologyStore;
        m_masterNodeRetriever = masterNodeRetriever;
        m_configuration = configuration;
    }

    /**
     * Return a node identifier to be used when a specific node must be assigned to a service, such as maintenance tasks.
     */
    public NodeIdentifier getMaintenanceServiceNodeId(final TopologyDeployment topology)
    {
        // Passes false so only the ZooKeeper lookup is used, with no configuration fallback; a
        // result equal to the EXTERNAL identifier names no cluster node, so the current node takes
        // its place.
        NodeIdentifier nodeId = getMasterNodeIdInternal(topology, false);
        if (NodeIdentifier.EXTERNAL.equals(nodeId))
        {
            // If postgres is external, return the current node instead
            nodeId = new NodeIdentifier(m_nodeInfoProvider.getUniqueNodeIdentifier());
        }
        return nodeId;
    }

    /**
     * Return the node identifier corresponding to the master PGSQL node.
     */
    public NodeIdentifier getMasterNodeId(TopologyDeployment topology)
    {
        // Unlike the maintenance lookup, this asks the retriever to fall back to configuration
        // when ZooKeeper gives no master.
        return getMasterNodeIdInternal(topology, true);
    }

    private NodeIdentifier getMasterNodeIdInternal(TopologyDeployment topology, boolean fallbackToConfig)
    {
        final TopologyDeployment pgsqlInstances = topology.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());

        if (pgsqlInstances.isEmpty())
        {
            throw new IllegalStateException("There are no postgres nodes in the cluster!");
        }

        // With exactly one pgsql instance that node is the master by definition, so the retriever
        // is never consulted; for example a one-node postgres topology returns that node's
        // identifier.
        if (pgsqlInstances.size() == 1)
        {
            return pgsqlInstances.getNodeIdentifiers()
                                 .stream()
                                 .findFirst()
                                 .get();
        }

        Optional<String> nodeId = Optional.empty();

        try
        {
            IMasterNodeValue znode;
            // Both retriever calls get the same configuration map; the flag only picks whether
            // configuration may stand in for the ZooKeeper record.
            if (fallbackToConfig)
            {
                znode = m_masterNodeRetriever.getPgsqlMasterWithConfigFallback(m_configuration.toMap());
            }
            else
            {
                znode = m_masterNodeRetriever.getPgsqlMasterFromZookeeper(m_configuration.toMap());
            }

            // A null result, or a host the server node store cannot map to a node id, leaves
            // nodeId empty and ends in the IllegalStateException below.
            if (znode != null)
            {
                LOGGER.info("clustercontroller says current master is {}", znode);
                final String currentMaster = znode.getHost();
                nodeId = m_serverNodeStore.getNodeIdForCanonicalAddress(currentMaster);
            }
        }
        catch (Exception ex)
        {
            // Unchecked exceptions propagate unchanged and checked ones are wrapped, so callers of
            // getMasterNodeId need no throws clause.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }

        if (!nodeId.isPresent())
        {
            throw new IllegalStateException("Could not determine which of " + pgsqlInstances + " is the master instance");
        }

        return new NodeIdentifier(nodeId.get());
    }

    /**
     * Compute the current postgres topology from what postgres and other services exist in the cluster.
     */
    public TopologyDeployment getCurrentPostgresDeployment()
    {
        // The enumeration includes external services, so with external postgres enabled the
        // builder still finds a pgsql entry instead of failing on an empty topology.
        final TopologyDeployment currentDeployment = TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);

        // Asks for every postgres instance plus the cluster controller wherever one shares a node
        // with postgres; build throws if no pgsql entry exists.
        return new PostgresTopologyBuilder(currentDeployment, this)
            .withAllPostgresInstances()
            .withServiceOnAllPostgresNodes(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
            .build();
    }

    /**
     * Returns only the first postgres node, in getNodeIdentifiers order, that the requested
     * topology either omits or keeps without pgsql; if several were removed the rest are not
     * reported, and empty means every node still runs pgsql.
     */
    public Optional<NodeIdentifier> getRemovedPostgresNode(final TopologyDeployment postgresNodes, final VersionedTopology requestedTopology)
        throws Exception
    {
        for (NodeIdentifier nodeId : postgresNodes.getNodeIdentifiers())
        {
            final ClusterNode node = requestedTopology.getClusterNode(nodeId.getId());
            // A null node means the node itself is gone from the requested topology, which counts
            // as removing its postgres.
            if (node == null || !m_topologyService.isServicePresent(node.getServices(), ServiceConfiguration.PGSQL.getServiceName()))
            {
                LOGGER.debug("Postgres service was removed from {}.", nodeId);
                return Optional.of(nodeId);
            }
        }

        LOGGER.debug("No postgres services were removed.");
        return Optional.empty();
    }

    public String getCurrentNodeIdentifier()
    {
        return m_nodeInfoProvider.getUniqueNodeIdentifier();
    }

    /**
     * This flag decides whether PostgresTopologyBuilder.build takes the external path or the
     * managed path.
     */
    public boolean isExternalPgsqlEnabled()
    {
        return m_externalPostgresConfiguration.isEnabled();
    }
}
