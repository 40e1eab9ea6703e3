/*
 * Exposes cluster host records held in a ServerNodeStore as NodeInfoType view models and writes
 * changes back to that store. Reads fetch a map of node ID to Host from the store, filter it and
 * convert each entry with convertInternalModelToViewModel. Writes read the current ZNode, copy its
 * Host into a Host.Builder, override selected fields and hand the result to writeHostNode together
 * with the ZNode's stat version. Configuration and topology versions are checked against
 * ConfigurationService and TopologyService before being stamped onto nodes, and the pending
 * version "0" is refused. Other helpers allocate node IDs, derive per-service instance-count
 * defaults from a host's processors and memory, and pick a canonical address when a single-node
 * cluster gains a second node.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.net.InetAddresses;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.ClusterNodesType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceTopologyDefaultsType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyDefaultsType;
import com.elverel.telemetry.client.ProductUsageEvent;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Provides access to information about the cluster nodes (a.k.a. hosts).
 * </p>
 */
@Component
public class NodeInfoService implements INodeInfoService, AutoCloseable {

    private static Logger s_logger = LoggerFactory.getLogger(NodeInfoService.class);

    /**
     * Resource bundle key for errors about nodes.
     */
    public static final String NODE_ERROR = "node.error";
    /**
     * Resource bundle key for errors about unknown filter values.
     */
    public static final String NODE_ERROR_UNKNOWN_FILTER_VALUE = "node.error.unknown_filter_value";

    /**
     * Format used by createNextNodeId; getNodeOrdinal parses the same shape back, so "node12"
     * gives ordinal 12.
     */
    public static final String NODE_ID_FORMAT = "node%d";

    @Autowired
    @Lazy
    private ConfigurationService m_configurationService;

    @Autowired
    private TSMTelemetryReporter m_telemetryReporter;

    /**
     * Set by the constructor and also marked for field injection; every read and write in this
     * class goes through this store, and close() closes it.
     */
    @Autowired
    private ServerNodeStore m_serverNodeStore;

    /**
     * Injected lazily like the configuration service; it is used for version checks, topology
     * lookups during deletion and pending-topology validation.
     */
    @Autowired
    @Lazy
    private TopologyService m_topologyService;

    @Autowired
    private TopologyValidator m_topologyValidator;

    @PostConstruct
    public void init() {
        s_logger.debug("Node info service started");
    }

    @PreDestroy
    public void cleanup() {
        s_logger.debug("Node info service stopped");
    }

    /**
     * Creates the service with the given server node store.
     *
     * @param serverNodeStore
     *            Server node store.
     */
    public NodeInfoService(ServerNodeStore serverNodeStore) {
        // The constructor fills the store directly, so the node-store methods work without Spring;
        // the other collaborators are still null until injected, and ensureExternalClusterNode and
        // version updates need m_configurationService, which can also be supplied through
        // setConfigurationService.
        m_serverNodeStore = serverNodeStore;
    }

    public void setConfigurationService(ConfigurationService configurationService) {
        m_configurationService = configurationService;
    }

    @Deprecated
    @Override
    public Optional<NodeInfoType> getNodeInfo(String nodeId) {
        // Delegates to the NodeIdentifier overload, which matches the lowercased ID against
        // lowercased store keys.
        return getNodeInfo(new NodeIdentifier(nodeId));
    }

    @Override
    public Optional<NodeInfoType> getNodeInfo(NodeIdentifier nodeId) {
        final String nodeIdString = nodeId.getId();
        s_logger.debug("Getting node info for {}", nodeIdString);
        // The predicate sees each store key already lowercased by the two-argument getNodeInfo, so
        // "Node3" and "node3" select the same entry; the result map keeps the store's own key
        // spelling.
        Map<String, NodeInfoType> nodeMap = getNodeInfo((String node) -> node.equals(nodeIdString.toLowerCase()));
        return Optional.ofNullable(nodeMap.get(nodeIdString.toLowerCase()));
    }

