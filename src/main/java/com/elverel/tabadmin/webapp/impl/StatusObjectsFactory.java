package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.elverel.service.CurrentDeploymentState;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.SerializableServiceInstanceStatus;
import com.elverel.service.SerializableServiceStatusDetails;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceInstance;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceStatusNode;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.ViewModelObjectFactory;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.CurrentDeploymentStateType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceDataType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceProcessStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeTopologyType;
import com.elverel.tabadmin.webapp.viewmodels.RollupRequestedDeploymentStateType;
import com.elverel.tabadmin.webapp.viewmodels.RollupStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStateType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;
import com.elverel.utils.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;

/**
 * Factory that creates Status Data Types consistently.
 * Produces Status objects (e.g. ServiceInstanceStatus) from status service data
 */
public class StatusObjectsFactory {

    /**
     * Process statuses that count as a clean stop when the deployment state is stopped.
     */
    private static final EnumSet<ServiceProcessStatus> DOWN_STATES = EnumSet.of(ServiceProcessStatus.DOWN, ServiceProcessStatus.STATUS_UNAVAILABLE);

    /**
     * Create the ClusterStatus object from the topology and status data of all nodes.
     *
     * Returns a ClusterStatus for the given API version.
     * Then iterates through nodes and builds a {@link NodeStatusType} for each, adding to
     * the main ClusterStatus.
     * Finally rolls up the node statuses and requested deployment states into the cluster's
     * rollup status and rollup requested deployment state.
     *
     * The filters allow us to filter down the results.
     *
     * @param apiVersion   Which API version the output should conform to.
     * @param topologyNodeMap       Topology definitions of the nodes indexed by node id.
     * @param serviceStatusMap      Holds all the status data for services indexed by NodeIdentifier.
     * @param nodeFilter            Node name filter.
     * @param serviceFilter         Filter which which evaluates true for desired services.
     * @param instanceFilter        Filter which evaluates true for desired service instances.
     * @return the ClusterStatus, not yet version conformed.
     */
    public static ClusterStatusType buildClusterStatus(String apiVersion,
                                                       Map<String, NodeTopologyType> topologyNodeMap,
                                                       Map<NodeIdentifier, ServiceStatusNode> serviceStatusMap,
                                                       Predicate<String> nodeFilter,
                                                       Predicate<String> serviceFilter,
                                                       Predicate<Integer> instanceFilter) {
        
        // The returned object matches the requested API version; the node statuses and rollups are
        // filled in below.
        ClusterStatusType clusterStatus = ViewModelObjectFactory.createClusterStatus(apiVersion);
        // Create a set of nodes with status.
        List<String> nodeIdStrings = serviceStatusMap.keySet().stream().map((NodeIdentifier nodeIdentifier) -> nodeIdentifier.getId()).collect(Collectors.toList());
        // Create a set of nodes from the status and topology nodes.
        Set<String> unionNodeIds = ImmutableSet.<String>builder().addAll(nodeIdStrings).addAll(topologyNodeMap.keySet()).build();

        // A set suffices for rollup status, which depends only on presence; the requested
        // deployment states are kept as a list, but their rollup also depends only on which values
        // appear.
        Set<RollupStatusType> rollupStatuses = EnumSet.noneOf(RollupStatusType.class);
        List<RollupRequestedDeploymentStateType> rollupRequestedDeploymentStates =
            new ArrayList<RollupRequestedDeploymentStateType>();

        // Only iterate over nodes selected by the nodeFilter
        for (String nodeId : unionNodeIds.stream().filter(nodeFilter).collect(Collectors.toSet())) {
            // A node id absent from one of the two maps yields an empty Optional, which
            // buildNodeStatus handles by using only the other source.
            Optional<ServiceStatusNode> statusNode = Optional.ofNullable(serviceStatusMap.get(new NodeIdentifier(nodeId)));
            Optional<NodeTopologyType> topologyNode = Optional.ofNullable(topologyNodeMap.get(nodeId));
            NodeStatusType nodeStatus = buildNodeStatus(apiVersion, nodeId, topologyNode, statusNode,
                                                        serviceFilter, instanceFilter);

            clusterStatus.addNodeStatus(nodeStatus);
            rollupStatuses.add(nodeStatus.getRollupStatus());
            rollupRequestedDeploymentStates.add(nodeStatus.getRollupRequestedDeploymentState());
        }

        // Rollups are computed only after every filtered node is added, so they reflect exactly
        // the nodes in the response; with no nodes the result is Stopped and None.
        clusterStatus.setRollupStatus(buildRollupStatusFromRollupStatuses(rollupStatuses));
        clusterStatus.setRollupRequestedDeploymentState(buildRollupRequestedDeploymentState(rollupRequestedDeploymentStates));

        return clusterStatus;
    }

