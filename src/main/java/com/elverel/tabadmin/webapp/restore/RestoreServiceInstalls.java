/*
 * Picks which service instances a backup or restore works on, and brings the maintenance services
 * it needs up and down around that work. filterServices narrows a full deployment (from the
 * enumerate methods) to one instance of each single-instance service plus the pgsql instance on
 * the master node. enableServices works out where databasemaintenance and backuprestore should
 * run, enables them through TopologyService and blocks on ServiceStatusWatcher until they settle,
 * disabling the same set if that fails. The siteimportexport pair and disableServices follow the
 * same enable-or-disable-then-wait pattern, and the public ones log failures and rethrow them,
 * wrapping checked exceptions in RuntimeException.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobConstants;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Adds the backuprestore service to the topology if necessary and enables both backuprestore and databasemaintenance.
@Component
public class RestoreServiceInstalls {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreServiceInstalls.class);
    /**
     * Resolved once from the service configuration; used as the service added to pgsql nodes and
     * as the key for looking up its nodes when disabling.
     */
    private static final String DATABASE_MAINTENANCE_APP = ServiceConfiguration.DATABASEMAINTENANCE.getServiceName();
    private final ServiceEnvironment m_serviceEnvironment;
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final NodeInfoProvider m_nodeInfoProvider;
    /**
     * Source of the node choice when the current node holds none of a single-instance service's
     * instances; a seeded Random makes that choice repeatable.
     */
    private final Random m_random;
    private final PostgresTopologyHelper m_postgresTopologyHelper;

    @Autowired
    public RestoreServiceInstalls(ServiceEnvironment serviceEnvironment,
                                  TopologyService topologyService, ServiceStatusWatcher statusWatcher,
                                  ServerNodeStore serverNodeStore, TopologyStore topologyStore, NodeInfoProvider nodeInfoProvider, Random random, PostgresTopologyHelper postgresTopologyHelper) {
        m_serviceEnvironment = serviceEnvironment;
        m_topologyService = topologyService;
        m_statusWatcher = statusWatcher;
        m_serverNodeStore = serverNodeStore;
        m_topologyStore = topologyStore;
        m_nodeInfoProvider = nodeInfoProvider;
        m_random = random;
        m_postgresTopologyHelper = postgresTopologyHelper;
    }

    /**
     * Enumerates all of the services and their instances on all of the nodes.
     */
    public TopologyDeployment enumerateServicesOnNodes() {
        return TopologyDeployment.enumerateServicesOnNodes(m_serverNodeStore, m_topologyStore);
    }

    /**
     * Enumerates all of the services and their instances on all of the nodes as well as ones external to the cluster.
     */
    public TopologyDeployment enumerateServicesOnNodesIncludingExternal() {
        return TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);
    }

    /**
     * Select the service instances to back up and restore from the provided TopologyDeployment.
     * For some services where only a single instance is to be backed up this method will choose the best instance
     * based on whether an instance is available on this node.
     */
    public TopologyDeployment filterServices(TopologyDeployment deployment) {

        TopologyDeployment singleInstanceServices = new TopologyDeployment();
        // Only services in this list are carried over, plus master pgsql below, so every other
        // service in the input is dropped from the result. A service with zero or one instance is
        // merged as filtered, without choosing a node.
        for (String serviceName : RestoreJobConstants.SERVICES_TO_RESTORE_ONLY_ONE_INSTANCE) {
            TopologyDeployment instances = deployment.filterByServiceName(serviceName);
            if (instances.size() > 1) {
                // Narrowing to one node first lets the current node win when it has an instance.
                instances = chooseInstancesOnSingleNode(instances);
                if (instances.size() > 1) {
                    // The chosen node may still hold more than one instance of the service.
                    // Pick the first identity to restore and disregard the other instances.
                    ServiceIdentity firstServiceIdentity = instances.getServiceIdentities().values().iterator().next();
                    instances = instances.filterByServiceIdentity((node, identity) -> firstServiceIdentity.equals(
                            identity));
                }
            }
            singleInstanceServices.merge(instances);
        }
        // Pgsql is chosen by master node rather than by the current node, so it is added
        // separately from the loop.
        singleInstanceServices.merge(getMasterPostgresInstance(deployment));
        return singleInstanceServices;
    }

    private TopologyDeployment chooseInstancesOnSingleNode(TopologyDeployment instances) {
        // Repeats the caller's size check so the method is correct on its own; a single instance
        // is returned unchanged.
        if (instances.size() > 1) {
            String thisHostName = m_nodeInfoProvider.getUniqueNodeIdentifier();
            String chosenNode;
            // Example: instances on nodeA and nodeB; if this node is nodeB, nodeB is kept,
            // otherwise a random one of the two is.
            if (instances.getNodes().contains(thisHostName)) {
                chosenNode = thisHostName;
            } else {
                chosenNode = chooseRandomNode(instances);
            }
            return instances.filterByNode(chosenNode);
        }
        return instances;
    }

    private String chooseRandomNode(TopologyDeployment instances) {
        // Copied into a list so it can be indexed; nextInt(n) returns 0 to n-1, so with three
        // nodes a draw of 2 selects the third in the set's iteration order.
        ImmutableList<String> nodeNames = ImmutableList.copyOf(instances.getNodes());
        return nodeNames.get(m_random.nextInt(nodeNames.size()));
    }

    TopologyDeployment getMasterPostgresInstance(TopologyDeployment deployment) {
        // Filtering by node first and then by service name leaves only pgsql on the master node;
        // other services there are dropped.
        NodeIdentifier masterNodeId = m_postgresTopologyHelper.getMasterNodeId(deployment);
        return deployment.filterByNode(masterNodeId.getId())
            .filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());
    }

    /**
     * computes services needed to be enabled on nodes.
     */
    TopologyDeployment getServicesToEnable(Set<String> nodes) throws Exception {
        // The databasemaintenance entries are built first, and backuprestore is then added into
        // the same deployment as instance 0 at the current environment version.
        TopologyDeployment servicesToEnable = computeNodesNeedingDbMaintenance(nodes);

        // Always enable the backup restore service on the given nodes.
        servicesToEnable.addServiceOnNodes(nodes,
                RestoreJobConstants.BACKUP_RESTORE_SERVICE,
                0,
                m_serviceEnvironment.getVersion());
        return servicesToEnable;
    }

    /**
     * Enables the following services: database maintenance on nodes hosting postgres
     * and backuprestore on designated nodes.
     *
     * If enabling fails after the services to enable have been computed,
     * those services are disabled to eliminate the possibility of orphaned maintenance services.
     * @return the enabled services
     */
    public TopologyDeployment enableServices(Set<String> nodes) {
        // Stays null if computing the services throws, which tells the catch block that nothing
        // was enabled and nothing needs disabling.
        TopologyDeployment servicesToEnable = null;
        try {
            servicesToEnable = getServicesToEnable(nodes);
            // getNodes covers every node in the deployment, so this set includes the backuprestore
            // nodes as well as the pgsql ones.
            Set<String> dbNodes = ImmutableSet.copyOf(servicesToEnable.getNodes());
            LOGGER.debug("Enabling the {} service on {}; and {} on [{}]",
                    RestoreJobConstants.BACKUP_RESTORE_SERVICE,
                    nodes,
                    DATABASE_MAINTENANCE_APP,
                    dbNodes);
            // Enables the instances and waits for their status, so on return they have settled or
            // an exception was thrown.
            enableMaintenanceServices(servicesToEnable);

            return servicesToEnable;
        } catch (Exception e) {
            LOGGER.error("Failed to enable " + RestoreJobConstants.BACKUP_RESTORE_SERVICE + " and/or " +
                    DATABASE_MAINTENANCE_APP,
                e);
            if (servicesToEnable != null) {
                LOGGER.debug("Disabling backuprestore and databasemaintenance as they failed to enable");
                // Rolls back with the same deployment that was being enabled, so the disable
                // predicate matches exactly those instances.
                disableServices(servicesToEnable);
            }
            // Runtime exceptions and errors propagate unchanged; checked ones are wrapped so the
            // method needs no throws clause.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Enables un-clustered service siteimportexport on the given nodes
     */
    public void enableSiteMaintenanceService(Set<String> nodes) {
        try {
            // A one-service deployment on the given nodes; unlike enableServices, nothing is
            // disabled again if enabling fails.
            TopologyDeployment servicesToEnable = new TopologyDeployment();
            servicesToEnable.addServiceOnNodes(nodes,
                "siteimportexport",
                0,
                m_serviceEnvironment.getVersion());
            LOGGER.debug("Enabling {} on [{}]",
                "siteimportexport",
                nodes);
            enableMaintenanceServices(servicesToEnable);
        } catch (Exception e) {
            LOGGER.error(
                "Failed to enable site maintenance service on node {}",
                nodes);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Disables un-clustered service siteimportexport on the given nodes
     */
    public void disableSiteMaintenanceService(Set<String> nodes) {
        try {
            // Built the same way as in enableSiteMaintenanceService, so the predicate targets the
            // same instances that were enabled.
            TopologyDeployment servicesToDisable = new TopologyDeployment();
            servicesToDisable.addServiceOnNodes(nodes,
                "siteimportexport",
                0,
                m_serviceEnvironment.getVersion());
            LOGGER.debug("Disabling {} on [{}]",
                "siteimportexport",
                nodes);

            // Disables the instances, then waits on the status watcher filtered to the same
            // predicate so the method returns only after they have settled.
            m_topologyService.disableServiceInstances(servicesToDisable.getServicePredicate());
            m_statusWatcher
                .getBuilder()
                .withServiceFilter(servicesToDisable.getServicePredicate())
                .waitForServices();
        } catch (Exception e) {
            LOGGER.error(
                "Failed to disable site maintenance service on node {}",
                nodes);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    public void enableMaintenanceServices(TopologyDeployment servicesToEnable) throws Exception {
        // One predicate drives both enabling and the watcher filter, so the wait covers exactly
        // the instances just enabled. Exceptions propagate to the caller without logging here.
        m_topologyService.enableMaintenanceInstances(servicesToEnable.getServicePredicate());
        m_statusWatcher.getBuilder().withServiceFilter(servicesToEnable.getServicePredicate()).waitForServices();
    }

    /**
     * Disables the given services (database maintenance and backuprestore)
     * and waits for them to stop.
     */
    public void disableServices(TopologyDeployment servicesEnabled) {
        try {
            // Maps each service name to its nodes; ImmutableMultimap.get returns an empty
            // collection for a service that is absent, so the joined list is empty rather than
            // failing.
            ImmutableMultimap<String, String> nodesPerService = servicesEnabled.getNodesPerService();
            LOGGER.info("Disabling {} from '{}'; and {} from '{}'",
                    RestoreJobConstants.BACKUP_RESTORE_SERVICE,
                    nodesPerService.get(RestoreJobConstants.BACKUP_RESTORE_SERVICE).stream().collect(
                            Collectors.joining(", ")),
                    DATABASE_MAINTENANCE_APP,
                    nodesPerService.get(DATABASE_MAINTENANCE_APP).stream().collect(Collectors.joining(", ")));

            // Disable comes before the wait, and the wait uses the same predicate, so it blocks
            // until these instances have stopped.
            m_topologyService.disableServiceInstances(servicesEnabled.getServicePredicate());
            LOGGER.info("Waiting for {} services to stop.", servicesEnabled);
            m_statusWatcher
                    .getBuilder()
                    .withServiceFilter(servicesEnabled.getServicePredicate())
                    .waitForServices();
        } catch (Exception e) {
            LOGGER.error("Failed to disable " + RestoreJobConstants.BACKUP_RESTORE_SERVICE + " and/or " +
                    DATABASE_MAINTENANCE_APP, e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * @param nodes candidate nodes; those hosting pgsql get the database maintenance service.
     *              With external pgsql only the current node gets it.
     */
    private TopologyDeployment computeNodesNeedingDbMaintenance(Set<String> nodes) throws Exception {
        TopologyDeployment servicesToEnable = new TopologyDeployment();
        // With external pgsql the nodes argument is ignored and only the current node gets
        // databasemaintenance.
        if (m_postgresTopologyHelper.isExternalPgsqlEnabled()) {
            String currentNodeId = m_nodeInfoProvider.getUniqueNodeIdentifier();
            servicesToEnable.addService(currentNodeId, DATABASE_MAINTENANCE_APP, 0, m_serviceEnvironment.getVersion());
            LOGGER.info("Using external pgsql. Adding dbmaintenance on the current node {}", currentNodeId);
        } else {
            // Node id to cluster node record, used to check which candidate nodes host pgsql.
            Map<String, ClusterNode> currentTopologies = m_topologyService.getCurrentTopology();
            for (String nodeId : nodes) {
                ClusterNode node = currentTopologies.get(nodeId);
                // Example: nodes {n1, n2, n3} where n1 has pgsql, n2 has not and n3 is absent from
                // the topology; only n1 gets databasemaintenance, n2 is logged and n3 is warned
                // about.
                if (node != null) {
                    // Matches by service name, so any pgsql service on the node qualifies
                    // regardless of instance number.
                    boolean nodeHasPgsql = node.getServices().stream()
                            .anyMatch(s -> s.getName().equals(ServiceConfiguration.PGSQL.getServiceName()));
                    if (nodeHasPgsql) {
                        LOGGER.info("Node {} has pgsql. Adding dbmaintenance", nodeId);
                        servicesToEnable
                                .addService(nodeId, DATABASE_MAINTENANCE_APP, 0, m_serviceEnvironment.getVersion());
                    } else {
                        LOGGER.debug("Node {} with does not have pgsql", nodeId);
                    }
                } else {
                    LOGGER.warn("Node {} has no ClusterNode record", nodeId);
                }
            }
        }

        // May be empty when no candidate node hosts pgsql; getServicesToEnable still adds
        // backuprestore to it.
        return servicesToEnable;
    }
}