    public Optional<NodeInfoType> getNodeInfoIncludingExternal(NodeIdentifier nodeId) {
        final String nodeIdString = nodeId.getId();
        s_logger.debug("Getting node info for {}", nodeIdString);
        // Same lookup as getNodeInfo(NodeIdentifier) but over the store's set that includes the
        // external node.
        Map<String, NodeInfoType> nodeMap = getNodeInfoIncludingExternal((String node) -> node
                .equals(nodeIdString.toLowerCase()));
        return Optional.ofNullable(nodeMap.get(nodeIdString.toLowerCase()));
    }

    @Override
    public Map<String, NodeInfoType> getAllNodeInfo() {
        s_logger.trace("Getting node info for all nodes");
        // An always-true filter returns every non-external node; an empty store gives an empty
        // map.
        return getNodeInfo(nodeId -> true, false);
    }

    @Override
    public Map<String, NodeInfoType> getAllNodeInfoIncludingExternal() {
        s_logger.trace("Getting node info for all nodes");
        return getNodeInfo(nodeId -> true, true);
    }

    public Map<String, NodeInfoType> getNodeInfo(Predicate<String> nodeIdFilter) {
        return getNodeInfo(nodeIdFilter, false);
    }

    public Map<String, NodeInfoType> getNodeInfoIncludingExternal(Predicate<String> nodeIdFilter) {
        return getNodeInfo(nodeIdFilter, true);
    }

    /**
     * Gets node info, optionally including the external node.
     *
     * @param nodeIdFilter
     *            A filtering criteria that determines whether a given node is included
     * @param includeExternalNode
     *            Should we include external nodes
     * @return Map from node ID to node info
     */
    Map<String, NodeInfoType> getNodeInfo(Predicate<String> nodeIdFilter, boolean includeExternalNode) {
        // Stays empty unless the stream completes; any failure leaves through the catch block, so
        // this initial value is never returned.
        Map<String, NodeInfoType> nodeInfoTypes = Collections.emptyMap();
        try {
            // The flag picks which store listing is read; only the including-external variant can
            // contain the "external" entry.
            final Map<String, Host> serverNodes = includeExternalNode
                    ? m_serverNodeStore.getServerNodesIncludingExternal() : m_serverNodeStore.getServerNodes();
            // Keys stay exactly as stored while the filter tests their lowercased form; toMap
            // cannot meet duplicate keys here because the source is itself a map.
            nodeInfoTypes = serverNodes.entrySet().stream()
                    .filter(nodeIdHostEntry -> nodeIdFilter.test(nodeIdHostEntry.getKey().toLowerCase()))
                    .collect(
                            Collectors.toMap(
                                    Map.Entry::getKey,
                                    nodeIdHostEntry -> convertInternalModelToViewModel(nodeIdHostEntry.getKey(),
                                            nodeIdHostEntry.getValue())));

            return nodeInfoTypes;
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged, while checked ones from the store are
            // wrapped so callers need no throws clause.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public ClusterNodesType getClusterNodes() {
        // Returns the IDs of every non-external node.
        return getClusterNodes(host -> true, false);
    }

    public ClusterNodesType getClusterNodes(boolean includeExternal) {
        return getClusterNodes(host -> true, includeExternal);
    }

    @Override
    public ClusterNodesType getClusterNodes(Predicate<Host> filter) {
        return getClusterNodes(filter, false);
    }

    /**
     * Unlike getNodeInfo, the filter here tests the Host value rather than the node ID, and only
     * the IDs of matching hosts are returned.
     */
    public ClusterNodesType getClusterNodes(Predicate<Host> filter, boolean includeExternal) {
        final ClusterNodesType clusterNodes = new ClusterNodesType();
        try {
            // IDs are gathered into a Set before being added, so the node list holds no repeated
            // IDs and follows no particular order.
            clusterNodes.getNodes().addAll(
                    m_serverNodeStore.getServerNodes(includeExternal).entrySet().stream()
                    .filter(entry -> filter.test(entry.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet()));
            return clusterNodes;
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void ensureExternalClusterNode() throws Exception {
        // Does nothing unless the requested configuration sets features.ExternalServices to true;
        // a missing key counts as false.
        if (!m_configurationService.getRequestedConfiguration().getBoolean(
                "features.ExternalServices", false)) {
            return;
        }
        String version = m_configurationService.getRequestedVersion();
        s_logger.info(
                "Creating or updating external node entry with requested configuration version {}", version);
        // The fixed ID under which the external node is stored; createOrUpdateClusterNode refuses
        // edits to it.
        String nodeId = "external";

        Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);
        Host host = null;

        if (hostZNode.isPresent()) {
            host = hostZNode.get().getData();
        }

        // A record is written only when no ZNode exists or it carries no data; an existing
        // external Host is left unchanged.
        if (host == null) {
            // Placeholder values: the all-zero address, ordinal 0 and zero resources, stamped with
            // the requested configuration version.
            host = new Host.Builder()
                    .withCanonicalAddress("0.0.0.0")
                    .withNodeOrdinal(0L)
                    .withPotentialAddresses(Collections.singleton("0.0.0.0"))
                    .withProcessorCount(0L)
                    .withConfigurationVersion(version)
                    .withAvailableMemory(0L)
                    .build();

            // An absent ZNode makes writeHostNode pass version -1; otherwise the version read
            // above is passed along.
            writeHostNode(nodeId, host, hostZNode);
        }
    }

    @Override
    public NodeInfoType createOrUpdateClusterNode(String nodeId, final NodeInfoType info) throws Exception {
        // Arguments are checked before any store access, so a bad call changes nothing.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(nodeId), "A valid node identifier must be provided.");
        Preconditions.checkNotNull(info, "A valid NodeInfoType object must be provided.");

        // Both version fields are read-only for callers; they are set only through the dedicated
        // version methods.
        if (info.getConfigurationVersion() != null) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.validation.summary",
                    "errors.validation.detail.read_only_field", "configurationVersion");
        }

        if (info.getTopologyVersion() != null) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.validation.summary",
                    "errors.validation.detail.read_only_field", "topologyVersion");
        }