     /**
     * Create the NodeStatus object given a ServiceStatusNode and the version of the API conforming to which
     * output data is to be produced.
     *
     * Returns a NodeStatus for the given API version.
     *
     * And then adds the set of services within the Node to the ServiceStatus list for NodeStatus, leaving
     * filling out the service to the next function.
     *
     * @param apiVersion   Which API version the output should conform to.
     * @param statusNode   Node status submitted by node.
     * @param topologyNode   Node definition from topology service
     * @param serviceFilter         Filter which which evaluates true for desired services
     * @param instanceFilter        Filter which evaluates true for desired service instances
     * @return the NodeStatus, not yet version conformed.
     */
    public static NodeStatusType buildNodeStatus(String apiVersion, String hostname, Optional<NodeTopologyType> topologyNode, Optional<ServiceStatusNode> statusNode,
                                                 Predicate<String> serviceFilter, Predicate<Integer> instanceFilter) {
        NodeStatusType nodeStatus = ViewModelObjectFactory.createNodeStatus(apiVersion, hostname);

        Set<String> unionServiceNames = new HashSet<String>();
        Map<String, ServiceSummaryType> indexedServiceSummaries = ImmutableMap.of();
        if (topologyNode.isPresent()) {
            indexedServiceSummaries = topologyNode.get().getServices();
            unionServiceNames.addAll(indexedServiceSummaries.keySet());
        }

        Multimap<String, SerializableServiceInstanceStatus> indexedServiceStatuses = ImmutableMultimap.of();
        if (statusNode.isPresent()) {
            // Statuses are grouped by the base service name parsed from the instance name, so all
            // instances of a service on this node land under one key, matching the service names
            // used by topology.
            indexedServiceStatuses =
                    Multimaps.index(statusNode.get().getStatuses(),
                            (SerializableServiceInstanceStatus status)
                                    -> ServiceInstance.parseName(status.getName()).getBaseName());
            unionServiceNames.addAll(indexedServiceStatuses.keySet());
        }

        Set<RollupStatusType> rollupStatuses = EnumSet.noneOf(RollupStatusType.class);
        List<RollupRequestedDeploymentStateType> rollupRequestedDeploymentStates =
            new ArrayList<RollupRequestedDeploymentStateType>();
        
        // The service filter is applied to the union of topology and status names, so a service
        // known from only one source can still be selected.
        for (String serviceName : unionServiceNames.stream().filter(serviceFilter).collect(Collectors.toSet())) {
            // Null when the service is in status but not in topology; it is wrapped into an empty
            // Optional below.
            ServiceSummaryType serviceSummary = indexedServiceSummaries.get(serviceName);
            // The Multimap returns an empty collection, never null, for a service that has no
            // status, which satisfies the non-null requirement of buildServiceStatus.
            Collection<SerializableServiceInstanceStatus> serviceStatuses = indexedServiceStatuses.get(serviceName);
            ServiceStatusType serviceStatus = buildServiceStatus(apiVersion, serviceName, Optional.ofNullable(serviceSummary),
                    serviceStatuses, instanceFilter);
            nodeStatus.addServiceStatus(serviceStatus);
            // Core services only affect the node roll-up status when they are not Running
            boolean isCoreService = ServiceConfiguration.CORE_SERVICES.contains(serviceStatus.getServiceName());
            // A Running core service adds nothing, so on a node where every service is core and
            // Running the set stays empty and the node rolls up to Stopped; a core service only
            // shows when it is Stopped, Error or Degraded.
            if (!isCoreService || (isCoreService && (serviceStatus.getRollupStatus() != RollupStatusType.Running))) {
                rollupStatuses.add(serviceStatus.getRollupStatus());
            }

            // Only services that are neither core nor maintenance services affect the node's rolled up
            // requested deployment state
            boolean isMaintenanceService = ServiceConfiguration.MAINTENANCE_SERVICES.contains(serviceStatus.getServiceName());
            // Core and maintenance services are excluded here, so a node whose filtered services
            // are all core or maintenance rolls up to None.
            if(!isCoreService && !isMaintenanceService) {
                rollupRequestedDeploymentStates.add(serviceStatus.getRollupRequestedDeploymentState());
            }
        }

        nodeStatus.setRollupStatus(buildRollupStatusFromRollupStatuses(rollupStatuses));
        nodeStatus.setRollupRequestedDeploymentState(buildRollupRequestedDeploymentState(rollupRequestedDeploymentStates));

        return nodeStatus;
    }

