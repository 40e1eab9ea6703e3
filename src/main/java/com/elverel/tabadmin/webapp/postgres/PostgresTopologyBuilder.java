package com.elverel.tabadmin.webapp.postgres;

import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Build TopologyDeployment for Postgres nodes.
 */
public class PostgresTopologyBuilder
{
    private final TopologyDeployment m_currentTopology;
    private final PostgresTopologyHelper m_postgresTopologyHelper;

    private boolean m_withAllPostgresInstances = false;
    private boolean m_withMasterPostgresInstance = false;

    private List<String> m_servicesOnAllPostgresNodes = new ArrayList<>();
    private List<String> m_servicesOnMasterPostgresNode = new ArrayList<>();

    public PostgresTopologyBuilder(
        TopologyDeployment currentTopology,
        PostgresTopologyHelper postgresTopologyHelper)
    {
        m_currentTopology = currentTopology;
        m_postgresTopologyHelper = postgresTopologyHelper;
    }

    /**
     * The resulting TopologyDeployment should include postgres on all nodes.
     */
    public PostgresTopologyBuilder withAllPostgresInstances()
    {
        m_withAllPostgresInstances = true;
        return this;
    }

    /**
     * The resulting TopologyDeployment should include postgres on the master node only.
     */
    public PostgresTopologyBuilder withMasterPostgresInstance()
    {
        m_withMasterPostgresInstance = true;
        return this;
    }

    /**
     * The resulting TopologyDeployment should include a service instance running on the same node as any postgres instance.
     *
     * @param service the name of the service to include in the TopologyDeployment.
     */
    public PostgresTopologyBuilder withServiceOnAllPostgresNodes(String service)
    {
        m_servicesOnAllPostgresNodes.add(service);
        return this;
    }

    /**
     * The resulting TopologyDeployment should include a service instance running on the same node as the master instance.
     *
     * @param service the name of the service to include in the TopologyDeployment.
     */
    public PostgresTopologyBuilder withServiceOnMasterPostgresNode(String service)
    {
        m_servicesOnMasterPostgresNode.add(service);
        return this;
    }

    /**
     * Build the TopologyDeployment with the provided configuration.
     */
    public TopologyDeployment build()
    {
        // Exactly one of the two modes must be chosen; setting neither or both fails here, before
        // any topology lookup.
        if (m_withMasterPostgresInstance == m_withAllPostgresInstances)
        {
            throw new IllegalArgumentException("Must include 1 of: All postgres nodes, or master node only.");
        }

        // Services for all postgres nodes only make sense when every postgres node is included, so
        // this combination is rejected.
        if (m_withMasterPostgresInstance && !m_servicesOnAllPostgresNodes.isEmpty())
        {
            throw new IllegalArgumentException("Can't include services on non-master node if you aren't including non-master postgres.");
        }

        // External postgres has no cluster node of its own, so the current node takes the place of
        // the postgres node.
        return m_postgresTopologyHelper.isExternalPgsqlEnabled()
            ? getExternalPostgresTopologyDeployment()
            : getManagedPostgresTopologyDeployment();
    }

    /**
     * Construct a topology with the appropriate services, for an external Postgres deployment. The current node
     * stands in as both the postgres node and the master node when picking the services to add.
     */
    private TopologyDeployment getExternalPostgresTopologyDeployment()
    {
        // The result starts as the PGSQL instances and is then grown by merging in the requested
        // companion services.
        TopologyDeployment resultingTopology = m_currentTopology.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());

        if (resultingTopology.isEmpty())
        {
            throw new IllegalStateException("There is no external postgres node configured in the cluster!");
        }

        final NodeIdentifier currentNodeId = new NodeIdentifier(m_postgresTopologyHelper.getCurrentNodeIdentifier());
        // With external postgres there is just one target node, the current node, so it serves as
        // both "all postgres nodes" and "master".
        final Set<NodeIdentifier> targetNodeIds = Collections.singleton(currentNodeId);

        // Add services associated with the "virtual" postgres node
        addServicesForPostgresNodes(targetNodeIds, m_currentTopology, resultingTopology,
                                    nodeIdentifier -> true,
                                    serviceName -> m_servicesOnAllPostgresNodes.contains(serviceName));

        // Add services associated with the "virtual" master node (again, the current node)
        addServicesForPostgresNodes(targetNodeIds, m_currentTopology, resultingTopology,
                                    nodeIdentifier -> nodeIdentifier.equals(currentNodeId),
                                    serviceName -> m_servicesOnMasterPostgresNode.contains(serviceName));

        return resultingTopology;
    }

    /**
     * Construct a topology with the appropriate services on normal Postgres nodes in the cluster.
     */
    private TopologyDeployment getManagedPostgresTopologyDeployment()
    {
        TopologyDeployment resultingTopology = m_currentTopology.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());

        if (resultingTopology.isEmpty())
        {
            throw new IllegalStateException("There are no postgres nodes in the cluster!");
        }

        // The master is resolved before narrowing to master-only, because filterByNode below needs
        // its id.
        final NodeIdentifier masterNodeId = m_postgresTopologyHelper.getMasterNodeId(resultingTopology);

        if (m_withMasterPostgresInstance)
        {
            resultingTopology = resultingTopology.filterByNode(masterNodeId.getId());
        }

        // Add services associated with all the postgres nodes
        addServicesForPostgresNodes(resultingTopology.getNodeIdentifiers(), m_currentTopology, resultingTopology,
                                    nodeIdentifier -> true,
                                    serviceName -> m_servicesOnAllPostgresNodes.contains(serviceName));

        // Add services associated with the master postgres node
        addServicesForPostgresNodes(resultingTopology.getNodeIdentifiers(), m_currentTopology, resultingTopology,
                                    nodeIdentifier -> nodeIdentifier.equals(masterNodeId),
                                    serviceName -> m_servicesOnMasterPostgresNode.contains(serviceName));

        return resultingTopology;
    }

    /**
     * For each target node accepted by the node predicate, merge into the result topology the services of the current
     * topology that run on that node and are accepted by the service predicate.
     */
    private static void addServicesForPostgresNodes(Set<NodeIdentifier> targetNodeIds,
                                                    TopologyDeployment currentTopology,
                                                    TopologyDeployment resultTopology,
                                                    Predicate<NodeIdentifier> nodeIdPredicate,
                                                    Predicate<String> servicePredicate)
    {
        targetNodeIds
            .stream()
            .filter(nodeIdPredicate)
            .forEach(pgNodeId ->
            {
                resultTopology
                    .merge(currentTopology
                               .filterByServiceIdentity((nodeId, serviceIdentity) ->
                                                            pgNodeId.getId().equalsIgnoreCase(nodeId)
                                                            && servicePredicate.test(serviceIdentity.getBaseName())));
            });
    }
}
