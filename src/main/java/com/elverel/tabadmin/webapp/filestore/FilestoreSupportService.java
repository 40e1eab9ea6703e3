/*
 * Coordinates the filestore service across the cluster using the injected topology, status and
 * validation services. enableFilestore and disableFilestore form a pair: the Optional returned by
 * the first must be handed to the second, and an empty Optional makes disabling a no-op. The
 * filestore-removal methods build a change from the pending topology and submit it. Only one of
 * them runs filestore validation. Decommission and recommission calls go to the filestore client,
 * and recommission then puts the node's filestore back into the pending topology. The class keeps
 * no mutable state of its own.
 */
package com.elverel.tabadmin.webapp.filestore;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilestoreSupportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilestoreSupportService.class);
    private static final String FILESTORE_SERVICE_NAME = ServiceConfiguration.FILESTORE.getServiceName();
    /**
     * Matches on the service's base name with case-sensitive equals and ignores the node id
     * argument.
     */
    private static final BiPredicate<String, ServiceIdentity> FILESTORE_PREDICATE = (nodeId, si)
            -> FILESTORE_SERVICE_NAME.equals(si.getBaseName());
    private final TopologyService m_topologyService;
    private final ServerNodeStore m_serverNodeStore;
    private final TopologyStore m_topologyStore;
    private final ServiceStatusWatcher m_statusWatcher;
    private final FilestoreValidationService m_filestoreValidationService;
    private final FilestoreClient m_filestoreClient;

    @Autowired
    public FilestoreSupportService(TopologyService topologyService, ServerNodeStore serverNodeStore,
            TopologyStore topologyStore,
            ServiceStatusWatcher statusWatcher,
            FilestoreValidationService filestoreValidationService,
            FilestoreClient filestoreClient) {
        m_topologyService = topologyService;
        m_serverNodeStore = serverNodeStore;
        m_topologyStore = topologyStore;
        m_statusWatcher = statusWatcher;
        m_filestoreValidationService = filestoreValidationService;
        m_filestoreClient = filestoreClient;
    }

    /**
     * Static so that callers holding only a deployment can narrow it to the filestore service
     * without an instance.
     */
    public static TopologyDeployment getFilestoreInstances(TopologyDeployment currentTopology) {
        // Collect filestore instances.
        return currentTopology.filterByServiceName(FILESTORE_SERVICE_NAME);
    }
    
    /**
     * Enables filestore if it is not already running.
     * @return The Optional object that will contain the state object needed for
     * disabling filestore only if it was needed to enable filestore on the
     * cluster.  Otherwise, the Optional will be empty.
     */
    public Optional<StatefulTopologyHelper> enableFilestore() {
        // Builds a fresh deployment snapshot from the node store and topology store on every call,
        // then uses the overload below.
        final TopologyDeployment currentTopology = TopologyDeployment.enumerateServicesOnNodes(m_serverNodeStore, m_topologyStore);
        return enableFilestore(currentTopology);
    }

    /**
     * Enables filestore if it is not already running.
     * @param currentTopology
     * @return The Optional object that will contain the state object needed for
     * disabling filestore only if it was needed to enable filestore on the
     * cluster.  Otherwise, the Optional will be empty.
     */
    public Optional<StatefulTopologyHelper> enableFilestore(TopologyDeployment currentTopology) {
        // The check uses the requested deployment state (ENABLED), not the observed running
        // status. If no filestore instances exist, anyMatch is false, so a helper is still built
        // over the empty deployment. Unchecked exceptions are rethrown as they are, and checked
        // ones are wrapped in RuntimeException after logging.
        try {
            // Collect filestore instances.
            TopologyDeployment filestoreInstances = getFilestoreInstances(currentTopology);

            // Check if filestore is already running anywhere.  No need to start it again.
            boolean anyRunning = filestoreInstances.getServicesPerNode().values().stream()
                    .anyMatch(s -> s.getRequestedDeploymentState()
                            == ControllerRequestedService.ControllerRequestedServiceState.ENABLED);

            // Returning empty tells disableFilestore to leave the service running, because this
            // call did not start it.
            if (anyRunning) {
                LOGGER.info("Detected running filestore on the cluster.");
                return Optional.empty();
            }

            // The helper keeps the filestore instances it enabled, so the same object can later
            // disable exactly those.
            StatefulTopologyHelper state = new StatefulTopologyHelper(filestoreInstances);
            LOGGER.info("Enabling the filestore service on all nodes");
            state.doEnableServices(m_topologyService);

            LOGGER.info("Waiting for the filestore service to respond");
            // Waiting here means the caller gets the state only once the services respond.
            state.doWaitForServices(m_statusWatcher);
            return Optional.of(state);
        } catch (Exception e) {
            LOGGER.error("Failed to enable the following service: " + FILESTORE_SERVICE_NAME, e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    public void validateFilestoreNodeList(List<String> nodes) throws Exception {
        // A null list fails here with NullPointerException before any validation runs.
        Preconditions.checkNotNull(nodes);
        m_filestoreValidationService.validateFilestoreNodeList(nodes);
    }

    public void decommissioningValidation(List<String> nodesToDecommission, boolean failOnHaWarnings) throws Exception {
        // The validator receives the live filestore states together with the nodes to
        // decommission.
        Map<String, String> filestoreStates = getCurrentlyStartedFilestoreNodes();
        m_filestoreValidationService.validateNodesForDecommissioning(nodesToDecommission, filestoreStates, failOnHaWarnings);
    }

    /**
     * Flattens the status table into a map from row key to cell value. Collectors.toMap throws
     * IllegalStateException if two cells share a row key, for example two filestore columns in one
     * row.
     */
    public Map<String, String> getCurrentlyStartedFilestoreNodes() {
        Table<String, String, String> detailedServiceStates = m_statusWatcher
                .getDetailedStateOfRunningServices(FILESTORE_PREDICATE);
        return detailedServiceStates.cellSet().stream()
                .collect(Collectors.toMap(Table.Cell::getRowKey, Table.Cell::getValue));
    }

    /**
     * Matches services by exact, case-sensitive name through the set. Every listed node found in
     * the pending topology adds an entry, even if its filestore set is empty. Missing nodes are
     * logged and skipped, and all removals go to the topology service in one call.
     */
    public void removeFilestoreFromPendingTopology(List<String> nodes) throws Exception {
        Set<String> removeServices = Sets.newHashSet(FILESTORE_SERVICE_NAME);

        VersionedTopology topology = m_topologyService.getPendingTopology();
        TopologyDeployment deployment = new TopologyDeployment();

        for (String node : nodes) {
            ClusterNode originalNode = topology.getClusterNode(node);
            if (originalNode == null) {
                LOGGER.warn("Node {} not found in the pending topology", node);
                continue;
            }

            final Set<ControllerRequestedService> servicesToRemove = originalNode.getServices().stream()
                    .filter(service -> removeServices.contains(service.getName()))
                    .collect(Collectors.toSet());

            deployment.addServices(node, servicesToRemove);
        }

        m_topologyService.removePendingServices(deployment);
    }

    /**
     * This method is used to remove filestore from pending topology without
     * filestore topology validation.
     * Use this method only if the filestore has already been decommissioned from
     * nodes to be removed.
     *
     * @param nodes the list of node ID to have filestore process removed.
     * @throws Exception
     */
    public void removeFilestoreFromPendingBypassValidation(List<String> nodes) throws Exception {
        // Edits are made on the result of copy() and take effect only when the topology is passed
        // to the bypass update below. Service names are matched case-insensitively here.
        VersionedTopology topology = m_topologyService.getPendingTopology().copy();

        for (String nodeId : nodes) {
            ClusterNode pendingNode = topology.getClusterNode(nodeId);
            if (pendingNode == null) {
                LOGGER.warn("Node {} not found in the pending topology", nodeId);
                continue;
            }

            pendingNode.getServices().removeIf(s -> ServiceConfiguration.FILESTORE.getServiceName().equalsIgnoreCase(s.getName()));
        }

        m_topologyService.updatePendingTopologyBypassFilestoreValidation(topology, false);
    }

    /**
     * Expects the Optional returned by enableFilestore. It stops the services first and then waits
     * for them to stop, and wraps failures the same way as enableFilestore.
     */
    public void disableFilestore(Optional<StatefulTopologyHelper> state) {
        // If Optional is empty then unit was already running.  Skip disabling.
        if (!state.isPresent()) {
            LOGGER.info("Filestore was already running.  No need to stop it.");
            return;
        }

        try {
            LOGGER.info("Disabling filestore on the cluster.");
            state.get().doDisableServices(m_topologyService);
            LOGGER.info("Waiting for filestore services to stop");
            state.get().doWaitForDisabledServicesToStop(m_statusWatcher);
        } catch (Exception e) {
            LOGGER.error("Failed to disable filestore due to following reasons: ", e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    public void prepareHostForDecommissioning(NodeIdentifier nodeId) throws Exception {
        m_filestoreClient.prepareHostForDecommissioning(nodeId);
    }

    public void decommissionHost(NodeIdentifier nodeId) throws Exception {
        m_filestoreClient.decommissionHost(nodeId);
    }

    /**
     * The filestore is added back to the pending topology only if the client call returns without
     * throwing.
     */
    public void recommissionHost(NodeIdentifier nodeId) throws Exception {
        m_filestoreClient.recommissionHost(nodeId);
        addFilestoreToPendingTopology(nodeId.getId());
    }

    /**
     * The node must exist in the current topology, otherwise currentNode is null and forEach
     * throws NullPointerException. The node's filestore entries from the current topology are
     * copied, matched case-insensitively, into a deployment that is added as pending services.
     */
    private void addFilestoreToPendingTopology(String nodeId) throws Exception {
        final Map<String, ClusterNode> currentTopology = m_topologyService.getCurrentTopology();
        final ClusterNode currentNode = currentTopology.get(nodeId);

        final TopologyDeployment deployment = new TopologyDeployment();
        currentNode.getServices().forEach(s -> {
            if (ServiceConfiguration.FILESTORE.getServiceName().equalsIgnoreCase(s.getName())) {
                deployment.addService(nodeId, s);
            }
        });

        m_topologyService.addPendingServices(deployment);
    }
}