    private static InstanceDataType higherVersion(InstanceDataType left, InstanceDataType right) {
        // Ties keep the right argument; with a merge function this means the later of two entries
        // with equal versions wins.
        return Version.newVersion(left.getBinaryVersion()).compareTo(Version.newVersion(right.getBinaryVersion())) > 0 ? left : right;
    }

    private static SerializableServiceInstanceStatus higherVersion(SerializableServiceInstanceStatus left, SerializableServiceInstanceStatus right) {
        return Version.newVersion(left.getVersion()).compareTo(Version.newVersion(right.getVersion())) > 0 ? left : right;
    }

    /**
     * Create a {@link ServiceStatusType} from the topology summary and the serialized service
     * statuses, conforming to the given API version.
     *
     * The instances of the topology summary and of the statuses are indexed by instance id,
     * keeping the higher version where an id occurs twice. We then loop over the union of the
     * instance ids and build a {@link InstanceStatusType} for each, add it to our
     * {@link ServiceStatusType} and collect its process status and the requested deployment
     * state from topology. These are used after the loop to generate the overall Rollup Status
     * and Rollup Deployment State in the returned structure.
     *
     * @param apiVersion        Which API version the output should conform to.
     * @param serviceName       Fully qualified service name (e.g. dataserver).
     * @param serviceSummary    Optional field which represents ServiceSummary from topology.
     * @param serviceStatuses   Collection which holds ServiceStatuses, must not be null.
     * @param instanceFilter    Filter which evaluates true for desired service instances.
     * @return Generated ServiceStatus from the Service Summary and Service Status
     *         inputs conforming to the given API version.
     */
    public static ServiceStatusType buildServiceStatus(String apiVersion, String serviceName,
            Optional<ServiceSummaryType> serviceSummary, Collection<SerializableServiceInstanceStatus> serviceStatuses,
            Predicate<Integer> instanceFilter) {

        // The Optional itself must not be null; absence of a topology summary is expressed by
        // Optional.empty().
        if (null == serviceSummary) {
            throw new NullArgumentException("serviceSummary");
        }

        if (null == serviceStatuses) {
            throw new NullArgumentException("serviceStatuses");
        }

        ServiceStatusType serviceStatusType = ViewModelObjectFactory.createServiceStatus(apiVersion, serviceName);
        Set<Integer> unionInstanceIds = new HashSet<Integer>();

        Map<Integer, InstanceDataType> topologyInstanceMap = ImmutableMap.of();
        if (serviceSummary.isPresent()) {
            // Two topology entries with the same instance id are merged by keeping the higher
            // binary version, so the map holds one entry per id and Collectors.toMap never throws
            // on duplicates.
            topologyInstanceMap = serviceSummary
                    .get()
                    .getInstances()
                    .stream()
                    .collect(Collectors.toMap(
                            (InstanceDataType instance) -> Integer.parseInt(instance.getInstanceId()),
                            Function.identity(),
                            StatusObjectsFactory::higherVersion));
        }
        // The instance ids are the union of topology and status, so an instance reported by status
        // but absent from topology is still listed, and one in topology with no status is shown as
        // StatusUnavailable.
        unionInstanceIds.addAll(topologyInstanceMap.keySet());

        Map<Integer, SerializableServiceInstanceStatus> statusInstanceMap = ImmutableMap.of();
        // Statuses are keyed by the instance id parsed from their name; duplicate reports for one
        // id keep the higher version. Entries from other services would collide only by id, so
        // callers pass statuses of a single service.
        statusInstanceMap = serviceStatuses.stream()
                        .collect(Collectors.toMap(
                                (SerializableServiceInstanceStatus s) -> ServiceInstance.parseName(s.getName()).getInstanceId(),
                                Function.identity(),
                                StatusObjectsFactory::higherVersion));

        unionInstanceIds.addAll(statusInstanceMap.keySet());

        // An EnumSet holds each process status once, which is enough because the rollup only asks
        // whether a kind of status is present, not how many.
        Set<InstanceProcessStatusType> processStatuses = EnumSet.noneOf(InstanceProcessStatusType.class);
        List<ServiceStateType> requestedDeploymentStates = new ArrayList<>();
        // Only iterate over instanceIDs selected by the instanceFilter
        for (Integer instanceId : unionInstanceIds.stream().filter(instanceFilter).collect(Collectors.toSet())) {
            Optional<SerializableServiceInstanceStatus> statusInstance = Optional.ofNullable(statusInstanceMap.get(instanceId));
            // The requested deployment state is only known for instances present in topology
            if (topologyInstanceMap.containsKey(instanceId)) {
                requestedDeploymentStates.add(topologyInstanceMap.get(instanceId).getRequestedDeploymentState());
            }
            InstanceStatusType instanceStatus = buildInstanceStatus(apiVersion, instanceId, statusInstance);
            serviceStatusType.addInstances(instanceStatus);
            processStatuses.add(instanceStatus.getProcessStatus());
        }

        serviceStatusType.setRollupStatus(buildRollupStatusFromProcessStatuses(processStatuses));
        serviceStatusType.setRollupRequestedDeploymentState(buildRollupRequestedDeploymentStateFromServiceSummaries(requestedDeploymentStates));

        return serviceStatusType;
    }

