/*
 * Manages the cluster's topologies in a TopologyStore. Version "0" is the editable pending
 * topology, and numbered versions are copies promoted from it. Edits arrive as visitor walks,
 * whole topologies, per-node diffs or service add/remove sets. Each edit is keyed by lowercased
 * node id and written to the store. Its violations are then computed against the pending
 * configuration and returned rather than thrown. Promotion reaps unused versions, reserves the
 * next number from the store's version info and copies pending under that number. Requested
 * service states are rewritten across pending and every version a node reports. Deletion refuses
 * pending, the requested version and any version a node still reports.
 */
package com.elverel.tabadmin.webapp.topology;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalServerErrorRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.filestore.FilestoreClient;
import com.elverel.tabadmin.webapp.filestore.FilestoreRecommissionRequiredException;
import com.elverel.tabadmin.webapp.filestore.FilestoreValidationService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ZNodeChildrenReaper;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component, and AutoCloseable: close() shuts down the topology store and node info
 * service that were injected here.
 */
@Component
@SuppressFBWarnings(value = "SLF4J_PLACE_HOLDER_MISMATCH", justification = "TFS 1187635")
public class TopologyService implements ITopologyService, AutoCloseable
{

    private static Logger s_logger = LoggerFactory.getLogger(TopologyService.class);

    /**
     * Selects whether modifyPendingServices merges a deployment's services into a node or strips
     * the matching ones from it.
     */
    private enum ModificationType
    {
        ADD,
        REMOVE
    };

    /**
     * Instances whose requested state is NONE are never rewritten by
     * setRequestedDeploymentStateForTopology. promotePendingChanges gives this state to the
     * services it copies in from the requested topology, so later enable or disable calls leave
     * those services alone.
     */
    private static final EnumSet<ControllerRequestedService.ControllerRequestedServiceState> EXCLUDED_SERVICE_STATES =
            EnumSet.of(ControllerRequestedService.ControllerRequestedServiceState.NONE);

    /**
     * Holds every topology version and the version info pair of requested version and next version
     * number. All reads and writes of topologies in this class go through it.
     */
    private final TopologyStore m_topologyStore;
    /**
     * Supplies per-node records that carry the topology version each node reports; those versions
     * decide which topologies count as in use.
     */
    private final NodeInfoService m_nodeInfoService;
    /**
     * Used only from validateFilestoreChangesInTopology. It runs when the pending configuration
     * enables the HA filestore and a change touches the filestore service.
     */
    private final FilestoreValidationService m_filestoreValidationService;
    /**
     * Recommissions each host named by a FilestoreRecommissionRequiredException from filestore
     * validation.
     */
    private final FilestoreClient m_filestoreClient;
    private final TopologyValidator m_topologyValidator;
    private final ConfigurationService m_configurationService;
    /**
     * Computes per-node differences between two topologies and applies such differences to a
     * topology.
     */
    private final TopologyDiffHelper m_topologyDiffHelper;
    /**
     * Deletes the version names it is given through m_topologyStore::deleteTopology;
     * promotePendingChanges calls it before reserving a new number.
     */
    private final ZNodeChildrenReaper m_reaper;
    /**
     * Adds the services a topology needs under a given configuration, and tells whether site SAML
     * configuration is enabled.
     */
    private final TopologyRequiredServices m_topologyRequiredServices;

    @Autowired
    public TopologyService(TopologyStore topologyStore,
                           ConfigurationService configurationService,
                           NodeInfoService nodeInfoService,
                           FilestoreValidationService filestoreValidationService,
                           FilestoreClient filestoreClient,
                           TopologyValidator topologyValidator,
                           TopologyDiffHelper topologyDiffHelper,
                           ZNodeChildrenReaper reaper,
                           TopologyRequiredServices topologyRequiredServices)
    {
        m_topologyStore = topologyStore;
        m_configurationService = configurationService;
        m_nodeInfoService = nodeInfoService;
        m_filestoreValidationService = filestoreValidationService;
        m_filestoreClient = filestoreClient;
        m_topologyValidator = topologyValidator;
        m_topologyDiffHelper = topologyDiffHelper;
        m_reaper = reaper;
        m_topologyRequiredServices = topologyRequiredServices;
    }

