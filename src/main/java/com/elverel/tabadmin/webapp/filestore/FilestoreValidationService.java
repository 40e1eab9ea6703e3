package com.elverel.tabadmin.webapp.filestore;

import com.google.common.collect.Sets;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tdfs.filestore.status.endpoint.FileStoreNodeState;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilestoreValidationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilestoreValidationService.class);

    public static final String BADPARAM_SUMMARY = "errors.bad_params.summary";
    public static final String DETAIL_FILESTORE_MULTIPLE_TOPOLOGY_VERSIONS = "filestore.errors.detail.multiple_topology_versions";
    public static final String DETAIL_FILESTORE_NOT_PRESENT_ON_NODE = "filestore.errors.detail.not_present_on_node";
    public static final String DETAIL_FILESTORE_NOT_RUNNING_ON_NODE = "filestore.errors.detail.not_running_on_node";

    public static final String DETAIL_FILESTORE_HA_WARNING = "filestore.errors.detail.ha_warning";
    public static final String DETAIL_FILESTORE_LAST_NODE = "filestore.errors.detail.cannot_remove_last_node";
    public static final String DETAIL_FILESTORE_INVALID_STATE_FOR_DECOMMISSION = "filestore.errors.detail.invalid_state_for_decommission";
    public static final String DETAIL_FILESTORE_NOT_DECOMMISSIONED = "filestore.errors.detail.node_not_decommisioned";
    public static final String DETAIL_FILESTORE_NODE_NOT_PRESENT = "filestore.errors.detail.no_node_present";
    public static final String DETAIL_FILESTORE_INVALID_STATE_FOR_TOPOLOGY_REMOVAL = "filestore.errors.detail.invalid_state_for_topology_removal";

    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final FilestoreClient m_filestoreClient;

    // These are filestore states that are valid for wanting to decommission the filestore
    private static final Set<String> VALID_FOR_DECOMMISSIONING = Sets.newHashSet(
            FileStoreNodeState.ACTIVE.toString(),
            FileStoreNodeState.ACTIVE_SYNCING.toString(),
            FileStoreNodeState.DECOMMISSION_FAILED_READ_ONLY.toString(),
            FileStoreNodeState.DECOMMISSIONING_READ_ONLY.toString(),
            FileStoreNodeState.DECOMMISSIONED_READ_ONLY.toString());

    // These are filestore states that are valid for continuing operation.
    public static final Set<String> ACTIVE_FILESTORE = Sets.newHashSet(
            FileStoreNodeState.ACTIVE.toString(),
            FileStoreNodeState.ACTIVE_SYNCING.toString(),
            NodeState.ReadWrite.toString());

    @Autowired
    public FilestoreValidationService(TopologyStore topologyStore, ServerNodeStore serverNodeStore, FilestoreClient filestoreClient) {
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_filestoreClient = filestoreClient;
    }

    /**
     * All nodes must share one topology version and each must run filestore in it; an unknown node
     * throws ResourceNotFoundException.
     */
    public void validateFilestoreNodeList(List<String> nodes) throws Exception {
        String topologyVersion = null;

        for (String nodeId : nodes) {
            String currentTopologyVersion = getNodeTopologyVersion(nodeId);

            // The first node's version becomes the reference; for an empty list it stays null and
            // is passed on as null. A node whose own version is null sets no reference, so a later
            // node with a version is compared against nothing and taken as the reference.
            if (topologyVersion == null) {
                topologyVersion = currentTopologyVersion;
            } else {
                // Versions are compared without regard to case, so "A1" and "a1" count as the same
                // version.
                if (!topologyVersion.equalsIgnoreCase(currentTopologyVersion)) {
                    LOGGER.error("Detected multiple topologyVersions for nodes that need to be decommissioned: {} and {}",
                            topologyVersion,
                            currentTopologyVersion);
                    throw new BadParameterException(DETAIL_FILESTORE_MULTIPLE_TOPOLOGY_VERSIONS);
                }
            }
        }

        // If a node doesn't have filestore, then fail
        verifyNodesHaveFilestore(topologyVersion, nodes);
    }

    /**
     * Determine the topology Version for a node.
     * @param nodeId - Node identifier
     * @return - TopologyVersion of the node's host.
     */
    private String getNodeTopologyVersion(String nodeId) {
        Optional<ZNode<Host>> node = m_serverNodeStore.getServerNode(nodeId);
        if (!node.isPresent()) {
            LOGGER.error("Node " + nodeId + " doesn't exist.");
            throw new ResourceNotFoundException("errors.resource_not_found.detail.node", nodeId);
        }

        Host host = node.get().getData();
        return host.getTopologyVersion();
    }

    /**
     * Verify that the nodes have filestore in the specified topology.
     * @param topologyVersion - Topology version to check for
     * @param nodes - List of nodes to check.
     * @throws Exception - Error
     */
    private void verifyNodesHaveFilestore(String topologyVersion, List<String> nodes) throws Exception {
        // The result of get() is not checked; if the topology version is not in the store, this
        // throws NoSuchElementException instead of a rest error.
        VersionedTopology versionedTopology = getVersionedTopology(topologyVersion).get();

        for (String nodeId : nodes) {
            if (!nodeHasFilestoreInTopology(nodeId, versionedTopology)) {
                String errorMessage = String.format("Filestore not found on node %s in topology version %s ",
                        nodeId,
                        topologyVersion);
                LOGGER.error(errorMessage);

                throw new BadParameterException(DETAIL_FILESTORE_NOT_PRESENT_ON_NODE, nodeId);
            }
        }
    }

    /**
     * Determine if the node has filestore in the specified topology.
     * @param nodeId - Node Id
     * @param topology - VersionedTopology to search
     * @return true if topology contains the node with filestore.
     */
    private boolean nodeHasFilestoreInTopology(String nodeId, VersionedTopology topology) {
        Optional<ControllerRequestedService> filestore = getFilestoreOnNodeInTopology(nodeId, topology);
        return filestore.isPresent();
    }

    /**
     * Retrieve the filestore on a node in the supplied topology when it exists.
     * @param nodeId - Node Id
     * @param topology - VersionedTopology in which to search
     * @return the filestore
     */
    private Optional<ControllerRequestedService> getFilestoreOnNodeInTopology(String nodeId, VersionedTopology topology) {
        ClusterNode clusterNode = topology.getClusterNode(nodeId);
        if (clusterNode != null && clusterNode.getServices() != null) {
            List<ControllerRequestedService> servicesOfInterest =
                    clusterNode.getServices()
                            .stream()
                            .filter(s -> s.getName().equalsIgnoreCase(ServiceConfiguration.FILESTORE.getServiceName()))
                            .collect(Collectors.toList());
            if (servicesOfInterest.isEmpty()) {
                return Optional.empty();
            }
            // When several services match the filestore name, only the first one in list order is
            // used.
            return Optional.ofNullable(servicesOfInterest.get(0));
        }
        return Optional.empty();
    }

    /**
     * get a versioned topology if it exists
     * @param topologyVersion - topology version to get
     * @return - versionedTopology
     * @throws Exception error
     */
    private Optional<VersionedTopology> getVersionedTopology(String topologyVersion) throws Exception {
        return m_topologyStore.getTopology(topologyVersion);
    }

    private Optional<ControllerRequestedService> getCurrentFilestoreOnNode(String nodeId) throws Exception {
        String currentTopologyVersion = getNodeTopologyVersion(nodeId);
        // A host with no topology version is treated as having no filestore, so validateTopology
        // skips it.
        if (currentTopologyVersion == null) {
            return Optional.empty();
        }

        Optional<VersionedTopology> currentTopology = getVersionedTopology(currentTopologyVersion);
        if (!currentTopology.isPresent()) {
            return Optional.empty();
        }

        return getFilestoreOnNodeInTopology(nodeId, currentTopology.get());
    }

    private Optional<NodeState> getFilestoreStatusOnHost(ControllerRequestedService currentFilestore, String nodeId) throws Exception {
        // Status is only queried for a filestore requested as ENABLED; any other requested state
        // gives an empty result without contacting the node.
        if (currentFilestore.getRequestedDeploymentState() != ControllerRequestedService.ControllerRequestedServiceState.ENABLED) {
            LOGGER.info("Tried to get filestore status for disabled filestore: {}.", currentFilestore.getRequestedDeploymentState());
            return Optional.empty();
        }

        return getFilestoreStatusOnHost(nodeId);
    }

    private Optional<NodeState> getFilestoreStatusOnHost(String nodeId) throws Exception {
        // Wrapped in a try .. catch because we don't care to fail the validation of filestore if we can't connect.
        // We can expect to have a mix of nodes reachable and not.
        try {
            // Any failure, including errors as well as exceptions, is turned into an empty result,
            // so callers cannot tell an unreachable node from other faults.
            NodeState filestoreStatus = m_filestoreClient.getFilestoreStatusOnHost(new NodeIdentifier(nodeId));
            return Optional.of(filestoreStatus);
        } catch (Throwable t) {
            LOGGER.warn("Unable to get filestore status on node {} due to exception {} ", nodeId, t.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Compare the provided topology with the filestore states reported by each node.
     *
     * removal: Throws an exception when the topology removes filestore from a node whose state is unknown
     * or which is not decommissioned.
     *
     * Throws FilestoreRecommissionRequiredException when a node keeps filestore in the topology
     * but has been decommissioned.
     *
     * @param topology - proposed versioned topology
     * @throws FilestoreRecommissionRequiredException
     * @throws Exception
     */
    public void validateTopology(VersionedTopology topology) throws FilestoreRecommissionRequiredException, Exception {
        // Nodes whose current topology has no filestore are skipped, so adding filestore to a new
        // node is never checked here.
        Set<String> nodesToRecommission = new HashSet<>();

        for (String nodeId : m_serverNodeStore.getServerNodes().keySet()) {
            LOGGER.info("Validating node " + nodeId);
            Optional<ControllerRequestedService> currentFilestore = getCurrentFilestoreOnNode(nodeId);

            if (!currentFilestore.isPresent()) {
                continue;
            }

            Optional<ControllerRequestedService> pendingFilestore = getFilestoreOnNodeFromTopology(topology, nodeId);
            Optional<NodeState> nodeState = getFilestoreStatusOnHost(currentFilestore.get(), nodeId);

            if (!pendingFilestore.isPresent()) { // removing a filestore node
                validateAndThrowRemovingFilestore(nodeState, nodeId);
                continue;
            }

            // Only a node that keeps filestore in the new topology and reports
            // DecommissionedReadOnly is collected; an unknown state is let through here, unlike on
            // removal.
            if (nodeState.isPresent() && NodeState.DecommissionedReadOnly == nodeState.get()) {
                nodesToRecommission.add(nodeId);
            }
        }

        // All nodes are checked before throwing, so the exception lists every node needing
        // recommission at once; a removal error on any node is thrown first and stops the loop.
        if (nodesToRecommission.size() > 0) {
            throw new FilestoreRecommissionRequiredException(nodesToRecommission);
        }
    }

    private void validateAndThrowRemovingFilestore(Optional<NodeState> nodeState, String nodeId) {
        // An empty state can mean the filestore is not ENABLED in the current topology or the node
        // could not be reached; either way removal is refused.
        if (!nodeState.isPresent()) {
            // Fail the validation if the filestore status can't be retrieved.
            LOGGER.error("Error getting state of filestore. Unable to remove without knowing state.");
            throw new RestException(RestApiErrorResponseCode.SERVER_NEEDS_TO_BE_STARTED,
                    "errors.server_needs_to_be_started.summary",
                    DETAIL_FILESTORE_INVALID_STATE_FOR_TOPOLOGY_REMOVAL,
                    nodeId,
                    ServiceConfiguration.FILESTORE.getServiceName()
            );
        }

        if (NodeState.DecommissionedReadOnly != nodeState.get()) {
            LOGGER.error("Unable to remove filestore from node {} when state is {}.", nodeId, nodeState);
            // We will not allow editing topology to remove the filestore unless it is fully decommissioned.
            throw new ResourceConflictRestException(
                    RestApiErrorResponseCode.FILESTORE_NEEDS_TO_BE_DECOMMISSIONED,
                    DETAIL_FILESTORE_NOT_DECOMMISSIONED,
                    ServiceConfiguration.FILESTORE.getServiceName(),
                    nodeId,
                    ServiceConfiguration.HYPER.getServiceName()
            );
        }
    }

    private Optional<ControllerRequestedService> getFilestoreOnNodeFromTopology(VersionedTopology topology, String nodeId) {
        ClusterNode node = topology.getClusterNode(nodeId);

        if (node == null) {
            return Optional.empty();
        }

        // Unlike getFilestoreOnNodeInTopology, a null service list here is not guarded.
        return node.getServices().stream().filter(s -> s.getName().equalsIgnoreCase(ServiceConfiguration.FILESTORE.getServiceName())).findAny();
    }

    /**
     * Validate the active filestore nodes and the nodes being decommissioned.
     *
     * @param nodesToDecommission - List of node names that will be decommissioned
     * @param filestoreStates - Map of node names with filestore deployment and topology state
     * @param failOnHaWarnings - boolean flag to only throw the HA warning when requested.
     * @throws Exception
     */
    public void validateNodesForDecommissioning(List<String> nodesToDecommission, Map<String, String> filestoreStates, boolean failOnHaWarnings) throws Exception {
        // If we hit nodes that we're going to decommission, fail if the topology state isn't good enough.
        for (String nodeToDecommission : nodesToDecommission) {
            // The map passed in loses every node in nodesToDecommission, so the caller's map is
            // changed; a node missing from the map yields a null state, which is not in
            // VALID_FOR_DECOMMISSIONING and so fails.
            String state = filestoreStates.remove(nodeToDecommission);
            LOGGER.debug("Filestore validation processing node {} with status {} for decommission.", nodeToDecommission, state);

            if (!VALID_FOR_DECOMMISSIONING.contains(state)) {
                LOGGER.error("Decommission validation error: state {} is invalid for decommissioning.", state);
                throw new RestException(
                        RestApiErrorResponseCode.FILESTORE_CANNOT_DECOMMISSION,
                        BADPARAM_SUMMARY,
                        DETAIL_FILESTORE_INVALID_STATE_FOR_DECOMMISSION,
                        nodeToDecommission);
            }
        }

        // We want to validate that we have at least 1 active node, otherwise no filestore nodes will be available after decommission.
        int validFilestoreNodesLeft = 0;

        // At this point, nodesToDecommission have been removed from the filestoreStates Map, so the remaining ones are ones that will be active
        for (Map.Entry<String, String> entry : filestoreStates.entrySet()) {
            String nodeId = entry.getKey();
            LOGGER.debug("Filestore validation processing node {} with filestore state {}", nodeId, entry.getValue());
            // Query the filestore on the node for its current state.
            Optional<NodeState> filestoreState = getFilestoreStatusOnHost(nodeId);
            if (filestoreState.isPresent() && ACTIVE_FILESTORE.contains(filestoreState.get().toString())) {
                LOGGER.debug("Validation found an active filestore node that will remain active: {}", nodeId);
                validFilestoreNodesLeft++;
            }
        }

        // Not having even 1 active node left is always an error.
        if (validFilestoreNodesLeft < 1) {
            LOGGER.error("Failing decommissioning validation, since we cannot allow all filestore nodes to be removed.");
            throw new RestException(
                    RestApiErrorResponseCode.FILESTORE_CANNOT_DECOMMISSION,
                    BADPARAM_SUMMARY,
                    DETAIL_FILESTORE_LAST_NODE);
        }

        // Fewer than 2 active nodes leaves filestore without HA; fail only when requested.
        if (validFilestoreNodesLeft < 2 && failOnHaWarnings) {
            LOGGER.error("Failing decommissioning validation, since not enough filestore nodes are left for HA.");
            throw new RestException(
                    RestApiErrorResponseCode.FILESTORE_CANNOT_DECOMMISSION,
                    BADPARAM_SUMMARY,
                    DETAIL_FILESTORE_HA_WARNING);
        }
    }

}