    /**
     * Construct an InstanceStatusType from the Instance Id, version and the ServiceInstance
     * status data.
     *
     * Returns an instance of InstanceStatusType, we first create it from the instance id and
     * then handle the scenario where the ServiceInstance Status was not present. We add some
     * metadata if this is the case. Otherwise, we construct the Process Status, extract various
     * pieces of metadata from the Instance Status and add them to the InstanceStatusType. We
     * then add Micro Service Process statuses if they exist.
     *
     * @param apiVersion Which API version the output should conform to.
     * @param instanceId The ServiceInstance.instanceId
     * @param statusInstance Extra Metadata on the InstanceStatus.
     * @return The InstanceStatusType constructed from the inputs.
     */
    public static InstanceStatusType buildInstanceStatus(String apiVersion, Integer instanceId,
            Optional<SerializableServiceInstanceStatus> statusInstance) {

        InstanceStatusType instanceStatus = ViewModelObjectFactory.createServiceInstanceStatus(apiVersion, instanceId);

        // No status for this instance means it is known only from topology, so it is marked
        // StatusUnavailable and carries no deployment state, version or timestamp.
        if (!statusInstance.isPresent()) {
            instanceStatus.setProcessStatus(InstanceProcessStatusType.StatusUnavailable);
            instanceStatus.setMessage("Service instance found in topology but not in status.");
            return instanceStatus;
        }

        SerializableServiceInstanceStatus serialStatus = statusInstance.get();

        // The process status is derived from both the process and the deployment state, not copied
        // from the raw status.
        instanceStatus.setProcessStatus(buildInstanceProcessStatus(serialStatus));
        if (serialStatus.getCurrentDeploymentState() != null) {
            instanceStatus.setCurrentDeploymentState(buildCurrentDeploymentState(serialStatus.getCurrentDeploymentState()));
        }
        instanceStatus.setErrorMessage(serialStatus.getErrorMessage());
        instanceStatus.setBinaryVersion(serialStatus.getVersion());
        instanceStatus.setTimestampUtc(serialStatus.getTimestampUtc());

        SerializableServiceStatusDetails details = serialStatus.getDetails();
        // Details are optional in the status data, so message and code stay unset when they are
        // missing.
        if (details != null) {
            instanceStatus.setMessage(details.getMessage());
            instanceStatus.setCode(details.getCode());
        }

        // Microservice statuses are mapped key by key; when the status has none the field is left
        // unset rather than set to an empty map.
        if (serialStatus.getMicroservices() != null) {
            instanceStatus.setMicroservices(
                serialStatus.getMicroservices().entrySet().stream().collect(Collectors.toMap(
                    e -> e.getKey(),
                    e -> buildMicroserviceProcessStatus(serialStatus, e.getValue())
                )));
        }

        return instanceStatus;
    }