    /**
     * Rebuilds pending from a visitor walk and replaces it wholesale through setTopology, so nodes
     * absent from the walk are gone afterwards. Unlike updatePendingTopology, it runs no filestore
     * check, and it adds required services only on request. Violations are computed after the
     * write, so an invalid topology is still saved and the violations come back beside a visitable
     * view of the stored result.
     */
    @Override
    public SetPendingTopologyVisitableResult setPendingTopology(final ITopologyVisitable topology, boolean addServiceDependencies) throws Exception
    {
        final Map<String, Versioned<ClusterNode>> nodes = new HashMap<>();

        topology.accept(new ITopologyVisitor() {

            // Id from the latest onNode call. Service callbacks attach to this node, so the
            // visitable must report each node before its services, as
            // convertVersionedTopologyToTopologyVisitable does.
            private String m_visitingNode;

            @Override
            public void onServiceInstance(String basename, String version, int instanceId, String requestedState)
            {
                // The state string is lowercased before fromString, so the parser always sees the
                // lowercase form whatever case the visitable used.
                ControllerRequestedService instance = new ControllerRequestedService.Builder().withInstanceId(instanceId)
                                                                                              .withName(basename)
                                                                                              .withVersion(version)
                                                                                              .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.fromString(requestedState.toLowerCase()))
                                                                                              .build();
                // The lookup lowercases the id because onNode stored its keys lowercased; ids that
                // differ only in case end up on the same node.
                nodes.get(m_visitingNode.toLowerCase()).getObject().getServices().add(instance);
            }

            @Override
            public void onNode(String nodeId, String hostname, String role, int storageVersion)
            {
               // The id is kept as given here; lowercasing happens at each map access.
               m_visitingNode = nodeId;
               ClusterNode clusterNode = new ClusterNode.Builder().withHostName(hostname)
                                                                  .withRole(role)
                                                                  .build();
               //when creating cluster nodes with the builder, the default version is -1, so skip adding version
                if (storageVersion == -1)
                {
                    // -1 is also the value convertVersionedTopologyToTopologyVisitable reports for
                    // a node without a version. Mapping it back to an unversioned entry makes that
                    // round trip keep such nodes unversioned.
                    nodes.put(nodeId.toLowerCase(), new Versioned<>(clusterNode));
                }
                else
                {
                    nodes.put(nodeId.toLowerCase(), new Versioned<>(clusterNode, storageVersion));
                }
            }
        });

        // The name "0" marks the pending topology; every method here reads pending through
        // getTopology("0").
        VersionedTopology newTopology = new VersionedTopology("0", nodes);

        if (addServiceDependencies)
        {
            // Required services are derived from the pending configuration, not from any generated
            // configuration version.
            newTopology = m_topologyRequiredServices.addNeededServices(newTopology,
                                                                       m_configurationService.getPendingConfiguration());
        }

        // What the store returns, not newTopology, is what gets validated and handed back.
        VersionedTopology updatedTopology = m_topologyStore.setTopology(newTopology);

        List<ViolatedTopologyConstraint> violatedConstraints =
                m_topologyValidator.validate(updatedTopology, m_configurationService.getPendingConfiguration());

