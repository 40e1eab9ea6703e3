/*
 * Answers questions about which services are up on each cluster node, and blocks until filtered
 * service instances reach their requested deployment state. Cluster status comes from the status
 * store and the expected services come from the topology service. A Builder collects an
 * InternalParams and hands it to waitForServicesToReachExpectedState. That method gives the
 * iteration helper a step which, on each pass, builds a map from topology entries to
 * agent-reported statuses, classifies every instance that passes the filters, and checks for a
 * stall. If the count of instances in their expected state does not rise within the configured
 * number of minutes, the wait throws a timeout exception. The optional progress callback is one
 * field of the watcher, so it is shared by every wait that runs on this instance.
 */
package com.elverel.tabadmin.webapp.impl.status;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.SerializableServiceInstanceStatus;
import com.elverel.service.SerializableServiceStatusDetails;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.ServiceInstance;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceProcessStatusConstants;
import com.elverel.service.ServiceStatusNode;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.storage.exceptions.ConnectionLostException;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.exceptions.ServiceOperationTimeoutException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.StatusObjectsFactory;
import com.elverel.tabadmin.webapp.impl.StatusStore;
import com.elverel.tabadmin.webapp.topology.TopologyObjectsFactory;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceDataType;
import com.elverel.tabadmin.webapp.viewmodels.NodeTopologyType;
import com.elverel.tabadmin.webapp.viewmodels.RollupStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStateType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a class that helps to track the status of services.
 */
@Component
public class ServiceStatusWatcher implements AutoCloseable {