    private static InstanceProcessStatusType buildMicroserviceProcessStatus(
        SerializableServiceInstanceStatus containerStatus,
        ServiceProcessStatus processStatus)
    {
        // A microservice has only a process status, so it borrows the container's deployment
        // state; this way a container in a failed or transition state also marks each of its
        // microservices Error or Updating.
        return
            buildInstanceProcessStatus(
                SerializableServiceInstanceStatus
                    .builder()
                    .withProcessStatus(processStatus)
                    .withCurrentDeploymentState(containerStatus.getCurrentDeploymentState())
                    .build());
    }


    /*
     * Rollup logic:
     * 1 If any are Degraded, or any are Error and any are Running => Degraded.
     * 2 Else if any are Error => Error.
     * 3 Else if any are Running => Running.
     * 4 Else => Stopped.
     */
    static RollupStatusType buildRollupStatusFromRollupStatuses(Set<RollupStatusType> rollupStatuses) {
        final boolean containsError =     rollupStatuses.contains(RollupStatusType.Error);
        final boolean containsRunning =   rollupStatuses.contains(RollupStatusType.Running);

        // Error together with Running means part of the cluster or node works, which is reported
        // as Degraded rather than Error. For example {Running, Error} gives Degraded, {Error,
        // Stopped} gives Error, and an empty set gives Stopped.
        if (rollupStatuses.contains(RollupStatusType.Degraded) || (containsError && containsRunning)) {
            return RollupStatusType.Degraded;
        } else if (containsError) {
            return RollupStatusType.Error;
        } else if (containsRunning) {
            return RollupStatusType.Running;
        } else {
            return RollupStatusType.Stopped;
        }
    }

    /*
     * We return the following by the given rules:
     * 1 If any are Error, and none are Running or Degraded => Error.
     * 2 Else if any are Error => Degraded.
     * 3 Else if any are Degraded => Degraded.
     * 4 Else if any are Running => Running.
     * 5 Else => Stopped.
     */
    static RollupStatusType buildRollupStatusFromProcessStatuses(
            Set<InstanceProcessStatusType> processStatuses) {
        // Several process statuses count as error and as running, so membership is tested against
        // those groups rather than single values.
        final boolean containsError = !Collections.disjoint(processStatuses, InstanceProcessStatusType.getErrorStatuses());
        final boolean containsRunning = !Collections.disjoint(processStatuses, InstanceProcessStatusType.getRunningStatuses());
        final boolean containsDegraded = processStatuses.contains(InstanceProcessStatusType.Degraded);

        // Errors alongside running or degraded instances make the service Degraded; only when
        // nothing is running does an error make it Error. For example {Active, Error} gives
        // Degraded, {Error, Stopped} gives Error, {Passive} gives Running if Passive is among the
        // running statuses, and an empty set gives Stopped.
        if (containsError) {
            if (containsRunning || containsDegraded) {
                return RollupStatusType.Degraded;
            } else {
                return RollupStatusType.Error;
            }
        }
        
        if (containsDegraded) {
            return RollupStatusType.Degraded;
         }
        
        if (containsRunning) {
            return RollupStatusType.Running;
        } else {
            return RollupStatusType.Stopped;
        }
    }

    /*
     * 1.  If there are none = None.
     * 2.  If all of them are the same = same state.
     * 3.  If any are enabled and any are disabled = Unknown.
     * 4.  If any are enabled = Enabled.
     * 5.  If any are disabled = Disabled.
     * 6.  Otherwise => Deployed.
     */
    static RollupRequestedDeploymentStateType buildRollupRequestedDeploymentStateFromServiceSummaries(List<ServiceStateType> requestedDeploymentStates) {
        // No instances with a topology entry gives None instead of failing on get(0) below.
        if (requestedDeploymentStates.isEmpty()) {
            return RollupRequestedDeploymentStateType.None;
        }
        
        // When every entry is equal the single value is mapped directly, so a uniform list of None
        // or Deployed keeps that state.
        boolean allSame = requestedDeploymentStates.stream().distinct().count() == 1;
        
        if (allSame) {
            return buildRollupRequestedDeploymentState(requestedDeploymentStates.get(0));
        } else {
            boolean containsEnabled = false;
            boolean containsDisabled = false;
            for (final ServiceStateType requestedDeploymentState : requestedDeploymentStates) {
                containsEnabled = containsEnabled || (requestedDeploymentState == ServiceStateType.Enabled);
                containsDisabled = containsDisabled || (requestedDeploymentState == ServiceStateType.Disabled);
            }
            // For example [Enabled, Disabled] gives Unknown, [Enabled, Deployed] gives Enabled and
            // [Deployed, None] gives Deployed.
            if (containsEnabled && containsDisabled) {
                return RollupRequestedDeploymentStateType.Unknown;
            } else if (containsEnabled) {
                return RollupRequestedDeploymentStateType.Enabled;
            } else if (containsDisabled) {
                return RollupRequestedDeploymentStateType.Disabled;
            } else {
                // A mix of states other than Enabled and Disabled.
                return RollupRequestedDeploymentStateType.Deployed;
            }
        }
    }