        // Lowercased once here, so every later lookup and write uses the same key.
        nodeId = nodeId.toLowerCase();
        if (NodeIdentifier.isExternalNode(nodeId)) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.validation.summary",
                    "errors.bad_params.external_node.edit_not_allowed.detail");
        }

        // Ensure we are not using a pending version for these fields
        throwExceptionIfPending(info.getConfigurationVersion());
        throwExceptionIfPending(info.getTopologyVersion());

        // m_reachableAddressFilter accepts every address, so this check never throws at present.
        if (!m_reachableAddressFilter.test(info.getAddress())) {
            throw new RuntimeException(String.format("Node address %s is not reachable from this machine.", info.getAddress()));
        }

        final Set<String> filteredAddresses =
                info.getAddresses().stream()
                        .filter(m_loopBackAddressFilter)
                        .filter(m_reachableAddressFilter)
                        .collect(Collectors.toCollection(LinkedHashSet::new));

        if (!filteredAddresses.contains(info.getAddress()))
            filteredAddresses.add(info.getAddress());

        // The count is taken before the new node is written; migration runs only when exactly one
        // node exists and it is not the one being edited.
        Map<String, Host> currentHosts = m_serverNodeStore.getServerNodes();
        if (currentHosts.size() == 1 && !currentHosts.containsKey(nodeId)) {
            // Give the existing single node a canonical address before another node is added.
            singleNodeToMultiNodeMigration(
                    currentHosts.keySet().stream()
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException("Unable to get id of original host." )));
        }

        // Re-read after a possible migration so that the ZNode version passed to writeHostNode is
        // current.
        Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);
        Host.Builder builder = new Host.Builder();

        // An existing record keeps its ordinal, versions and other fields not overwritten below; a
        // new record gets an ordinal derived from its ID and the currently requested configuration
        // version.
        if (hostZNode.isPresent()) {
            builder.copyOf(hostZNode.get().getData());
        } else {
            long nodeIdNumber = getNodeOrdinal(nodeId);
            builder.withNodeOrdinal(nodeIdNumber);
            builder.withConfigurationVersion(
                    m_configurationService.getRequestedVersion());
        }

        // Overwrite the values that the user has provided
        Host host = builder
                .withCanonicalAddress(info.getAddress())
                .withPotentialAddresses(filteredAddresses)
                .withProcessorCount(info.getProcessorCount())
                .withAvailableMemory(info.getAvailableMemory())
                .withTotalDiskSpace(info.getTotalDiskSpace())
                .withRole(info.getRole())
                .build();

        // Persisted before the view model is built, so the returned value reflects what was
        // written.
        writeHostNode(nodeId, host, hostZNode);

        NodeInfoType viewModel = convertInternalModelToViewModel(nodeId, host);
        // Telemetry runs after the write and cannot undo it.
        sendNodeUpdateEventCatchingExceptions(nodeId, viewModel);
        return viewModel;
    }

    private void sendNodeUpdateEventCatchingExceptions(String nodeId, NodeInfoType node) {
        // Any failure while building or sending the event is logged as a warning only, so a
        // successful node update is never reported as failed.
        try {
            String clientId = ServiceConfiguration.TABADMINCONTROLLER.getServiceName();
            ProductUsageEvent event = TSMEventGenerator.generateNodeInfoEvent(clientId, nodeId, node);
            m_telemetryReporter.reportEventOnPremOnly(event);
        } catch (Exception e) {
            s_logger.warn("Failed to report node update event. The node has still been updated.", e);
        }
    }

    /**
     * "node12" and "Node12" both give 12, "web1" draws the next ID from the store, and
     * "node99999999999999999999" matches the pattern but makes Long.parseLong throw
     * NumberFormatException.
     */
    protected long getNodeOrdinal(String nodeId) throws Exception {
        final Pattern nodeIdPattern = Pattern.compile("node(\\d+)");
        final Matcher matcher = nodeIdPattern.matcher(nodeId.toLowerCase());
        long nodeIdNumber;

        if (matcher.matches()) {
            nodeIdNumber = Long.parseLong(matcher.group(1));
        } else {
            // Any ID not of the form node plus digits, such as "node" or "node-2", takes this
            // branch.
            nodeIdNumber = m_serverNodeStore.getNextUniqueNodeId();
        }
        return nodeIdNumber;
    }

    @Override
    public void deleteClusterNodes(List<String> nodeIds) throws Exception {
        // A null list is rejected, while an empty list deletes nothing.
        Preconditions.checkNotNull(nodeIds, "A valid list of node identifiers must be provided.");

        // Nodes are processed in order and each deletion is final, so a failure on a later node
        // leaves earlier ones deleted.
        for (String node : nodeIds) {
            Preconditions.checkArgument(
                    !Strings.isNullOrEmpty(node), "A valid node identifier must be provided.");

            String nodeId = node.toLowerCase();

            Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);
            // The result is discarded; the call only throws ResourceNotFoundException when the
            // node is absent, so the get() calls below are reached only for present nodes.
            hostZNode.orElseThrow(() -> new ResourceNotFoundException(
                    RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.detail.node", nodeId));

            // Uses the topology version recorded on the node itself, not the pending one.
            Optional<VersionedTopology> topology = m_topologyService.getTopology(hostZNode.get().getData().getTopologyVersion());
            // Deletion is blocked while that topology still lists the node and has not marked it
            // removed; a node missing from the topology, or a topology that is not found, passes.
            if (topology.isPresent() && topology.get().getClusterNodes().containsKey(nodeId) && !topology.get().getClusterNode(nodeId).isRemoved()) {
                throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
                        "errors.bad_params.summary",
                        "errors.bad_params.node_topology", nodeId);
            }

            // Passes the stat version read above, so the store can tell whether the record changed
            // since it was read.
            m_serverNodeStore.deleteServerNode(nodeId, hostZNode.get().getStat().getVersion());
        }
    }

    /**
     * Checks whether the currently requested topology is valid if the given list of node ids were removed
     * @throws Exception
     * @param nodeIds Nodes to remove
     */
    protected void validatePendingTopologyWithoutNodes(List<String> nodeIds) throws Exception {
        // Builds a trial copy of the pending topology with the given nodes dropped, compared
        // case-insensitively, then lets the validator decide; nothing is written.
        final VersionedTopology originalTopology = m_topologyService.getPendingTopology();
        final VersionedTopology potentialTopology =
                new VersionedTopology(
                        originalTopology.getName(),
                        originalTopology.getClusterNodes().entrySet().stream()
                                .filter(nodeEntry -> !containsIgnoreCase(nodeIds, nodeEntry.getKey()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );

        // The validator judges the trial topology against the requested configuration and throws
        // when it is invalid.
        m_topologyValidator.validateAndThrowIfError(potentialTopology, m_configurationService.getRequestedConfiguration());
    }

    private boolean containsIgnoreCase(List<String> list, String target) {
        return list.stream().anyMatch(listItem -> listItem.equalsIgnoreCase(target));
    }

    @Override
    public void setCurrentConfigurationVersion(String version) throws Exception {
        // Covers every stored node including external; each node goes through
        // updateConfigurationVersion, so the version check repeats per node.
        setCurrentConfigurationVersion(version, m_serverNodeStore.getServerNodesIncludingExternal().keySet());
    }

    public void setCurrentConfigurationVersion(String version, Collection<String> nodeIds) throws Exception {
        // Nodes are updated one at a time without rollback; an exception stops the loop and leaves
        // earlier nodes at the new version.
        for (String nodeId : nodeIds) {
            updateConfigurationVersion(version, nodeId);
        }
    }

    @Override
    public void setCurrentTopologyVersion(String version, boolean triggerReconfigure) throws Exception {
        // Targets all stored nodes including the external one.
        setCurrentTopologyVersion(version, m_serverNodeStore.getServerNodesIncludingExternal().keySet(), triggerReconfigure);
    }

    public void setCurrentTopologyVersion(String version, Collection<String> nodeIds, boolean triggerReconfigure) throws Exception {
        // Setting a pending topology version is illegal
        throwExceptionIfPending(version);

        // The version must already exist in the topology service before any node is touched.
        if (!m_topologyService.getVersions().contains(version)) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
        }
        // Each write copies the node's current Host and replaces only the topology version; an
        // absent node stops the loop after earlier nodes have already been written.
        for (String nodeId : nodeIds) {
            Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);

            if (!hostZNode.isPresent()) {
                throw new IllegalArgumentException("Unable to update topology for missing node " + nodeId);
            }

            final Host host = new Host.Builder()
                    .copyOf(hostZNode.get().getData())
                    .withTopologyVersion(version).build();

            writeHostNode(nodeId, host, hostZNode);
        }

        // Reconfiguration is requested once, after every node has been written.
        if (triggerReconfigure)
            m_configurationService.triggerReconfigure();
    }

    /**
     * Same copy-and-replace pattern as the topology update, changing only the role; there is no
     * version check and no reconfigure step.
     */
    public void setNodesRole(String role, Collection<String> nodeIds) throws Exception {
        for (String nodeId : nodeIds) {
            Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);
            if (!hostZNode.isPresent()) {
                throw new IllegalArgumentException("Unable to update role for missing node " + nodeId);
            }
            final Host host = new Host.Builder()
                    .copyOf(hostZNode.get().getData())
                    .withRole(role).build();
            writeHostNode(nodeId, host, hostZNode);
        }
    }

    @Override
    public NodeInfoType updateConfigurationVersion(String configVersion, String nodeId) throws Exception {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(nodeId), "A valid node identifier must be provided.");
        // Setting a pending configuration version is illegal
        throwExceptionIfPending(configVersion);
        // A configuration version unknown to the configuration service is rejected before the node
        // is read.
        if (!m_configurationService.getVersions().contains(configVersion)) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", configVersion);
        }

        Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);
        if (!hostZNode.isPresent()) {
            throw new IllegalArgumentException("Unable to update configuration for missing node " + nodeId);
        }

        final Host.Builder builder = new Host.Builder();
        // Presence was already checked above, so the copy always runs.
        hostZNode.ifPresent(value -> builder.copyOf(value.getData()));
        final Host host = builder.withConfigurationVersion(configVersion).build();

        writeHostNode(nodeId, host, hostZNode);
        // Returns the view model of the Host just written, not a fresh read from the store.
        return convertInternalModelToViewModel(nodeId, host);
    }

    /**
     * Retrieves a canonical address for the given node id.
     *
     * @param nodeId Node to retrieve the canonical address for.
     * @return Optional containing the canonical address, or empty if not found.
     * @throws Exception if storage cannot read the addresses.
     */
    public Optional<String> getCanonicalAddressForNodeId(NodeIdentifier nodeId) throws Exception {
        // Delegates to the store with the raw ID; no lowercasing is applied here.
        return m_serverNodeStore.getCanonicalAddressForNodeId(nodeId.getId());
    }

    public Optional<String> getNodeIdForCanonicalAddress(String canonicalAddress) throws Exception {
        return m_serverNodeStore.getNodeIdForCanonicalAddress(canonicalAddress);
    }

    /**
     * The starting point for every default: a single cluster controller instance.
     */
    private TopologyDefaultsType createBasicTopology() {
        TopologyDefaultsType basic = new TopologyDefaultsType();
        basic.getServiceDefaults().add(new ServiceTopologyDefaultsType()
                .setName(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName()).setInstanceCount(1));
        return basic;
    }

    public TopologyDefaultsType createTopologySmartDefaults(String nodeIdParam) {
        return createTopologySmartDefaults(nodeIdParam, false);
    }

    public TopologyDefaultsType createTopologySmartDefaults(String nodeIdParam, boolean isBasicTopology) {
        s_logger.info("Creating configuration default values for node {}, isBasicTopology: {}", nodeIdParam, isBasicTopology);
        // Lowercased to match the keys this service writes.
        final String nodeId = nodeIdParam.toLowerCase();

        final Optional<ZNode<Host>> hostZNode = m_serverNodeStore.getServerNode(nodeId);
        hostZNode.orElseThrow(() -> new ResourceNotFoundException(
                RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.detail.node", nodeId));

        final Host host = hostZNode.get().getData();
        final long hostProcessorCount = host.getProcessorCount();
        final long hostAvailableMemoryMb = host.getAvailableMemory();
        // Rounds up to whole gigabytes of 1024 MB: 59000 MB is 57.6, which becomes 58 and so meets
        // the first threshold.
        final long availableMemoryGb = (long) Math.ceil(hostAvailableMemoryMb / 1024.0); // use base2 gigabytes

        TopologyDefaultsType smartDefaults = createBasicTopology();

        // Basic topology stops at the cluster controller; the full set adds the five services
        // below.
        if (!isBasicTopology) {
            int threshold64GB = 58;
            int threshold96GB = 87;
            // Both conditions must hold: 16 processors with 64 GB gives 2, while 4 processors with
            // 128 GB gives 1.
            int scaledInstanceCount = (hostProcessorCount >= 8 && availableMemoryGb >= threshold64GB) ? 2 : 1;
            smartDefaults.getServiceDefaults().add(new ServiceTopologyDefaultsType()
                    .setName(ServiceConfiguration.BACKGROUNDER.getServiceName()).setInstanceCount(scaledInstanceCount));
            smartDefaults.getServiceDefaults().add(new ServiceTopologyDefaultsType()
                    .setName(ServiceConfiguration.CACHESERVER.getServiceName()).setInstanceCount(scaledInstanceCount));
            smartDefaults.getServiceDefaults().add(new ServiceTopologyDefaultsType()
                    .setName(ServiceConfiguration.DATASERVER.getServiceName()).setInstanceCount(scaledInstanceCount));

            int vizqlInstanceCount = scaledInstanceCount;
            // Example: 16 processors and 98304 MB give 96 GB, scaled count 2, min(16 / 4, 4) = 4
            // and max(4, 2) = 4; below 87 GB the scaled count is used unchanged.
            if (availableMemoryGb >= threshold96GB) {
                // Integer division caps the result at 4, and max never lets it fall below the
                // scaled count.
                int calculatedVizqlCount = (int) Math.min(hostProcessorCount / 4, 4L);
                vizqlInstanceCount = Math.max(calculatedVizqlCount, vizqlInstanceCount);
            }
            smartDefaults.getServiceDefaults().add(new ServiceTopologyDefaultsType()
                    .setName(ServiceConfiguration.VIZQLSERVER.getServiceName()).setInstanceCount(vizqlInstanceCount));
            smartDefaults.getServiceDefaults().add(new ServiceTopologyDefaultsType()
                    .setName(ServiceConfiguration.GATEWAY.getServiceName()).setInstanceCount(1));
        }

        return smartDefaults;
    }

    /**
     * Generate the next unique node ID.
     * <p>
     * We will attempt to generate a node ID that doesn't exist yet (within some time limit).
     *
     * @return next unique node ID in format "node%d"
     * @throws Exception on failure to contact server database/generate unique id
     */
    @Override
    public String createNextNodeId() throws Exception {
        try {
            // The supplier draws a candidate such as "node7"; the retry policy keeps drawing while
            // the candidate is already a stored node ID, for up to ten seconds.
            return Failsafe
                    // Generate a unique node ID until it doesn't exist
                    .with(new RetryPolicy()
                            .withMaxDuration(10, TimeUnit.SECONDS)
                            .retryIf(nodeId -> {
                                try {
                                    // A store failure is wrapped because the predicate cannot
                                    // throw checked exceptions.
                                    return m_serverNodeStore.getServerNodes().containsKey(nodeId);
                                } catch (Exception e) {
                                    // Need to rewrap because of functional interface.
                                    throw new RuntimeException(e);
                                }
                            }))
                    // Generate node ID (or fallback if none were unique).
                    .withFallback(() -> {
                        // Runs when no unused ID was found within the time limit, reporting that
                        // the ID generator is unavailable.
                        throw new RestException(
                                RestApiErrorResponseCode.NODE_ID_GENERATOR_UNAVAILABLE,
                                NODE_ERROR,
                                NODE_ERROR + ".unable_to_get_unique_id");
                    }).get(() -> String.format(NODE_ID_FORMAT, m_serverNodeStore.getNextUniqueNodeId()));
        } catch (FailsafeException ex) {
            // The wrapping FailsafeException is stripped, so callers receive the underlying
            // exception itself.
            throw (Exception)ex.getCause();
        }
    }

    private void throwExceptionIfPending(String version) {
        // StringUtils.equals is null-safe, so a null version passes and only the exact string "0"
        // is rejected.
        if (StringUtils.equals("0", version)) {
            throw new RestException(
                    RestApiErrorResponseCode.METHOD_NOT_ALLOWED,
                    "errors.method_not_allowed.summary",
                    "errors.method_not_allowed.detail");
        }
    }

    private void writeHostNode(String nodeId, Host host, Optional<ZNode<Host>> hostZNode) throws Exception {
        // -1 is passed when no ZNode was read; otherwise the stat version from the earlier read
        // goes with the write.
        int version = -1;
        if (hostZNode.isPresent()) {
            version = hostZNode.get().getStat().getVersion();
        }

        // The key is lowercased again here, so every caller writes under the same key spelling.
        m_serverNodeStore.createOrSetServerNode(nodeId.toLowerCase(), host, version);
    }

    /**
     * Gives the existing single node a canonical address chosen from its potential addresses.
     */
    private void singleNodeToMultiNodeMigration(String nodeIdParam) throws Exception {
        // Called only when the store holds exactly one node, just before a different node is
        // added.
        final String nodeId = nodeIdParam.toLowerCase();
        final ZNode<Host> hostZNode = m_serverNodeStore.getServerNode(nodeId).orElseThrow(
                        () -> new IllegalStateException(String.format("Host %s did not exist.", nodeId))
                );

        // Replaces only the canonical address; all other fields of the existing Host are kept.
        final Host.Builder builder = new Host.Builder()
                .copyOf(hostZNode.getData())
                .withCanonicalAddress(getCanonicalAddressFromPotentialAddresses(hostZNode.getData().getPotentialAddresses()));

        // Writes against the version just read, so the update rests on the state that was read.
        writeHostNode(nodeId, builder.build(), Optional.of(hostZNode));
    }

    /**
     * Retrieves a canonical address from a list of potential addresses, or throws an exception. Accepts host names
     * and IPv4 addresses; IPv6 literals are skipped.
     * @return the first address in the iterable that is not an IP or appears to be IPv4
     */
    String getCanonicalAddressFromPotentialAddresses(Iterable<String> potentialAddresses) {
        String canonicalAddress = null;
        for (String addressString : potentialAddresses) {
            // Zone indices are removed only for the check, and the original string is what gets
            // returned.
            final String strippedOfZoneIndex = NetworkAddressProvider.stripZoneIndex(addressString);
            // Anything that is not an IP literal, such as a host name, is accepted at once.
            if (!InetAddresses.isInetAddress(strippedOfZoneIndex)) {
                s_logger.debug("Found canonical address string {}, which is not an IP literal", addressString);
                canonicalAddress = addressString;
                break;
            }
            final InetAddress address = InetAddresses.forString(strippedOfZoneIndex);

            // We use ! instanceof rather than == Inet4Address because it also looks for subclasses
            if (!(address instanceof Inet6Address)) {
                s_logger.debug("Found canonical address string {}, which is an IPv4 literal", addressString);
                canonicalAddress = addressString;
                break;
            }
            s_logger.warn("Address string {} is an IPv6 literal, which is not supported", addressString);
        }

        if (canonicalAddress != null) {
            return canonicalAddress;
        }

        // Reached for an empty iterable or one made only of IPv6 literals.
        throw new IllegalStateException(String.format("Could not get canonical address from %s.", potentialAddresses));
    }

    /**
     * A predicate that filters node addresses by reachability from this machine; currently it accepts every address.
     */
    private Predicate<String> m_reachableAddressFilter = (addressString) -> true;

    /**
     * A predicate that will remove any loopback/link-local addresses from being used
     */
    private Predicate<String> m_loopBackAddressFilter = (addressString) -> {
        // InetAddress.getByName may do a DNS lookup for a host name, so this filter can block on
        // name resolution.
        try {
            InetAddress host = InetAddress.getByName(addressString);
            if (host.isLoopbackAddress() || host.isLinkLocalAddress()) {
                s_logger.info("Node record modification request included address {} which is loopback/link local. Removing from set.", host.toString());
                // If we have a loopbackAddress we filter from addresses, if it is the only one then addresses become empty
                return false;
            }
            return true;
        } catch (Exception e) {
            // An address that cannot be resolved or parsed is dropped as well.
            return false;
        }
    };

    /**
     * Never returns null: a null Host yields an empty NodeInfoType and a warning.
     */
    private static NodeInfoType convertInternalModelToViewModel(String hostId, Host host) {
        NodeInfoType nodeInfo = new NodeInfoType();
        if (host != null) {
            nodeInfo.setConfigurationVersion(host.getConfigurationVersion());
            nodeInfo.setTopologyVersion(host.getTopologyVersion());
            nodeInfo.setAddresses(host.getPotentialAddresses());
            nodeInfo.setAddress(host.getCanonicalAddress());
            nodeInfo.setProcessorCount(host.getProcessorCount());
            nodeInfo.setAvailableMemory(host.getAvailableMemory());
            nodeInfo.setTotalDiskSpace(host.getTotalDiskSpace());
            nodeInfo.setRole(host.getRole());

            s_logger.trace("Node info for {} found. Configuration version: {}, Topology version: {}",
                    hostId,
                    nodeInfo.getConfigurationVersion(),
                    nodeInfo.getTopologyVersion());
        } else {
            s_logger.warn("Node info not found for {}. If the node certainly exists, " +
                    "check the spelling of the host in ZooKeeper.", hostId);
        }
        return nodeInfo;
    }

    /**
     * Closing this service also closes the server node store it was given, so that store is no
     * longer usable afterwards.
     */
    @Override
    public void close() {
        s_logger.debug("Closing NodeInfoService");
        if (m_serverNodeStore != null) {
            m_serverNodeStore.close();
        }
    }
}