    /**
     * Number of minutes without progress before a wait aborts. It is read as an Integer on every
     * stall check.
     */
    private static final String STALLED_JOB_CONFIG_KEY = "tabadmincontroller.stalled_job_timeout.minutes";

    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusWatcher.class);

    /**
     * Only return true for services other than core
     */
    private static final BiPredicate<String, ServiceIdentity> USER_SERVICES_ONLY = (nodeId, serviceInstance)
            -> !(ServiceConfiguration.CORE_SERVICES.contains(serviceInstance.getBaseName()));
    /**
     * The status store and the topology service are both closed by close(), so this watcher treats
     * them as its own.
     */
    private final StatusStore m_statusStore;
    private final TopologyService m_topologyService;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final IConfiguration m_springEnvironment;
    /**
     * Drives the polling loop of each wait, built from the same configuration as the watcher.
     */
    private final ServiceStatusWatcherIterationHelper m_iterationHelper;
    /**
     * Stays null until a caller sets it. While null, progress is only logged. Otherwise it
     * receives (in-state count, expected count) each time the in-state count grows.
     */
    private BiConsumer<Integer, Integer> m_progressUpdateCallback = null;

    @Autowired
    public ServiceStatusWatcher(final StatusStore statusStore,
                                final TopologyService topologyService,
                                final ClusterPropertiesService clusterPropertiesService,
                                final IConfiguration springEnvironment) {
        m_statusStore = statusStore;
        m_topologyService = topologyService;
        m_clusterPropertiesService = clusterPropertiesService;
        m_springEnvironment = springEnvironment;
        m_iterationHelper = new ServiceStatusWatcherIterationHelper(springEnvironment);
    }

    /**
     * Returns true if the server is running or degraded, false otherwise.
     */
    public boolean isServerRunning() {
        try {
            // Degraded counts as running, so only the remaining rollup values give false.
            RollupStatusType rollupStatus = getClusterStatusForAllServices().getRollupStatus();
            return rollupStatus == RollupStatusType.Running || rollupStatus == RollupStatusType.Degraded;
        } catch (Exception ex) {
            // Unchecked exceptions propagate unchanged. Checked ones are wrapped, so callers need
            // not declare them.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    public void setProgressUpdateCallback(final BiConsumer<Integer, Integer> callback) {
        // Replaces any earlier callback, and every later wait on this watcher reports to it.
        m_progressUpdateCallback = callback;
    }

    public Builder getBuilder() {
        // Each builder gets its own fresh InternalParams, so settings never leak between builders.
        return new Builder(this);
    }

    /**
     * Builder for waiting for the status of services to reach an expected state.
     *
     * <p>
     *     Collects the parameters for {@link ServiceStatusWatcher#waitForServicesToReachExpectedState(InternalParams)}
     *     so callers don't have to pass a large number of arguments.
     * </p>
     */
    public static class Builder {
        ServiceStatusWatcher m_statusWatcher;
        InternalParams m_params;

        public Builder(final ServiceStatusWatcher statusWatcher) {
            m_statusWatcher = statusWatcher;
            m_params = new InternalParams();
        }

        public void waitForServices() throws InterruptedException {
            // The same params object is used if this is called again, so filters added in between
            // also apply.
            m_statusWatcher.waitForServicesToReachExpectedState(m_params);
        }

        public Builder withServiceFilter(BiPredicate<String, ServiceIdentity> newFilter) {
            // Service filters accumulate, and an instance must pass every one of them.
            m_params.m_serviceFilters.add(newFilter);
            return this;
        }

        public Builder withNodeFilter(Predicate<String> newFilter) {
            // Unlike service filters, a new node filter replaces the previous one.
            m_params.m_nodeFilter = newFilter;
            return this;
        }

        public Builder withUserServicesOnly() {
            // Adds the core-service exclusion as one more filter that must pass.
            m_params.m_serviceFilters.add(USER_SERVICES_ONLY);
            return this;
        }

        public Builder withMTime(long mtime) {
            // Zero, the default, disables the configuration-time check. A positive value makes any
            // instance whose configuration mtime is older count as not ready.
            m_params.m_mtime = mtime;
            return this;
        }

        public Builder withConfigChangeOnly() {
            // Only the configuration mtime is checked then; deployment state and process status
            // are skipped.
            m_params.m_configChangeOnly = true;
            return this;
        }

        public Builder withIgnoreFailedStates() {
            // Instances whose current deployment state is a failed state then count as having the
            // desired deployment state.
            m_params.m_ignoreFailedStates = true;
            return this;
        }
    }

    /**
     * Encapsulation of the parameters to pass to our internal functions.
     *
     * Mostly just here so we don't end up with methods that have large numbers of arguments.
     * These are package-protected.
     */
    static class InternalParams {
        List<BiPredicate<String, ServiceIdentity>> m_serviceFilters = new ArrayList<>();
        /**
         * Default accepts every node.
         */
        Predicate<String> m_nodeFilter = (nodeId -> true);
        long m_mtime = 0L;
        boolean m_configChangeOnly = false;
        boolean m_ignoreFailedStates = false;
    }

    /**
     * Gets the services that are running on each active node matching the filter.
     *
     * Core services will always be excluded.
     *
     * Map is ordered by node id.  List is not necessarily ordered.
     *
     * @param serviceFilter (nodeId, instance) => return if this service should be included using these params.
     */
    public Map<String, List<String>> getServicesRunning(BiPredicate<String, ServiceIdentity> serviceFilter) {
        // Passing true keeps only instances whose process status is not a down status.
        return getServices(serviceFilter, true);
    }

    private Map<String, List<String>> getServices(BiPredicate<String, ServiceIdentity> serviceFilter, boolean areRunning) {

        // TreeMap orders the result by node id string.
        Map<String, List<String>> hostServices = new TreeMap<>();
        // Status is fetched for every node, and filtering happens per instance below.
        Map<NodeIdentifier, ServiceStatusNode> clusterStatus = getClusterStatusInternal((nodeId)->true);

        for (Map.Entry<NodeIdentifier, ServiceStatusNode> entry : clusterStatus.entrySet()) {

            String nodeId= entry.getKey().getId();

            // Core services are dropped, then the caller's filter runs. With areRunning true, an
            // instance whose process status is in DOWN_PROCESS_STATUSES is dropped; with false,
            // only such down instances would remain.
            List<String> services = entry.getValue()
                    .getStatuses()
                    .stream()
                    .filter(new NotCoreServices())
                    .filter(new RequestedInstance(serviceFilter, nodeId))
                    .filter((instanceStatus) -> areRunning !=
                            ServiceProcessStatusConstants.DOWN_PROCESS_STATUSES.contains(instanceStatus.getProcessStatus()))
                    .map(SerializableServiceInstanceStatus::getName)
                    .collect(Collectors.toList());

            // A node with no matching services still gets an entry, holding an empty list.
            hostServices.put(nodeId, services);
        }
        return hostServices;
    }

    private Map<NodeIdentifier, ServiceStatusNode> getClusterStatusInternal(Predicate<String> nodeFilter) {
        try {
            return m_statusStore.getClusterStatus(nodeFilter);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets the detailed service state (as opposed to just running, or not running) of all the services that are
     * running on each active node.
     *
     * Missing instance names or status codes are stored as "".
     *
     * @param serviceFilter (nodeId, instance) => return if this service should be included using these params.
     */
    public Table<String, String, String> getDetailedStateOfRunningServices(BiPredicate<String, ServiceIdentity> serviceFilter) {
        // Row is node id, column is instance name, value is the status code. A second instance
        // with the same name on a node overwrites the first.
        HashBasedTable<String, String, String> table = HashBasedTable.create();
        for (Map.Entry<NodeIdentifier, ServiceStatusNode > entry : getClusterStatusInternal((nodeId)->true).entrySet()) {
            String nodeId = entry.getKey().getId();
            entry.getValue()
                    .getStatuses()
                    .stream()
                    .filter(new NotCoreServices())
                    .filter(new RequestedInstance(serviceFilter, nodeId))
                    .filter(instanceStatus -> !ServiceProcessStatusConstants.DOWN_PROCESS_STATUSES
                            .contains(instanceStatus.getProcessStatus()))
                    .forEach(instanceStatus -> putInstanceStatus(table, nodeId, instanceStatus));
        }
        return table;
    }

    /**
     * Takes one service instance and adds all its status info to the given table.
     */
    private static void putInstanceStatus(
            Table<String, String, String> rval, String nodeId, SerializableServiceInstanceStatus instanceStatus) {
        String name = instanceStatus.getName();
        SerializableServiceStatusDetails details = instanceStatus.getDetails();
        // Details can be absent, in which case the code is null.
        String code = (details != null) ? details.getCode() : null;
        // Nulls are replaced by "" because Guava's HashBasedTable rejects null keys and values.
        rval.put(nodeId, name != null ? name : "", code != null ? code : "");
    }

    /**
     * Waits until all services matching the given params have reached their expected state.
     *
     * @param params Aggregation of search params. See {@link InternalParams}
     *
     * This method can find a service that hasn't been installed, this can result in waiting for service setup to
     * complete before starting the service.
     *
     * Ignores services in a failed state if failed states are to be ignored.
     */
    private void waitForServicesToReachExpectedState(InternalParams params) throws InterruptedException {
        ServiceStatusWatcherLogHelper logHelper = new ServiceStatusWatcherLogHelper(m_springEnvironment);

        // A random id per wait ties together the log lines of every pass and the timeout
        // exception, if one is thrown.
        UUID waitId = UUID.randomUUID();
        s_logger.debug("ID for this run of waitForServices: {}", waitId);

        m_iterationHelper.doInLoop(prevStatusCheck -> {
            // The whole topology and status picture is rebuilt on every pass, and the wait id is
            // stamped on afterwards.
            InternalResult result = computeServicesReachedExpectedState(params);
            result.m_idOfWait = waitId.toString();
            logHelper.logWaitForServicesInExpectedState(params, result);

            StatusCountdownToTimeoutProps latestCountdownProps = checkIfOperationStalled(prevStatusCheck, result);
            // A lost connection leaves both collections empty, so the flag alone keeps that pass
            // from counting as success.
            boolean allReachedExpectedState = result.m_servicesNotReachedExpectedState.isEmpty()
                        && !result.m_isZookeeperConnectionLost;

            return new StatusOperationState(allReachedExpectedState, latestCountdownProps);
        });

        s_logger.info("All services have reached their expected state.");
    }

    /**
     * Keeps track of how many services have made progress since the last check. Whenever more services are in
     * their expected state, the countdown is reset; if no progress is made within the configured timeout, the
     * operation is aborted so callers won't wait indefinitely.
     *
     * Returns the latest countdown props.
     */
    private StatusCountdownToTimeoutProps checkIfOperationStalled(StatusCountdownToTimeoutProps prevStatusCheck, InternalResult result) {
        // Example: 3 instances reached and 2 did not, so expectedCount is 5.
        long curCount = result.m_servicesReachedExpectedState.size();
        long expectedCount = result.m_servicesNotReachedExpectedState.size() + curCount;

        StatusCountdownToTimeoutProps latestCountdownProps =
            resetCountdownTimeIfThereAreMoreServicesInTheRightState(
                prevStatusCheck.getServicesInExpectedState(),
                curCount,
                expectedCount,
                prevStatusCheck.getLastSuccessfulStateTransitionInstant());

        // The stall check runs after the possible reset, so progress made on this pass restarts
        // the clock before it is measured.
        abortIfServicesHaventMadeProgress(latestCountdownProps.getLastSuccessfulStateTransitionInstant(), result);
        return latestCountdownProps;
    }

    /**
     * If more services reached the expected state than the previous check, return a StatusCountdownToTimeoutProps with the current time, otherwise return
     * one with the previous count and the countdown start time that was handed in
     */
    private StatusCountdownToTimeoutProps resetCountdownTimeIfThereAreMoreServicesInTheRightState(
            long prevCount,
            long curCount,
            long expectedCount,
            Instant currentCountdownStartTime) {

        // Only a strict rise resets. Example: prev 3, cur 2 keeps (3, old start); a later cur 3
        // still doesn't reset, because 3 is not greater than 3.
        if (curCount > prevCount) {
            s_logger.debug("Count of services in the correct state was {} and is now {}. Resetting countdown.", prevCount, curCount);
            if (m_progressUpdateCallback != null) {
                // Counts are narrowed from long to int for the callback.
                m_progressUpdateCallback.accept((int)curCount, (int)expectedCount);
            }
            return new StatusCountdownToTimeoutProps(curCount, Instant.now());
        }

        return new StatusCountdownToTimeoutProps(prevCount, currentCountdownStartTime);
    }

    /**
     * After some configured duration, if the number of services in their expected state has
     * not changed, we'll time out.
     */
    private void abortIfServicesHaventMadeProgress(Instant latestStateChangeTime, InternalResult result) {
        // The timeout is read again on each pass, so a configuration change takes effect during a
        // wait.
        Duration stallTimeout = Duration.ofMinutes(
            m_springEnvironment.getRequiredProperty(STALLED_JOB_CONFIG_KEY, Integer.class)
        );

        // Example: with a 30-minute timeout and 31 minutes since the last reset, 30 minus 31 is
        // negative and the wait aborts. At exactly 30 minutes the difference is zero, which is not
        // negative, so the wait continues.
        if (stallTimeout.minus(Duration.between(latestStateChangeTime, Instant.now())).isNegative()) {
            s_logger.error("It's been more than {} minutes since the last successful state transition. Timing out.", stallTimeout.toMinutes());

            // Telemetry is sent before the exception leaves this method.
            new ServiceStatusWatcherTelemetryReporter(m_springEnvironment).reportTelemetryOnServiceTimeoutSafe(result);

            // The exception message is built from the instances still pending, and it carries the
            // wait id for matching with logs.
            throw new ServiceOperationTimeoutException(
                    new ServiceStatusWatcherErrorBuilder().constructError(result), result.m_idOfWait);
        }
    }

    /**
     * Outcome of one pass. Instances in their expected state go into a flat list; the rest are
     * grouped by node, so each node may hold several entries.
     */
    static class InternalResult {
        List<InternalInstanceResult> m_servicesReachedExpectedState = new ArrayList<>();
        Multimap<NodeIdentifier,InternalInstanceResult> m_servicesNotReachedExpectedState = ArrayListMultimap.create();
        String m_idOfWait = "";
        boolean m_isZookeeperConnectionLost = false;
    }

    static class InternalInstanceResult {
        InternalInstanceTopology m_instanceTopology;
        /**
         * Empty when no agent reported a status for this instance.
         */
        Optional<SerializableServiceInstanceStatus> m_status;
        IsInRequestedStateResult m_isInRequestedStateResult;

        InternalInstanceResult(
                InternalInstanceTopology instanceTopology,
                Optional<SerializableServiceInstanceStatus> status,
                IsInRequestedStateResult isInRequestedStateResult) {
            m_instanceTopology = instanceTopology;
            m_status = status;
            m_isInRequestedStateResult = isInRequestedStateResult;
        }
    }

    /**
     * One expected or reported instance: node, identity and the deployment state requested for it.
     */
    static class InternalInstanceTopology {
        NodeIdentifier m_nodeId;
        ServiceIdentity m_serviceIdentity;
        ServiceStateType m_requestedDeploymentState;

        InternalInstanceTopology(NodeIdentifier nodeId, ServiceIdentity serviceIdentity, ServiceStateType requestedDeploymentState) {
            m_nodeId = nodeId;
            m_serviceIdentity = serviceIdentity;
            m_requestedDeploymentState = requestedDeploymentState;
        }

        /**
         * Identity is node plus service identity only. Two entries that differ only in requested
         * state are equal, so they share one map key.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class match, so a subclass instance is never equal to this class.
            if (obj.getClass() != getClass()) {
                return false;
            }
            InternalInstanceTopology other = (InternalInstanceTopology)obj;
            return Objects.equal(this.m_nodeId, other.m_nodeId)
                    && Objects.equal(this.m_serviceIdentity, other.m_serviceIdentity);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, keeping the two consistent.
            return Objects.hashCode(m_nodeId, m_serviceIdentity);
        }
    }

    /**
     * Parses all the details related to which services are in which state and stashes them all
     * on the {@link ServiceStatusWatcher.InternalResult} object that is eventually returned.
     */
    InternalResult computeServicesReachedExpectedState(InternalParams params) {
        InternalResult result = new InternalResult();
        // Starts empty so that, on connection loss, the loop below evaluates nothing.
        Map<InternalInstanceTopology, Optional<SerializableServiceInstanceStatus>> services = new HashMap<>();

        try {
            services = buildTopologyToStatusMap(params);
        } catch (ConnectionLostException e) {
            // No instances are classified on this pass. The flag makes the caller treat it as not
            // finished.
            result.m_isZookeeperConnectionLost = true;
        }

        for (InternalInstanceTopology instance : services.keySet()) {
            Optional<SerializableServiceInstanceStatus> status = services.get(instance);

            // Filters apply after the map is built, because the map also holds entries whose nodes
            // were not filtered.
            if (!matchesAllFilters(params, instance)) {
                continue;
            }

            IsInRequestedStateResult isInRequestedStateResult =
                    isInstanceInRequestedState(params, instance.m_requestedDeploymentState, status);
            InternalInstanceResult serviceResult =
                    new InternalInstanceResult(instance, status, isInRequestedStateResult);

            // Any other outcome (missing status, old mtime, failed state, wrong process status)
            // goes to the pending group under its node.
            if (isInRequestedStateResult == IsInRequestedStateResult.InRequestedState) {
                result.m_servicesReachedExpectedState.add(serviceResult);
            } else {
                result.m_servicesNotReachedExpectedState.put(instance.m_nodeId, serviceResult);
            }
        }

        return result;
    }

    /**
     * Takes the list of services and brings the service status into it.
     *
     * This means we'll end up with a list of current and future services.
     */
    private Map<InternalInstanceTopology, Optional<SerializableServiceInstanceStatus>> buildTopologyToStatusMap(InternalParams params) {
        Map<InternalInstanceTopology, Optional<SerializableServiceInstanceStatus>> services = new HashMap<>();

        // The node filter limits the status query, but the topology below covers all nodes.
        // matchesAllFilters applies the node filter again later.
        Map<NodeIdentifier, ServiceStatusNode> clusterStatus = getClusterStatusInternal(params.m_nodeFilter);
        Map<String, NodeTopologyType> currentTopologies = getCurrentTopologies();

        // 1. Gather up all the services that we expect to be running on the cluster
        Set<NodeIdentifier> nodesWithoutTopology = new HashSet<>();
        for (Map.Entry<String, NodeTopologyType> topologyEntry : currentTopologies.entrySet()) {
            NodeIdentifier nodeId = new NodeIdentifier(topologyEntry.getKey());
            NodeTopologyType nodeTopology = topologyEntry.getValue();
            // A null topology marks a node whose only expected services come from step 2.
            if (nodeTopology == null) {
                // Node has no topology entry; remembered for the agent statuses below.
                nodesWithoutTopology.add(nodeId);
                continue;
            }
            // May be null when no agent status exists for this node, and findStatusForInstance
            // then yields empty.
            ServiceStatusNode nodeStatus = clusterStatus.get(nodeId);
            for (Map.Entry<String, ServiceSummaryType> serviceTopology : nodeTopology.getServices().entrySet()) {
                String serviceBaseName = serviceTopology.getKey();
                for (InstanceDataType instance : serviceTopology.getValue().getInstances()) {
                    // The instance id must parse as an integer, or NumberFormatException ends the
                    // pass.
                    ServiceIdentity serviceIdentity = new ServiceIdentity(serviceBaseName,
                                instance.getBinaryVersion(),
                                Integer.parseInt(instance.getInstanceId()));
                    // Each topology instance is paired with its reported status, matched by name
                    // and version, or with empty.
                    services.put(
                            new InternalInstanceTopology(nodeId, serviceIdentity, instance.getRequestedDeploymentState()),
                            findStatusForInstance(nodeStatus, serviceIdentity));
                }
            }
        }

        // 2. Gather up all the statuses reported by the agents
        for (NodeIdentifier nodeId : clusterStatus.keySet()) {
            // Adds the instances that agents report but the topology doesn't list, giving them the
            // None requested state.
            ServiceStatusNode statusNode = clusterStatus.get(nodeId);
            for (SerializableServiceInstanceStatus instanceStatus : statusNode.getStatuses()) {
                ServiceInstance instance = ServiceInstance.parseName(instanceStatus.getName());
                ServiceIdentity id = new ServiceIdentity(instance, instanceStatus.getVersion());
                ServiceStateType requestedState = ServiceStateType.None;
                // On a node without topology, tabadminagent instances are treated as requested
                // Enabled, so they are held to the running checks.
                if (nodesWithoutTopology.contains(nodeId) && instance.getBaseName().equals(ServiceConfiguration.TABADMINAGENT.getServiceName())) {
                    // Pretend that the node's service topology entry contains an entry for each tabadminagent instance.
                    requestedState = ServiceStateType.Enabled;
                }
                InternalInstanceTopology instanceTopology = new InternalInstanceTopology(nodeId, id, requestedState);
                // Topology entries win here. Because equality ignores requested state, an instance
                // already listed from topology is not replaced by its None-state twin.
                if (!services.containsKey(instanceTopology)) {
                    services.put(instanceTopology, Optional.of(instanceStatus));
                }
            }
        }
        return services;
    }

    /**
     * Why an instance is or isn't ready. The non-ready values follow the order of the checks in
     * isInstanceInRequestedState.
     */
    enum IsInRequestedStateResult {
        InRequestedState,
        MissingStatus,
        MTime,
        FailedState,
        Status
    }

    /**
     * Check if the given instance is in the state it is expected to be, namely the requested deployment state.
     *
     * @param params Aggregation of search params. See {@link InternalParams}
     */
    private IsInRequestedStateResult isInstanceInRequestedState(
            InternalParams params,
            ServiceStateType requestedDeploymentState,
            Optional<SerializableServiceInstanceStatus> statusForInstance) {

        if (!statusForInstance.isPresent()) {
            // No status with None requested means the instance is meant to be absent, so that
            // counts as done.
            if (requestedDeploymentState.equals(ServiceStateType.None)) {
                // Service was uninstalled and that's the desired state
                return IsInRequestedStateResult.InRequestedState;
            } else {
                return IsInRequestedStateResult.MissingStatus;
            }
        }

        // The checks run in a fixed order, and the first one that fails decides the result.
        if (params.m_mtime > 0) {
            // Example: m_mtime 200 with instance mtime 150 gives MTime, even if the process is
            // running.
            if (statusForInstance.get().getConfigurationMTime() < params.m_mtime) {
                return IsInRequestedStateResult.MTime;
            }
        }

        // When only a configuration change is awaited, mtime alone decides and the state checks
        // below are skipped.
        if (!params.m_configChangeOnly) {
            ControllerRequestedService.ControllerRequestedServiceState requestedState =
                    TopologyObjectsFactory.getControllerRequestedState(requestedDeploymentState);
            // The deployment state is checked before the process status, so an instance wrong in
            // both reports FailedState.
            if (!doesInstanceHaveDesiredDeploymentState(params, requestedState, statusForInstance.get())) {
                return IsInRequestedStateResult.FailedState;
            }
            if (!doesInstanceHaveDesiredStatus(requestedState, statusForInstance.get())) {
                return IsInRequestedStateResult.Status;
            }
        }
        return IsInRequestedStateResult.InRequestedState;
    }

    private boolean matchesAllFilters(InternalParams params, InternalInstanceTopology instanceTopology) {
        // Caller filters are ANDed, and an empty filter list passes everything.
        for (BiPredicate<String, ServiceIdentity> filter : params.m_serviceFilters) {
            if (!filter.test(instanceTopology.m_nodeId.getId(), instanceTopology.m_serviceIdentity)) {
                return false;
            }
        }
        // The external node is skipped when its monitoring property is false.
        if (!shouldMonitorExternalNode() && instanceTopology.m_nodeId.equals(NodeIdentifier.EXTERNAL)) {
            return false;
        }
        if (!params.m_nodeFilter.test(instanceTopology.m_nodeId.getId())) {
            return false;
        }
        return true;
    }

    private Optional<SerializableServiceInstanceStatus> findStatusForInstance(
            ServiceStatusNode nodeStatus, ServiceIdentity serviceIdentity) {

        Optional<SerializableServiceInstanceStatus> statusForInstance = Optional.empty();
        if (nodeStatus != null) {
            statusForInstance =
                    nodeStatus.getStatuses().stream()
                            .filter(instanceStatus -> instanceStatus.getName().equals(serviceIdentity.getInstanceName()))
                            .filter(instanceStatus -> instanceStatus.getVersion().equals(serviceIdentity.getVersion()))
                            .findAny();
        }
        return statusForInstance;
    }

    private boolean doesInstanceHaveDesiredDeploymentState(
            InternalParams params,
            ControllerRequestedService.ControllerRequestedServiceState requestedState,
            SerializableServiceInstanceStatus status) {

        // This applies only when failed states are ignored and the current state is a failed one;
        // the target state is then not compared.
        if (params.m_ignoreFailedStates && status.getCurrentDeploymentState().isFailedState()) {
            return true;
        }

        if (!requestedState.getTargetDeploymentState().equals(status.getCurrentDeploymentState())) {
            return false;
        }
        return true;
    }

    private boolean doesInstanceHaveDesiredStatus(ControllerRequestedService.ControllerRequestedServiceState requestedState, SerializableServiceInstanceStatus status) {

        // check if instance satisfies process status requirements
        if (requestedState.shouldProcessBeRunning() && !getRunningProcessStatuses().contains(status.getProcessStatus())) {
            return false;
        }

        // A process that should not run must be in a down status. Any other status, even a
        // transitional one, counts as not ready.
        if (!requestedState.shouldProcessBeRunning() && !ServiceProcessStatusConstants.DOWN_PROCESS_STATUSES.contains(status.getProcessStatus())) {
            return false;
        }

        return true;
    }

    private EnumSet<ServiceProcessStatus> getRunningProcessStatuses() {
        // Without a properties service, the upgrade set of running statuses is used.
        if (m_clusterPropertiesService == null) {
            return ServiceProcessStatusConstants.UPGRADE_RUNNING_PROCESS_STATUSES;
        }

        InitializationStateType initState = m_clusterPropertiesService.getInitializationState();
        // These three initialization states count as upgrade phases.
        boolean isUpgradeState = (initState == InitializationStateType.PreTsmUpgrade
                || initState == InitializationStateType.PreTsmUpgrading
                || initState == InitializationStateType.Upgrading);

        if (isUpgradeState) {
            return ServiceProcessStatusConstants.UPGRADE_RUNNING_PROCESS_STATUSES;
        } else {
            return ServiceProcessStatusConstants.RUNNING_PROCESS_STATUSES;
        }
    }

    /**
     * Gather up the service statuses for all the services.
     */
    public ClusterStatusType getClusterStatusForAllServices() {
        // Empty API version, with node, service and instance-id filters that accept everything.
        return getClusterStatus("", (p) -> true, (p) -> true, (p) -> true);
    }

    public ClusterStatusType getClusterStatus(
            String apiVersion,
            Predicate<String> nodeFilter,
            Predicate<String> serviceFilter,
            Predicate<Integer> instanceIdFilter) {

        // Status is filtered by node here, and the same filters are also handed to the factory.
        Map<NodeIdentifier, ServiceStatusNode> clusterStatusNodes = getClusterStatusInternal(nodeFilter);
        Map<String, NodeTopologyType> currentTopologies = getCurrentTopologies();
        return StatusObjectsFactory.buildClusterStatus(
                apiVersion, currentTopologies, clusterStatusNodes, nodeFilter, serviceFilter, instanceIdFilter);
    }

    private Map<String, NodeTopologyType> getCurrentTopologies() {
        try {
            Map<String, NodeTopologyType> externalTopologies = new HashMap<>();
            Map<String, ClusterNode> internalTopologies = m_topologyService.getCurrentTopologyIncludingExternal();
            internalTopologies.forEach((nodeId, internalTopology) -> {
                // A null topology is kept as null, so buildTopologyToStatusMap can recognise nodes
                // without topology.
                if (internalTopology == null) {
                    externalTopologies.put(nodeId, null);
                } else {
                    externalTopologies.put(nodeId, TopologyObjectsFactory.getNodeTopologyType(internalTopology, null));
                }
            });
            return externalTopologies;
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        s_logger.info("Closing ServiceStatusWatcher.");
        // Closes the shared store and topology service, so this watcher cannot serve queries
        // afterwards.
        m_statusStore.close();
        m_topologyService.close();
    }

    private boolean shouldMonitorExternalNode() {
        // Defaults to true when the property is unset, so the external node is monitored unless it
        // is turned off.
        return m_springEnvironment.getProperty(
            "tabadminagent.externalservice.status_monitoring.enabled",
            Boolean.class,
            true
        );
    }

    /**
     * Only return true for services other than core services
     */
    private static class NotCoreServices implements Predicate<SerializableServiceInstanceStatus> {
        @Override
        public boolean test(SerializableServiceInstanceStatus instanceStatus) {
            String instanceName = instanceStatus.getName();
            // The base name is parsed from the full instance name before the core-service check.
            String baseName = ServiceInstance.parseName(instanceName).getBaseName();
            if (ServiceConfiguration.CORE_SERVICES.contains(baseName)) {
                s_logger.trace("Ignoring service instance {} because it is a core service", instanceName);
                return false;
            }
            return true;
        }
    }

    /**
     * Only return true for services that were requested specifically
     */
    private static class RequestedInstance implements Predicate<SerializableServiceInstanceStatus> {
        private final BiPredicate<String, ServiceIdentity> m_serviceFilter;
        private final String m_hostname;

        RequestedInstance(final BiPredicate<String, ServiceIdentity> serviceFilter, final String hostname) {
            // Checks both arguments at construction, so null filters and hostnames fail early
            // rather than during the stream.
            if (null == serviceFilter) {
                throw new NullArgumentException("serviceFilter");
            }
            if (null == hostname) {
                throw new NullArgumentException("hostname");
            }
            m_serviceFilter = serviceFilter;
            m_hostname = hostname;
        }

        @Override
        public boolean test(SerializableServiceInstanceStatus instanceStatus) {
            String instanceName = instanceStatus.getName();
            ServiceInstance instance = ServiceInstance.parseName(instanceName);
            // The identity combines the parsed instance with the reported version, mirroring step
            // 2 of buildTopologyToStatusMap.
            ServiceIdentity id = new ServiceIdentity(instance, instanceStatus.getVersion());
            if (!m_serviceFilter.test(m_hostname, id)) {
                s_logger.trace("Ignoring service instance {} on node {} because it wasn't specifically requested",
                        instanceName,
                        m_hostname);
                return false;
            }
            return true;
        }
    }
}