        return new SetPendingTopologyVisitableResult(convertVersionedTopologyToTopologyVisitable(updatedTopology),
                                                     violatedConstraints);
    }

    /**
     * Keeps the filestore check. deleteOldNodes chooses between replacing pending and updating it
     * in the store.
     */
    public SetPendingTopologyResult updatePendingTopology(VersionedTopology topology, boolean deleteOldNodes) throws Exception
    {
        return updatePendingTopology(topology, deleteOldNodes, false);
    }

    /**
     * Skips validateFilestoreChangesInTopology, so no filestore validation and no host
     * recommissioning take place.
     */
    public SetPendingTopologyResult updatePendingTopologyBypassFilestoreValidation(VersionedTopology topology, boolean deleteOldNodes) throws Exception
    {
        return updatePendingTopology(topology, deleteOldNodes, true);
    }

    /**
     * Lowercases node keys, always adds required services, checks filestore impact unless
     * bypassed, writes, then validates. Collectors.toMap throws IllegalStateException when two
     * incoming ids differ only in case, such as "NodeA" and "nodea", so that input fails before
     * anything is written.
     */
    private SetPendingTopologyResult updatePendingTopology(VersionedTopology topology, boolean deleteOldNodes, boolean bypassFilestoreValidation) throws Exception
    {
        // Lowercase the keys to ensure matching.
        final Map<String, Versioned<ClusterNode>> nodes = topology.getClusterNodes()
                                                                  .entrySet()
                                                                  .stream()
                                                                  .collect(Collectors.toMap(e -> e.getKey().toLowerCase(), Map.Entry::getValue));

        VersionedTopology newTopology = new VersionedTopology("0", nodes);

        IConfigurationSettings pendingConfig = m_configurationService.getPendingConfiguration();

        newTopology = m_topologyRequiredServices.addNeededServices(newTopology,
                                                                   pendingConfig);

        // Runs before the write, so an exception from filestore validation leaves stored pending
        // unchanged. A recommission-required outcome is handled inside and does not stop the
        // write.
        if (!bypassFilestoreValidation)
        {
            validateFilestoreChangesInTopology(newTopology, deleteOldNodes, pendingConfig);
        }

        VersionedTopology updatedTopology;

        // true replaces pending outright, dropping nodes the input lacks. false goes through
        // updateTopology, which the filestore check models by keeping the pending nodes the input
        // lacks.
        if (deleteOldNodes)
        {
            updatedTopology = m_topologyStore.setTopology(newTopology);
        }
        else
        {
            updatedTopology = m_topologyStore.updateTopology(newTopology);
        }

        // Violations are reported in the result, not thrown; the pending configuration is read
        // again here rather than reusing pendingConfig.
        List<ViolatedTopologyConstraint> violatedConstraints =
                m_topologyValidator.validate(updatedTopology, m_configurationService.getPendingConfiguration());

        return new SetPendingTopologyResult(updatedTopology, violatedConstraints);
    }

    /**
     * An empty diff map writes nothing, skips validation and returns pending with an empty
     * violation list. Otherwise the diff is applied to pending and the result replaces pending
     * with deleteOldNodes true, so required services and filestore checks both run.
     */
    @Override
    public SetPendingTopologyResult applyDiffToPending(Map<String, NodeTopologyDiff> nodeDiffs) throws Exception
    {
        VersionedTopology pendingTopology = getPendingTopology();

        // Apply the diff if there is any; otherwise just return the pending topology
        // as the result.
        if (nodeDiffs.keySet().size() != 0)
        {
            VersionedTopology proposedTopology = m_topologyDiffHelper.applyDiffToVersion(nodeDiffs, pendingTopology);

            // Set the proposed topology
            return updatePendingTopology(proposedTopology, true);
        }
        else
        {
            return new SetPendingTopologyResult(pendingTopology, new ArrayList<ViolatedTopologyConstraint>());
        }
    }

    @Override
    public VersionedTopology addPendingServices(TopologyDeployment deployment) throws Exception
    {
        return modifyPendingServices(deployment, ModificationType.ADD);
    }

    @Override
    public VersionedTopology removePendingServices(TopologyDeployment deployment) throws Exception
    {
        return modifyPendingServices(deployment, ModificationType.REMOVE);
    }

    /**
     * Reserves a version number. It reads nextVersion, writes back nextVersion + 1 with the
     * requested version unchanged, and returns the reserved number. Example: info (requested "4",
     * next 7) becomes ("4", 8) and "7" is returned.
     */
    public String getNextVersionAndIncrement()
    {
        // The AtomicInteger only carries the value out of the lambda; "-1" comes back only if the
        // update function never runs.
        AtomicInteger intHolder = new AtomicInteger(-1);
        m_topologyStore.updateVersionInfoAtomically(versionInfo -> {
            int nextVersion = versionInfo.getNextVersion();
            intHolder.set(nextVersion);
            return new VersionInfo(versionInfo.getRequestedVersion(), nextVersion + 1);
        });
        return String.valueOf(intHolder.get());
    }

    /**
     * Order matters: unused versions are reaped first, then a number is reserved, then pending is
     * copied under it. The returned number is what promotePendingSetRequestedAndUpdateNodes goes
     * on to request.
     */
    @Override
    public String promotePendingChanges() throws Exception
    {
        // The in-use set given to the reaper is "0" plus each version a node reports.
        m_reaper.reap(getDeletableTopoVersions(), m_topologyStore::deleteTopology);
        String nextVersion = getNextVersionAndIncrement();
        promotePendingChanges(nextVersion);
        return nextVersion;
    }

    /**
     * The reaper compares versions as integers, which matters because getSortedVersionsInUse
     * orders them as strings.
     */
    private List<String> getDeletableTopoVersions()
    {
        return ZNodeChildrenReaper.getDeletableVersionsSortedByInt(getVersions(), getSortedVersionsInUse());
    }

    /**
     * Creates the named version from pending. If that version already exists, the call does
     * nothing, so repeating it with the same number changes nothing.
     */
    @Override
    public void promotePendingChanges(String version) throws Exception
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(version), "new version must not be empty");
        // Refuses "0" so pending is never overwritten with a copy of itself.
        Preconditions.checkArgument(!version.equals("0"),
                                    "new version must be different than the pending version");
        if (!getTopology(version).isPresent())
        {
            // A mutable copy of the pending map, so adding nodes below leaves the pending topology
            // object unchanged.
            Map<String, Versioned<ClusterNode>> pendingClusterNodes = new HashMap<>(getPendingTopology().getClusterNodes());
            // append unversioned cluster nodes from deployed topology
            Optional<VersionedTopology> deployedTopology = getTopology(getRequestedVersion());
            if (deployedTopology.isPresent())
            {
                for (Map.Entry<String, ClusterNode> clusterNodeEntry : deployedTopology.get().getUnversionedClusterNodes().entrySet())
                {
                    if (!pendingClusterNodes.containsKey(clusterNodeEntry.getKey()))
                    {
                        // Host name and role are copied, and each service keeps its identity but
                        // gets state NONE, which EXCLUDED_SERVICE_STATES then shields from later
                        // rewrites. A fresh unversioned wrapper is used.
                        pendingClusterNodes.put(clusterNodeEntry.getKey(),
                                                new Versioned<>(new ClusterNode.Builder()
                                                                               .withHostName(
                                                                                       clusterNodeEntry.getValue()
                                                                                                       .getHostName())
                                                                               .withRole(
                                                                                       clusterNodeEntry.getValue()
                                                                                                       .getRole())
                                                                               .withServices(clusterNodeEntry.getValue()
                                                                                                             .getServices()
                                                                                                             .stream()
                                                                                                             .map(instance -> new ControllerRequestedService.Builder()
                                                                                                                     .copyOf(
                                                                                                                             instance)
                                                                                                                     .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.NONE)
                                                                                                                     .build())
                                                                                                             .collect(
                                                                                                                     Collectors.toSet()))
                                                                               .build()));
                    }
                }
            }
            // Written under the new name with setTopology; the topology the store returns is not
            // used here.
            VersionedTopology newTopology = new VersionedTopology(version, pendingClusterNodes);
            m_topologyStore.setTopology(newTopology);
        }
    }

    /**
     * Validates against the generated configuration of configurationVersion, not pending. A
     * missing configuration version raises ResourceNotFoundException instead of validating.
     */
    @Override
    public List<ViolatedTopologyConstraint> validateTopology(VersionedTopology topology,
                                                             String configurationVersion) throws Exception
    {
        Optional<IConfigurationSettings> settings =
                m_configurationService.getGeneratedConfiguration(configurationVersion);

        if (!settings.isPresent())
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version_configuration",
                                                configurationVersion);
        }

        return m_topologyValidator.validate(topology, settings.get());
    }

    /**
     * The order is required. setRequestedVersion checks that the topology exists, which
     * promotePendingChanges has just ensured, and nodes are pointed at the version only after it
     * is requested.
     */
    @Override
    public String promotePendingSetRequestedAndUpdateNodes() throws Exception
    {
        String newVersion = promotePendingChanges();
        setRequestedVersion(newVersion);
        m_nodeInfoService.setCurrentTopologyVersion(newVersion, false);
        return newVersion;
    }

    /**
     * Enables matching instances in every in-use topology but leaves maintenance services as they
     * are; the two methods below include maintenance services.
     */
    @Override
    public void enableServiceInstances(BiPredicate<String, ServiceIdentity> nodeServiceFilter) throws Exception
    {
        setRequestedDeploymentState(nodeServiceFilter, false, ControllerRequestedServiceState.ENABLED);
    }

    @Override
    public void enableMaintenanceInstances(BiPredicate<String, ServiceIdentity> nodeServiceFilter) throws Exception
    {
        setRequestedDeploymentState(nodeServiceFilter, true, ControllerRequestedServiceState.ENABLED);
    }

    @Override
    public void disableServiceInstances(BiPredicate<String, ServiceIdentity> nodeServiceFilter) throws Exception
    {
        setRequestedDeploymentState(nodeServiceFilter, true, ControllerRequestedServiceState.DISABLED);
    }

    /**
     * Makes an existing numbered version the requested one and keeps nextVersion unchanged. "0" is
     * refused with a conflict, and an unknown version gives not-found.
     */
    @Override
    public String setRequestedVersion(String version) throws Exception
    {
        if ("0".equals(version))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.REQUESTED_PENDING_NOT_ALLOWED,
                                                    "errors.resource_conflict.detail.cannot_set_pending_to_requested");
        }

        if (m_topologyStore.getTopology(version).isPresent())
        {
            m_topologyStore.updateVersionInfoAtomically(oldInfo -> new VersionInfo(version, oldInfo.getNextVersion()));
            return version;
        }
        else
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
        }
    }

    /**
     * A missing version info node in ZooKeeper becomes a REST not-found. Other checked failures
     * are wrapped in RuntimeException, since this method declares none, while unchecked ones pass
     * through.
     */
    @Override
    public String getRequestedVersion()
    {
        try
        {
            return m_topologyStore.getVersionInfo().getRequestedVersion();
        }
        catch (KeeperException.NoNodeException e)
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version_info");
        }
        catch (Exception e)
        {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Store failures are logged and rethrown unchecked, matching getRequestedVersion.
     */
    @Override
    public Collection<String> getVersions()
    {
        try
        {
            return m_topologyStore.getTopologyVersions();
        }
        catch (Exception e)
        {
            s_logger.error("Cannot read topology versions from the topology store");
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Pending must exist; its absence is logged with the exception and thrown as a server error.
     * Removed nodes are stripped because getTopology(String) is used.
     */
    @Override
    public VersionedTopology getPendingTopology() throws Exception
    {
        Optional<VersionedTopology> pending = getTopology("0");
        if (!pending.isPresent())
        {
            final InternalServerErrorRestException e = new InternalServerErrorRestException();
            s_logger.error("Failed to read pending topology from the topology store.", e);
            throw e;
        }
        return pending.get();
    }

    /**
     * Reads the store directly, so nodes flagged as removed are not stripped from this view.
     */
    public Optional<ITopologyVisitable> getTopologyVisitable(String topologyVersion) throws Exception
    {
        Optional<VersionedTopology> result = m_topologyStore.getTopology(topologyVersion);

        if (result.isPresent())
        {
            return Optional.of(convertVersionedTopologyToTopologyVisitable(result.get()));
        }
        else
        {
            return Optional.empty();
        }
    }

    @Override
    public Optional<VersionedTopology> getTopology(String topologyVersion) throws Exception
    {
        return getTopology(topologyVersion, false);
    }

    /**
     * With includeRemoved false, removed nodes are deleted from the loaded object before it is
     * returned; nothing is written back here. setRequestedDeploymentStateForTopology passes true
     * so that rewriting a version keeps those nodes.
     */
    public Optional<VersionedTopology> getTopology(String topologyVersion, boolean includeRemoved) throws Exception
    {
        Optional<VersionedTopology> topology = m_topologyStore.getTopology(topologyVersion);
        if (topology.isPresent() && !includeRemoved && topology.get().hasRemovedNodes())
        {
            topology.get().deleteRemovedNodes();
        }
        return topology;
    }

    @Override
    public VersionedTopology setTopology(VersionedTopology topology) throws Exception
    {
        return m_topologyStore.setTopology(topology);
    }

    /**
     * Maps each node known to the node info service to its definition in the version that node
     * reports, so this is what nodes run rather than what is pending. A node whose reported
     * version has no stored topology maps to null. Each node causes its own store read.
     */
    @Override
    public Map<String, ClusterNode> getCurrentTopology() throws Exception
    {
        Map<String, ClusterNode> activeMap = new HashMap<>();
        for (Map.Entry<String, NodeInfoType> infoEntry : m_nodeInfoService.getAllNodeInfo().entrySet())
        {
            ClusterNode node = m_topologyStore.getTopology(infoEntry.getValue().getTopologyVersion())
                                              .map(topology -> topology.getClusterNode(infoEntry.getKey()))
                                              .orElse(null);
            activeMap.put(infoEntry.getKey(), node);
        }

        return activeMap;
    }

    /**
     * Same lookup as getCurrentTopology, over the node set that includes external nodes.
     */
    @Override
    public Map<String, ClusterNode> getCurrentTopologyIncludingExternal() throws Exception
    {
        Map<String, ClusterNode> activeMap = new HashMap<>();
        for (Map.Entry<String, NodeInfoType> entry : m_nodeInfoService.getAllNodeInfoIncludingExternal().entrySet())
        {
            ClusterNode node = m_topologyStore.getTopology(entry.getValue().getTopologyVersion())
                                              .map(topology -> topology.getClusterNode(entry.getKey()))
                                              .orElse(null);
            activeMap.put(entry.getKey(), node);
        }

        return activeMap;

    }

    /**
     * Checks run in order: pending is refused, then a version that is requested or reported by any
     * node is refused as in use, and only then is existence checked. So a missing version that is
     * in use reports a conflict, not not-found.
     */
    @Override
    public void deleteTopology(String topologyVersion) throws Exception
    {
        if ("0".equals(topologyVersion))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.ENTITY_IN_USE,
                                                    "errors.resource_conflict.detail.cannot_delete_version_in_use",
                                                    topologyVersion);
        }
        // Used only after the filter below drops nodes with no reported version, so equals is
        // never called on null.
        Predicate<NodeInfoType> isUsingTopology = (nodeInfo) -> nodeInfo.getTopologyVersion().equals(topologyVersion);
        // A version is in use if it is the requested version or any node references it
        if (m_topologyStore.getVersionInfo().getRequestedVersion().equals(topologyVersion) ||
            m_nodeInfoService.getAllNodeInfo()
                             .values()
                             .stream()
                             .filter(nodeInfo -> nodeInfo.getTopologyVersion() != null)
                             .anyMatch(isUsingTopology))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.ENTITY_IN_USE,
                                                    "errors.resource_conflict.detail.cannot_delete_version_in_use",
                                                    topologyVersion);
        }
        Optional<VersionedTopology> topology = getTopology(topologyVersion);
        if (!topology.isPresent())
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", topologyVersion);
        }
        m_topologyStore.deleteTopology(topologyVersion);
    }

    @Override
    public void validateNoPendingTopologyChanges() throws Exception
    {
        VersionedTopology pendingTopo = getPendingTopology();
        // If the requested version has no stored topology, Optional.get throws
        // NoSuchElementException before any diff is made.
        final VersionedTopology currentTopo = getTopology(getRequestedVersion()).get();
        final Map<String, NodeTopologyDiff> topoDiff = m_topologyDiffHelper.getTopologyDiff(currentTopo, pendingTopo);
        if (!topoDiff.isEmpty())
        {
            throw new Exception("Topology changed: " + topoDiff.toString());
        }
    }

    private ITopologyVisitable convertVersionedTopologyToTopologyVisitable(VersionedTopology topology)
    {
        return new ITopologyVisitable() {
            @Override
            public void accept(ITopologyVisitor visitor)
            {
                for (Map.Entry<String, Versioned<ClusterNode>> entry : topology.getClusterNodes().entrySet())
                {
                    // Each node is reported first and its services follow, the order
                    // setPendingTopology's visitor depends on. A node without a version is
                    // reported as -1, and the topology is read at visit time, not at conversion
                    // time.
                    visitor.onNode(entry.getKey(),
                                   entry.getValue().getObject().getHostName(),
                                   entry.getValue().getObject().getRole(),
                                   entry.getValue().getVersion().orElse(-1));
                    for (ControllerRequestedService service : entry.getValue().getObject().getServices())
                    {
                        visitor.onServiceInstance(service.getName(),
                                                  service.getVersion(),
                                                  service.getInstanceId(),
                                                  service.getRequestedDeploymentState().toString());
                    }
                }
            }
        };
    }

    /**
     * A null diff marks a node with no proposed definition. Such an entry counts only if that node
     * currently runs a filestore instance, and the first one found returns true at once. Other
     * entries count if any service name equals the filestore name, ignoring case. Example: {a:
     * null, a running filestore} gives true; {b: only other service names} gives false.
     */
    private boolean diffsIncludeFilestoreChanges(Map<String, NodeTopologyDiff> nodeDiffs) throws Exception
    {
        boolean filestoreChangesFound = false;

        for (Map.Entry<String, NodeTopologyDiff> entry : nodeDiffs.entrySet())
        {
            NodeTopologyDiff nodeDiff = entry.getValue();
            if (nodeDiff == null)
            {
                // We have removed a node from topology; need to check if it's running the filestore
                ClusterNode node = getCurrentTopology().get(entry.getKey());
                // The node comes from the current topology, not pending, so a node that never ran
                // the filestore does not trigger validation; getCurrentTopology is reloaded for
                // each such entry.
                if (node != null)
                {
                    Optional<ControllerRequestedService> filestore = node.getServices()
                                                                         .stream()
                                                                         .filter(s -> s.getName()
                                                                                       .equalsIgnoreCase(ServiceConfiguration.FILESTORE.getServiceName()))
                                                                         .findAny();
                    if (filestore.isPresent())
                    {
                        s_logger.info("Validating filestore changes due to removing filestore at node {}",
                                      entry.getKey());
                        return true;
                    }
                }
                continue;
            }
            if (nodeDiff.getServices() != null)
            {
                for (String serviceName : nodeDiff.getServices().keySet())
                {
                    if (serviceName.equalsIgnoreCase(ServiceConfiguration.FILESTORE.getServiceName()))
                    {
                        // Only diffs that include filestore changes need be validated
                        filestoreChangesFound = true;
                        // break leaves only this node's service loop. The outer loop keeps
                        // scanning even though the result is already settled.
                        break;
                    }
                }
            }
        }
        return filestoreChangesFound;
    }

    /**
     * Compares pending with the topology as it would stand after the write. When the HA filestore
     * is enabled and the change touches it, runs filestore validation. A recommission-required
     * result recommissions each named host and lets the update go on; any other exception aborts
     * it.
     */
    private void validateFilestoreChangesInTopology(VersionedTopology topology,
                                                    boolean deleteOldNodes,
                                                    IConfigurationSettings pendingConfig) throws Exception
    {
        VersionedTopology pendingTopology = getPendingTopology();

        // Works on a copy, so merging pending nodes below never changes the caller's topology,
        // which is later written as given.
        topology = topology.copy();

        // When old nodes are kept, add back the pending nodes missing from the incoming topology.
        if (!deleteOldNodes)
        {
            for (Map.Entry<String, Versioned<ClusterNode>> nodeEntry : pendingTopology.getClusterNodes().entrySet())
            {
                String nodeId = nodeEntry.getKey();
                if (topology.getClusterNode(nodeId) == null)
                {
                    topology.getClusterNodes().put(nodeEntry.getKey(), nodeEntry.getValue());
                }
            }
        }

        // The diff runs from the current pending topology to the proposed one.
        Map<String, NodeTopologyDiff> nodeDiffs = m_topologyDiffHelper.getTopologyDiff(pendingTopology, topology);

        // The configuration check comes first, so diffs are not scanned and current topology is
        // not read while the filestore is disabled.
        if (isFilestoreEnabled(pendingConfig) && diffsIncludeFilestoreChanges(nodeDiffs))
        {
            try
            {
                m_filestoreValidationService.validateTopology(topology);
            }
            catch (FilestoreRecommissionRequiredException e)
            {
                // Hosts are recommissioned one at a time; an exception from one call propagates
                // and skips the remaining hosts.
                for (String nodeId : e.getNodesToRecommission())
                {
                    m_filestoreClient.recommissionHost(new NodeIdentifier(nodeId));
                }
            }
        }
    }

    /**
     * Collects the distinct versions nodes report, skipping nulls, and always adds "0" so pending
     * takes part in state rewrites. The TreeSet orders them as strings: node versions {"3","12"}
     * give ["0","12","3"].
     */
    private TreeSet<String> getSortedVersionsInUse()
    {
        Set<String> versionsInUse = m_nodeInfoService.getAllNodeInfo()
                                                     .values()
                                                     .stream()
                                                     .map(n -> n.getTopologyVersion())
                                                     .filter(Objects::nonNull)
                                                     .collect(Collectors.toSet());
        versionsInUse.add("0");
        return new TreeSet<>(versionsInUse);
    }

    /**
     * Applies a per-instance state function to every in-use version, maintenance services
     * included; a null result leaves an instance unchanged. Each version is written separately, so
     * a failure part-way leaves the earlier versions already updated.
     */
    public void setRequestedDeploymentState(BiFunction<String, ServiceIdentity, ControllerRequestedServiceState> nodeServiceStateFn) throws Exception
    {
        for (String version : getSortedVersionsInUse())
        {
            setRequestedDeploymentStateForTopology(nodeServiceStateFn, true, version);
        }
    }

    /**
     * Uses the BiPredicate overload, which turns the filter and fixed state into the function
     * form.
     */
    private void setRequestedDeploymentState(BiPredicate<String, ServiceIdentity> nodeServiceFilter,
                                             boolean includeMaintenanceServices,
                                             ControllerRequestedServiceState requestedState)
            throws Exception
    {
        for (String version : getSortedVersionsInUse())
        {
            setRequestedDeploymentStateForTopology(nodeServiceFilter, requestedState, includeMaintenanceServices, version);
        }
    }

    /**
     * Loads the version with removed nodes kept, rebuilds every node with recomputed instance
     * states, and writes the whole topology back under its own name. An instance is skipped if it
     * is a core service, is in state NONE, is a maintenance service while those are excluded, or
     * is SAML while site SAML configuration is disabled. Otherwise the function decides, and its
     * first argument is the node's host name, not its map key.
     */
    public VersionedTopology setRequestedDeploymentStateForTopology(BiFunction<String, ServiceIdentity, ControllerRequestedServiceState> nodeServiceStateFn,
                                                                    boolean includeMaintenanceServices,
                                                                    String version)
            throws Exception
    {
        Optional<VersionedTopology> topology = getTopology(version, true);

        if (!topology.isPresent())
        {
            // A version that nodes report but the store lacks stops the rewrite; versions the
            // caller's loop already handled stay written.
            throw new IllegalStateException(String.format("Could not find a topology corresponding to version identifier %s, " +
                                                          "which is referenced in the hosts record for at least one node in the cluster.",
                                                          version));
        }

        Map<String, Versioned<ClusterNode>> updated = Maps.newHashMap();
        topology.get().getClusterNodes().forEach((nodeId, node) -> {
            s_logger.debug("Updating service states for node {}, topology version {}",
                           node.getObject()
                               .getHostName(),
                           version);
            // Keys are copied unchanged, and node.map rebuilds the ClusterNode inside its
            // Versioned wrapper.
            updated.put(nodeId,
                        node.map(clusterNode -> {
                            // make sure that we preserve core services.

                            Set<ControllerRequestedService> services =
                                    clusterNode.getServices()
                                               .stream()
                                               .map(instance -> {
                                                   // Core service names are matched exactly, without
                                                   // case folding.
                                                   if (ServiceConfiguration.CORE_SERVICES.contains(instance.getName()))
                                                   {
                                                       s_logger.debug("Not updating service {} because it is " +
                                                                      "a core service",
                                                                      instance.getServiceIdentity());
                                                       return instance;
                                                   }

                                                   if (EXCLUDED_SERVICE_STATES.contains(instance.getRequestedDeploymentState()))
                                                   {
                                                       s_logger.debug("Not updating service {} because it is " +
                                                                      "in excluded state {}",
                                                                      instance.getServiceIdentity(),
                                                                      instance.getRequestedDeploymentState());
                                                       return instance;
                                                   }

                                                   if (!includeMaintenanceServices &&
                                                       ServiceConfiguration.MAINTENANCE_SERVICES.contains(instance.getName()))
                                                   {
                                                       s_logger.debug("Not updating service {} because it is " +
                                                                      "a maintenance service",
                                                                      instance.getServiceIdentity());
                                                       return instance;
                                                   }

                                                   if (!m_topologyRequiredServices.isSiteSamlConfigurationEnabled() &&
                                                       ServiceConfiguration.SAMLSERVICE.getServiceName()
                                                                                       .equals(instance.getName()))
                                                   {
                                                       s_logger.debug("Not updating service {} because site saml " +
                                                                      "is not enabled",
                                                                      instance.getServiceIdentity());
                                                       return instance;
                                                   }

                                                   ControllerRequestedServiceState newState =
                                                           nodeServiceStateFn.apply(clusterNode.getHostName(), instance.getServiceIdentity());
                                                   // null means no change; the copy differs from the
                                                   // original only in its requested state.
                                                   if (newState != null)
                                                   {
                                                       s_logger.debug("Updating service {} state from {} to state {}",
                                                                      instance.getServiceIdentity(),
                                                                      instance.getRequestedDeploymentState(),
                                                                      newState);
                                                       return new ControllerRequestedService.Builder().copyOf(instance)
                                                                                                      .withRequestedDeploymentState(newState)
                                                                                                      .build();
                                                   }
                                                   return instance;
                                               })
                                               .collect(Collectors.toSet());

                            // Only host name, role and services carry over into the rebuilt node.
                            return new ClusterNode.Builder().withHostName(clusterNode.getHostName())
                                                            .withRole(clusterNode.getRole())
                                                            .withServices(services)
                                                            .build();
                        }));
        });

        // Reusing the loaded topology's name writes the result back over the same version.
        VersionedTopology updatedTopology = new VersionedTopology(topology.get().getName(),
                                                                  updated);

        return m_topologyStore.setTopology(updatedTopology);
    }

    /**
     * Adapts a yes/no filter to the function form: matching instances get requestedState, and all
     * others get null and stay as they are.
     */
    public VersionedTopology setRequestedDeploymentStateForTopology(BiPredicate<String, ServiceIdentity> nodeServiceFilter,
                                                                    ControllerRequestedServiceState requestedState,
                                                                    boolean includeMaintenanceServices,
                                                                    String version)
            throws Exception
    {
        BiFunction<String, ServiceIdentity, ControllerRequestedServiceState> nodeServiceStateFn =
                (nodeId, serviceIdentity) -> {
                    if (nodeServiceFilter.test(nodeId, serviceIdentity))
                    {
                        return requestedState;
                    }
                    else
                    {
                        return null;
                    }
                };
        return setRequestedDeploymentStateForTopology(nodeServiceStateFn, includeMaintenanceServices, version);
    }

    /**
     * Adds or removes service instances on pending nodes and saves through updatePendingTopology
     * with deleteOldNodes false, so required services are added and filestore checks run. An empty
     * deployment returns pending without any write or validation.
     */
    private VersionedTopology modifyPendingServices(TopologyDeployment deployment, ModificationType modificationType) throws Exception
    {
        VersionedTopology pendingTopology = getPendingTopology();

        if (deployment.isEmpty())
        {
            return pendingTopology;
        }

        // Lowercased keys let deployment node names match in any case. Ids that collide after
        // lowercasing make toMap throw IllegalStateException.
        Map<String, Versioned<ClusterNode>> mapHostToClusterInfo = pendingTopology.getClusterNodes()
                                                                                  .entrySet()
                                                                                  .stream()
                                                                                  .collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(),
                                                                                                            Map.Entry::getValue));

        for (String node : deployment.getNodes())
        {
            Collection<ControllerRequestedService> servicesToModify = deployment.getServicesOnNode(node);

            if (!mapHostToClusterInfo.containsKey(node.toLowerCase()))
            {
                // An unknown node is created with only its host name, as given in the deployment.
                mapHostToClusterInfo.put(node.toLowerCase(), new Versioned<>(new ClusterNode.Builder().withHostName(node).build()));
            }
            // The service set is changed in place on the node loaded with pending, which is then
            // wrapped in a new VersionedTopology.
            Set<ControllerRequestedService> services = mapHostToClusterInfo.get(node.toLowerCase()).getObject().getServices();

            if (modificationType == ModificationType.ADD)
            {
                services.addAll(servicesToModify);
            }
            else if (modificationType == ModificationType.REMOVE)
            {
                // Matches are gathered first and removed after the loop, since removing from
                // services while forEach walks it raises ConcurrentModificationException for
                // standard sets. A match needs only an equal name and instance id, so version and
                // requested state are ignored.
                Set<ControllerRequestedService> set = Sets.newHashSet();
                services.forEach(e -> {
                    servicesToModify.forEach(t -> {
                        if (e.getName().equals(t.getName()) && e.getInstanceId() == t.getInstanceId())
                        {
                            set.add(e);
                        }
                    });
                });
                services.removeAll(set);
            }
        }

        VersionedTopology updatedPendingTopology = new VersionedTopology(pendingTopology.getName(),
                                                                         mapHostToClusterInfo);
        // Only the topology is returned; the constraint violations from the update are dropped.
        return updatePendingTopology(updatedPendingTopology, false).getVersionedTopology();
    }

    /**
     * Matches names exactly and case-sensitively, unlike the filestore check; an empty collection
     * gives false.
     */
    @Override
    public boolean isServicePresent(Collection<ControllerRequestedService> topo, String serviceName)
    {

        Optional<ControllerRequestedService> foundService =
                topo.stream()
                    .filter(service -> (service.getName().equals(serviceName)))
                    .findAny();

        return foundService.isPresent();

    }

    /**
     * Deletes each stored version other than the requested one and "0" whose store mtime is
     * strictly below mTime. Each deletion still passes deleteTopology's in-use checks, and a
     * failure is logged and skipped, so the rest are still tried. The final count covers every
     * attempted deletion.
     */
    @Override
    public void deleteUnusedVersionsNotModifiedSince(long mTime)
    {
        Collection<String> topologyVersions = getVersions();
        String deployedVersion = getRequestedVersion();
        s_logger.debug("Current deployed topology version is {}", deployedVersion);

        Collection<String> removedTopologyVersion = new ArrayList<>();
        // A local instance is never shared between threads, which matters because SimpleDateFormat
        // is not thread-safe. It is used only for log text.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        for (String version : topologyVersions)
        {
            if (!version.equals(deployedVersion) && // exclude current deployed version
                !version.equals("0") &&     // exclude pending version
                checkTopologyExpire(version, mTime))
            {
                // Formats the same cutoff for every version, in the JVM's default time zone.
                String dateTimeString = formatter.format(new Date(mTime));
                s_logger.debug("Topology version {} is unused and is not modified since {}. Removing it from zookeeper",
                               version, dateTimeString);
                tryCleanTopologyInZK(version);
                removedTopologyVersion.add(version);
            }
        }
        s_logger.info("Cleaned up {} versions of Topologies from zookeeper", removedTopologyVersion.size());
    }

    /**
     * Try to delete an unused topology version
     * @param version the topology version to delete
     */
    private void tryCleanTopologyInZK(String version)
    {
        // Never throws: any failure from deleteTopology, including an in-use conflict, becomes a
        // warning.
        try
        {
            s_logger.debug("Try clean topology with version " + version);
            deleteTopology(version);
            s_logger.debug("Success clean topology with version " + version);
        }
        catch (Exception e)
        {
            s_logger.warn("Failed to clean topology with version " + version, e);
        }
    }

    /**
     * Check if a specific topology version is expired.
     *
     * @param version Target topology version
     * @param mTimeToKeep MTime of oldest topology version that is to keep
     *
     * @return true when topology version is expired (mtime smaller than mTimeToKeep)
     */
    private boolean checkTopologyExpire(String version, long mTimeToKeep)
    {
        boolean isExpired = false;
        try
        {
            long versionMTime = m_topologyStore.getTopologyMtime(version);
            // Strictly below: an mtime of 1000 against a cutoff of 1000 is kept. Any store failure
            // leaves isExpired false, so the version is kept.
            isExpired = versionMTime < mTimeToKeep;
        }
        catch (Exception ex)
        {
            s_logger.warn("Failed to get topology mTime for version {}. Treat topology version as not expired",
                          version, ex);
        }
        return isExpired;

    }

    /**
     * Both ha2.enabled and ha2.filestore.enabled must be true; the second key is not read when the
     * first is false.
     */
    private boolean isFilestoreEnabled(IConfigurationSettings pendingConfig)
    {
        return pendingConfig.<Boolean>getBoolean("ha2.enabled") && pendingConfig.<Boolean>getBoolean("ha2.filestore.enabled");
    }

    /**
     * Closes the store first and then the node info service.
     */
    @Override
    public void close()
    {
        m_topologyStore.close();
        m_nodeInfoService.close();
    }

}