    /**
     * Same rules as the topology variant, applied to states that are already rolled up, so node
     * and cluster levels combine lower results the same way.
     */
    static RollupRequestedDeploymentStateType buildRollupRequestedDeploymentState(List<RollupRequestedDeploymentStateType> rollupRequestedDeploymentStates) {
        if (rollupRequestedDeploymentStates.isEmpty()) {
            return RollupRequestedDeploymentStateType.None;
        }

        // A uniform list is returned as is, which also keeps Unknown when every element is
        // Unknown.
        boolean allSame = rollupRequestedDeploymentStates.stream().distinct().count() == 1;

        if (allSame) {
            return rollupRequestedDeploymentStates.get(0);
        } else {
            boolean containsEnabled = false;
            boolean containsDisabled = false;
            for (final RollupRequestedDeploymentStateType requestedDeploymentState : rollupRequestedDeploymentStates) {
                containsEnabled = containsEnabled || (requestedDeploymentState == RollupRequestedDeploymentStateType.Enabled);
                containsDisabled = containsDisabled || (requestedDeploymentState == RollupRequestedDeploymentStateType.Disabled);
            }
            // For example [Enabled, Unknown] gives Enabled, while [Unknown, None] gives Deployed
            // because neither value is Enabled or Disabled.
            if (containsEnabled && containsDisabled) {
                return RollupRequestedDeploymentStateType.Unknown;
            } else if (containsEnabled) {
                return RollupRequestedDeploymentStateType.Enabled;
            } else if (containsDisabled) {
                return RollupRequestedDeploymentStateType.Disabled;
            } else {
                // A mix of states other than Enabled and Disabled.
                return RollupRequestedDeploymentStateType.Deployed;
            }
        }
    }
    /**
     * Map the process status and current deployment state of a
     * {@link SerializableServiceInstanceStatus} into an InstanceProcessStatusType.
     *
     * @param serialStatus The SerializableServiceInstanceStatus which holds Instance Status.
     * @return A constructed object of type InstanceProcessStatusType.
     */
    static InstanceProcessStatusType buildInstanceProcessStatus(SerializableServiceInstanceStatus serialStatus) {
        ServiceProcessStatus internalProcessStatus = serialStatus.getProcessStatus();
        CurrentDeploymentState internalDeploymentState = serialStatus.getCurrentDeploymentState();

        // The order of these checks is significant: deployment state is tested before process
        // status, so a missing process status only yields StatusUnavailable when the instance is
        // neither failed nor in transition.
        if (internalDeploymentState == null) {
            return InstanceProcessStatusType.StatusUnavailable;

        } else if (internalDeploymentState.isFailedState()) {
            // A failed deployment state outranks the process status, so an instance reported UP in
            // a failed state shows Error; UNLICENSED alone keeps its own label so licensing
            // problems are not reported as generic errors.
            return (internalProcessStatus == ServiceProcessStatus.UNLICENSED) ?
                InstanceProcessStatusType.Unlicensed :
                InstanceProcessStatusType.Error;

        } else if (internalDeploymentState.isTransitionState()) {
            // While a deployment step is in progress the process status is ignored, because a
            // process that is briefly down or starting would otherwise show as Error.
            return InstanceProcessStatusType.Updating;

        } else if (internalProcessStatus == null) {
            return InstanceProcessStatusType.StatusUnavailable;

        } else if (internalDeploymentState.isStoppedState()) {
            // A stopped deployment state is expected to have no running process, so only DOWN or
            // STATUS_UNAVAILABLE count as a clean stop; any other process status means something
            // is running that should not be, which is reported as Error.
            if (DOWN_STATES.contains(internalProcessStatus)) {
                return InstanceProcessStatusType.Stopped;
            } else {
                return InstanceProcessStatusType.Error;
            }

        } else /* other states can use the process status mapping */ {
            switch (internalProcessStatus) {
                case ACTIVE:
                    return InstanceProcessStatusType.Active;
                case BUSY:
                    return InstanceProcessStatusType.Busy;
                case PASSIVE:
                    return InstanceProcessStatusType.Passive;
                case UNLICENSED:
                    return InstanceProcessStatusType.Unlicensed;
                case DOWN:
                    // Outside the stopped and transition states the instance is supposed to be
                    // running, so a DOWN process is an Error rather than Stopped.
                    return InstanceProcessStatusType.Error;
                case STATUS_UNAVAILABLE:
                    return InstanceProcessStatusType.StatusUnavailable;
                case DEGRADED:
                    return InstanceProcessStatusType.Degraded;
                default:
                    // An unmapped process status is treated as corrupt coordination data and
                    // surfaces as an internal server error to the REST caller.
                    throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
                                            "Invalid data in coordination service",
                                            "Unexpected service status state read from coordination service "
                                             + internalProcessStatus.toString());
            }
        }
    }

    /**
     * Given the Current Deployment State we map the result into a given value from CurrentDeploymentStateType.
     * @param internalState The original state from the coordination services.
     * @return Mapped enum of type CurrentDeploymentStateType.
     */
    static CurrentDeploymentStateType buildCurrentDeploymentState(CurrentDeploymentState internalState) {
        // Each coordination state maps one to one to the view model value of the same meaning; a
        // value outside this list raises an internal server error.
        switch (internalState) {
            case NONE:
                return CurrentDeploymentStateType.None;
            case DEPLOYING:
                return CurrentDeploymentStateType.Deploying;
            case DEPLOYED:
                return CurrentDeploymentStateType.Deployed;
            case DEPLOY_FAILED:
                return CurrentDeploymentStateType.DeployFailed;
            case INSTALLING:
                return CurrentDeploymentStateType.Installing;
            case INSTALL_FAILED:
                return CurrentDeploymentStateType.InstallFailed;
            case DISABLING:
                return CurrentDeploymentStateType.Disabling;
            case DISABLED:
                return CurrentDeploymentStateType.Disabled;
            case DISABLE_FAILED:
                return CurrentDeploymentStateType.DisableFailed;
            case ENABLING:
                return CurrentDeploymentStateType.Enabling;
            case ENABLED:
                return CurrentDeploymentStateType.Enabled;
            case ENABLE_FAILED:
                return CurrentDeploymentStateType.EnableFailed;
            case CONFIGURING:
                return CurrentDeploymentStateType.Configuring;
            case CONFIGURE_FAILED:
                return CurrentDeploymentStateType.ConfigureFailed;
            case UNINSTALLING:
                return CurrentDeploymentStateType.Uninstalling;
            case UNINSTALL_FAILED:
                return CurrentDeploymentStateType.UninstallFailed;
            case REMOVING:
                return CurrentDeploymentStateType.Removing;
            case REMOVE_FAILED:
                return CurrentDeploymentStateType.RemoveFailed;
            default:
                throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
                        "Invalid data in coordination service",
                        "Unexpected current deployment state read from coordination service "
                         + internalState.toString());
        }
    }

    /**
     * Given the Service State we map the result into a given value from
     * {@link RollupRequestedDeploymentStateType}.
     * @param serviceState The original state from the topology service.
     * @return Mapped enum of type RollupRequestedDeploymentStateType.
     */
    static RollupRequestedDeploymentStateType buildRollupRequestedDeploymentState(ServiceStateType serviceState) {
        // Only the four topology states have a rollup counterpart; any other value is reported as
        // invalid topology data.
        switch (serviceState) {
            case None:
                return RollupRequestedDeploymentStateType.None;
            case Deployed:
                return RollupRequestedDeploymentStateType.Deployed;
            case Disabled:
                return RollupRequestedDeploymentStateType.Disabled;
            case Enabled:
                return RollupRequestedDeploymentStateType.Enabled;
            default:
                throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
                        "Invalid data in topology service",
                        "Unexpected desired service state read from topology service "
                         + serviceState.toString());
        }
    }
}
