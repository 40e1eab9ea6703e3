package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.backuprestore.endpoint.CleanupCounts;
import com.elverel.backuprestore.endpoint.CleanupPorts;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.file.transfer.endpoint.CleanupResponse;
import com.elverel.file.transfer.filetransferservice.client.FileTransferClient;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.CleanupJobSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceProcessStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Async job to perform various cleanup tasks across the cluster.
 */
@Component
public class CleanupJob extends JobType {

    /**
     * Specialized class that bridges input parameters with internal
     * logic. We parse the input once at startup, then have a single set
     * of methods for using the parameters.
     */
    @VisibleForTesting
    static final class CleanupJobOperations {
        private final boolean m_deleteLogFiles;
        private final boolean m_deleteTempFiles;
        private final boolean m_clearRedisCache;
        private final boolean m_deleteHttpRequests;
        private final boolean m_clearSheetImageCache;

        /** Ctor */
        CleanupJobOperations(final CleanupJobParam params) {
            // A null flag is treated the same as false, so an operation only runs
            // when it was explicitly requested.
            m_deleteLogFiles = params.isDeleteLogFiles() != null && params.isDeleteLogFiles();
            m_deleteTempFiles = params.isDeleteTempFiles() != null && params.isDeleteTempFiles();
            m_clearRedisCache = params.isClearRedisCache() != null && params.isClearRedisCache();
            m_deleteHttpRequests = params.isDeleteHttpRequests() != null && params.isDeleteHttpRequests();
            m_clearSheetImageCache = params.isClearSheetImageCache() != null && params.isClearSheetImageCache();
        }

        /** True if we are cleaning up log files anywhere on the cluster. */
        boolean deleteLogFiles() {
            return m_deleteLogFiles;
        }

        /** True if we are cleaning up temp files anywhere on the cluster. */
        boolean deleteTempFiles() {
            return m_deleteTempFiles;
        }

        /** True if we are clearing out redis cache anywhere on the cluster. */
        boolean clearRedisCache() {
            return m_clearRedisCache;
        }

        /** True if we are deleting http requests from the repository. */
        boolean deleteHttpRequests() {
            return m_deleteHttpRequests;
        }

        /** True if we are clearing sheet image cache. */
        boolean clearSheetImageCache() {
            return m_clearSheetImageCache;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupJob.class);

    private static final Duration MINIMUM_LOG_FILES_RETENTION = Duration.ofSeconds(1);
    private static final Duration DEFAULT_LOG_FILES_RETENTION = Duration.ofDays(1);

    private static final Duration MINIMUM_HTTP_REQUESTS_TABLE_RETENTION = Duration.ofSeconds(1);
    private static final Duration DEFAULT_HTTP_REQUESTS_TABLE_RETENTION = Duration.ofDays(7);

    private final ObjectMapper m_objectMapper;
    private final RestoreServiceInstalls m_serviceInstalls;
    private final ServicePortsService m_serverPortsService;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceEnvironment m_serviceEnvironment;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final TimeoutService m_timeoutService;
    private final IMasterNodeRetriever m_masterNodeRetriever;
    private final ConfigurationVersionHelper m_configVersionHelper;
    private final ServerNodeStore m_serverNodeStore;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final IConfiguration m_configuration;

    /** Ctor. */
    @Autowired
    public CleanupJob(
            final JobStepRunner stepRunner,
            final ObjectMapper objectMapper,
            final RestoreServiceInstalls serviceInstalls,
            final ServicePortsService serverPortsService,
            final NodeInfoService nodeInfoService,
            final ServiceEnvironment serviceEnvironment,
            final ServiceStatusWatcher serviceStatusWatcher,
            final TimeoutService timeoutService,
            final IMasterNodeRetriever masterNodeRetriever,
            final ConfigurationVersionHelper configVersionHelper,
            final ServerNodeStore serverNodeStore,
            final NodeInfoProvider nodeInfoProvider,
            final PostgresTopologyHelper postgresTopologyHelper,
            final IConfiguration configuration) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_nodeInfoService = nodeInfoService;
        m_serverPortsService = serverPortsService;
        m_serviceInstalls = serviceInstalls;
        m_serviceEnvironment = serviceEnvironment;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_timeoutService = timeoutService;
        m_masterNodeRetriever = masterNodeRetriever;
        m_configVersionHelper = configVersionHelper;
        m_serverNodeStore = serverNodeStore;
        m_nodeInfoProvider = nodeInfoProvider;
        m_postgresTopologyHelper = postgresTopologyHelper;
        m_configuration = configuration;
    }

    /** {@inheritDoc} */
    @Override
    public String getType() {
        return JobDefinitions.CleanupJob.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void run(final AsyncJobType jobInfo) throws Exception {
        TopologyDeployment enabledServices = null;
        boolean interrupted = false;
        try {
            // Parse cleanup params from async job args
            final CleanupJobParam params = deserializeInput(jobInfo.getArgs());
            final CleanupJobOperations ops = new CleanupJobOperations(params);

            // Compute which nodes are involved in each operation, so we can scale up and down
            // the relevant services before every operation

            // For the tracking nodes that we will use enabled services on
            // Note that we don't allow duplicates
            final Set<String> nodeNamesToBeEnabled = new HashSet<>();

            // All nodes are involved in log and temp file cleanup
            Set<String> allNodeNames = null;
            Set<NodeIdentifier> allNodeIds = null;

            if (ops.deleteLogFiles() || ops.deleteTempFiles()) {
                // Each call to getAllNodeNames enumerates the services on the nodes again, so the
                // names logged and cleaned here can differ from those added to
                // nodeNamesToBeEnabled further down if the topology changes in between.
                allNodeNames = getAllNodeNames();
                LOGGER.info("All nodes to be cleaned: {}", String.join(", ", allNodeNames));
                // Node names and ids are kept as separate sets because the enable step works on
                // names, while the file transfer clients are addressed by NodeIdentifier.
                allNodeIds = allNodeNames.stream().map(t -> new NodeIdentifier(t)).collect(Collectors.toSet());

                // Higher level ops, add to the overall node name set
                nodeNamesToBeEnabled.addAll(getAllNodeNames());
            }

            // We need maintenance and backup restore services on the redis nodes for redis cache
            Set<String> redisNodeNames = null;
            Set<NodeIdentifier> redisNodeIds = null;

            if (ops.clearRedisCache()) {
                redisNodeNames = getRedisNodeNames();
                LOGGER.info("Redis nodes to be cleaned: {}", String.join(", ", redisNodeNames));
                redisNodeIds = redisNodeNames.stream().map(t -> new NodeIdentifier(t)).collect(Collectors.toSet());

                // Higher level ops, add to the overall node name set
                nodeNamesToBeEnabled.addAll(redisNodeNames);
            }

            // We need maintenance and backup restore services on the master node for the http
            // request table and the sheet image cache
            String masterNodeName = null;
            NodeIdentifier masterNodeId = null;

            if (ops.deleteHttpRequests() || ops.clearSheetImageCache()) {
                masterNodeName = getMasterNodeName();
                LOGGER.info("Master node to be cleaned: {}", masterNodeName);
                masterNodeId = new NodeIdentifier(masterNodeName);

                // Higher level ops, add to the overall node name set
                nodeNamesToBeEnabled.add(masterNodeName);
            }

            // Log and temp file cleanup go through the tabadmin agent's file transfer endpoint,
            // not the backup restore service. When only those two operations are requested,
            // nothing is enabled, and enabledServices stays null so the finally block has nothing
            // to disable.
            if (needsBackupRestoreService(ops))  {
                // Enable the backup restore and maintenance services before doing any cleanup
                // (only needed for the redis cache, http requests and sheet image cache)
                enabledServices = enableServices(jobInfo, nodeNamesToBeEnabled);
            }

            // These operations run in a fixed order, and each one runs only if its flag was set.
            // The id sets passed in are non-null only because the matching block above filled them
            // under the same condition. Any new operation must keep those conditions in step.
            if (ops.deleteLogFiles()) {
                cleanLogFilesOnNodes(jobInfo, params, allNodeIds);
            }

            if (ops.deleteTempFiles()) {
                cleanTempFilesOnNodes(jobInfo, allNodeIds);
            }

            if (ops.clearRedisCache()) {
                clearRedisCacheOnNodes(jobInfo, params, redisNodeIds);
            }

            if (ops.deleteHttpRequests()) {
                cleanHttpRequestsOnNode(jobInfo, params, masterNodeId);
            }

            if (ops.clearSheetImageCache()) {
                cleanSheetImagesCacheOnNode(jobInfo, params, masterNodeId);
            }
        } catch (InterruptedException ex) {
            // An interrupt raised while a step is running ends the whole job. The return is
            // effectively overridden by the finally block, which still disables whatever was
            // enabled before the interrupt.
            LOGGER.error("Caught interrupted exception. Cleaning up.", ex);
            interrupted = true;
            return;
        } finally {
            // This runs on success, on interrupt and on any other exception. It keeps the backup
            // restore and maintenance services from being left running on the cluster after the
            // job.
            if (enabledServices != null) {
                disableServices(jobInfo, enabledServices);
            }

            // The interrupt flag is restored only after disableServices has run. If it were set
            // earlier, a blocking call inside the disable step could fail at once.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean needsBackupRestoreService(CleanupJobOperations ops) {
        // This condition must stay in step with the enable logic in run and with the two extra
        // steps counted in getTotalSteps. Otherwise the reported progress will not match the steps
        // that actually run.
        return ops.clearRedisCache() || ops.deleteHttpRequests() || ops.clearSheetImageCache();
    }

    private Set<String> getAllNodeNames() {
        return m_serviceInstalls.enumerateServicesOnNodes().getServicesPerNode().keySet();
    }

    private Set<String> getRedisNodeNames() {
        return m_serviceInstalls
                .enumerateServicesOnNodes()
                .filterByServiceName(ServiceConfiguration.CACHESERVER.getServiceName())
                .getServicesPerNode()
                .keySet();
    }

    private String getMasterNodeName() throws Exception {

        String masterNodeName;
        // With an external Postgres there is no pgsql master inside the cluster, so the node
        // running this job acts as the target for the http_requests and sheet image cleanup.
        if (m_postgresTopologyHelper.isExternalPgsqlEnabled()) {
            // The master is external, so this node's identifier stands in for it.
            masterNodeName = m_nodeInfoProvider.getUniqueNodeIdentifier();

            LOGGER.info("Master node is external, substituting {} for master node.", masterNodeName);
        } else {
            IConfigurationSettings configSettings =
                    m_configVersionHelper.getConfigurationVersionOnLocalHost();
            // The pgsql master comes back as a host name, which is then resolved to the server
            // node id that the rest of the job uses to address nodes.
            String masterNode = m_masterNodeRetriever.getPgsqlMasterWithConfigFallback(configSettings).getHost();
            masterNodeName = m_serverNodeStore.resolveHostByName(masterNode).getId();
        }

        return masterNodeName;
    }

    /**
     * Private common helper to compute the retention period in seconds given the
     * retention period from the command line, the default retention period, and the
     * minimum retention period.
     */
    @VisibleForTesting
    static long getRetentionPeriod(final Integer retention, Duration defaultRetention, Duration minimumRetention) {
        // A missing retention means the default applies. A value below the minimum is raised to
        // the minimum, so a zero or negative request never reaches the cleanup call. For example,
        // with a 1 second minimum, a retention of 0 or -5 becomes 1, 3600 stays 3600, and null
        // becomes 86400 for log files.
        if (retention == null) {
            return defaultRetention.getSeconds();
        }

        if (retention < minimumRetention.getSeconds()) {
            return minimumRetention.getSeconds();
        }

        return retention;
    }

    /**
     * Serializes input options to a JSON string, which can then be
     * passed in to run().
     *
     * @param args - expects exactly one element in the array: a CleanupJobParam to serialize
     * to json.
     */
    public String serializeInput(final List<Object> args) throws Exception {
        // Exactly one argument is accepted, and it must be a CleanupJobParam. Its JSON form is
        // what run and getTotalSteps later read back with deserializeInput.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof CleanupJobParam);

        return m_objectMapper.writeValueAsString(args.get(0));
    }

    /**
     * From a serialized input JSON string, get a CleanupJobParam.
     */
    @VisibleForTesting
    CleanupJobParam deserializeInput(final String serialized) throws Exception {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        return m_objectMapper.readValue(serialized, CleanupJobParam.class);
    }

    /** {@inheritdoc} */
    @Override
    public int getTotalSteps(final AsyncJobType jobInfo)
    {
        int totalSteps = 0;

        // If the arguments cannot be parsed, the step count falls back to however many steps were
        // counted before the failure, usually 0. The same arguments would then fail again in run.
        try {
            final CleanupJobParam params = deserializeInput(jobInfo.getArgs());
            final CleanupJobOperations ops = new CleanupJobOperations(params);

            if (ops.deleteLogFiles()) {
                ++totalSteps;
            }

            if (ops.deleteTempFiles()) {
                ++totalSteps;
            }

            if (ops.clearRedisCache()) {
                ++totalSteps;
            }

            if (ops.deleteHttpRequests()) {
                ++totalSteps;
            }

            if (ops.clearSheetImageCache()) {
                ++totalSteps;
            }

            if (needsBackupRestoreService(ops)) {
                // Enable and disable each run as their own step. They are counted only when a
                // backup restore based operation is requested, which matches the condition in run.
                totalSteps += 2; // enableServices + disableServices
            }
        } catch (Exception ex) {
            LOGGER.error("Caught exception.", ex);
        }

        return totalSteps;
    }

    /** The cleanup timeout from the timeout service. */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getCleanupTimeout();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCancellationSupportedWhileRunning() {
        return true;
    }

    /**
     * Enable the services on nodes that were requested in the job args
     *
     * @param jobInfo - information about the job
     * @param nodeNamesToBeEnabled - node names on which to enable services
     * @throws Exception - Any exceptions from enabling the services will be rethrown
     */
    private TopologyDeployment enableServices(
            final AsyncJobType jobInfo,
            Set<String> nodeNamesToBeEnabled) throws Exception {

        // The step's result is the deployment that was actually enabled. That exact object is
        // later passed to disableServices, so only what this job turned on gets turned off again.
        return (TopologyDeployment) m_stepRunner.runStep(
            jobInfo,
            CleanupJobSteps.EnableServices,
            Collections.emptyList(),
            (ISupplierThatThrows) () -> enableCleanupServices(nodeNamesToBeEnabled));
    }

    /**
     * Enable the backup restore and maintenance services.
     *
     * @return the TopologyDeployment that was created, so it can be later disabled
     */
    private TopologyDeployment enableCleanupServices(
            final Set<String> nodeNamesToBeEnabled
            ) throws Exception {
        // The backup restore service is added with instance 0 at the running server version, once
        // on each requested node. Because the input is a set, a node needed by several operations
        // gets only one instance.
        final TopologyDeployment servicesToEnable = new TopologyDeployment();

        // Add the backup restore service on the requested nodes
        servicesToEnable.addServiceOnNodes(
                nodeNamesToBeEnabled,
                RestoreJobConstants.BACKUP_RESTORE_SERVICE,
                0,
                m_serviceEnvironment.getVersion());

        // Enable maintenance services for the deployment
        m_serviceInstalls.enableMaintenanceServices(servicesToEnable);

        // Return the deployment in case we later decide to disable the services
        return servicesToEnable;
    }

    /**
     * Disable the services on nodes that were enabled for this job
     *
     * @param jobInfo - information about the job
     * @param enabledServices - the TopologyDeployment describing what we enabled earlier
     */
    private void disableServices(
            final AsyncJobType jobInfo,
            TopologyDeployment enabledServices) throws Exception {

        m_stepRunner.runStep(
            jobInfo,
            CleanupJobSteps.DisableServices,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> m_serviceInstalls.disableServices(enabledServices));
    }

    /**
     * Clean the log files across all enabled services on all nodes
     *
     * @param jobInfo - information about the job
     * @param params - specifies arguments for cleanup job (i.e., retention period for log files)
     * @param nodeIds - nodes to be cleaned
     */
    private void cleanLogFilesOnNodes(
            final AsyncJobType jobInfo,
            final CleanupJobParam params,
            Set<NodeIdentifier> nodeIds) throws Exception {
        final long retentionPeriodSeconds = getRetentionPeriod(
                params.getLogFilesRetention(),
                DEFAULT_LOG_FILES_RETENTION,
                MINIMUM_LOG_FILES_RETENTION);

        m_stepRunner.runStep(
            jobInfo,
            CleanupJobSteps.CleanupLogFiles,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> cleanLogFilesOnNodesStep(nodeIds, retentionPeriodSeconds));
    }

    /**
     * The step for cleaning the log files on all nodes
     *
     * @param nodeIds - nodes to be cleaned
     * @param retentionPeriodSeconds - needed by the underlying thrift client implementation
     */
    private void cleanLogFilesOnNodesStep(
        Set<NodeIdentifier> nodeIds,
        long retentionPeriodSeconds) throws Exception {
        // These lists build up across every node in the loop and are never reset. The per-node
        // counts and details in the logs below therefore include the messages from earlier nodes
        // as well.
        List<String> successMessages = new ArrayList<>();
        List<String> failureMessages = new ArrayList<>();

        for (NodeIdentifier nodeId : nodeIds) {
            boolean success = false;
            // The client is opened and closed separately for each node. A failure to connect is
            // recorded and the loop moves on, so one unreachable node does not stop cleanup on the
            // others. Any other exception ends the step.
            try (FileTransferClient client = createFileTransferClient(nodeId)) {
                final CleanupResponse response = client.cleanupLogFiles(retentionPeriodSeconds);
                collectResponse(nodeId, response, successMessages, failureMessages);
                success = true;
            } catch (TTransportException ex) {
                failureMessages.add("Failed to connect to cleanup host " + nodeId.getId());
            } finally {
                if (success) {
                    LOGGER.info("Cleaned {} log files on {}", successMessages.size(), nodeId.getId());
                    LOGGER.debug("Details: {}", String.join(System.lineSeparator(), successMessages));
                } else {
                    LOGGER.warn("Failed to clean {} log files on {}", failureMessages.size(), nodeId.getId());
                    LOGGER.debug("Details: {}", String.join(System.lineSeparator(), failureMessages));
                }
            }
        }
    }

    /**
     * Clean the temp files across all enabled services on all nodes
     *
     * @param jobInfo - information about the job
     * @param nodeIds - nodes to be cleaned
     */
    private void cleanTempFilesOnNodes(
            final AsyncJobType jobInfo,
            Set<NodeIdentifier> nodeIds) throws Exception {
        // Service running states are captured once, before the step runs, and the same snapshot is
        // used for every node. Nodes missing from the status map pass null sets to
        // cleanupTempFiles.
        ServiceRunningStatusResult serviceRunningStatusResult = getServiceRunningStatus();
        m_stepRunner.runStep(
                jobInfo,
                CleanupJobSteps.CleanupTempFiles,
                Collections.emptyList(),
                (IRunnableThatThrows) () -> cleanTempFilesOnNodesStep(
                        nodeIds,
                        serviceRunningStatusResult.servicesRunning,
                        serviceRunningStatusResult.servicesNotRunning));
    }

    /**
     * Both maps are keyed by node id string. Each value is a set of ServiceIdentity strings for
     * that node.
     */
    static class ServiceRunningStatusResult {
        public Map<String, Set<String>> servicesRunning;
        public Map<String, Set<String>> servicesNotRunning;

        ServiceRunningStatusResult() {
            servicesRunning = new HashMap<>();
            servicesNotRunning = new HashMap<>();
        }
    }

    /**
     * Get informations whether a service is running or not.
     */
    @VisibleForTesting
    ServiceRunningStatusResult getServiceRunningStatus() throws Exception {
        ServiceRunningStatusResult result = new ServiceRunningStatusResult();

        Map<NodeIdentifier, List<ServiceStatusType>> nodesServiceStatus = getNodeStatuses();
        for (Map.Entry<NodeIdentifier, List<ServiceStatusType>> entry : nodesServiceStatus.entrySet()) {
            String nodeId = entry.getKey().getId();
            Set<String> servicesRunningList = new HashSet<>();
            Set<String> servicesNotRunningList= new HashSet<>();

            final List<ServiceStatusType> nodeServiceStatuses = entry.getValue();
            for (ServiceStatusType serviceStatus : nodeServiceStatuses) {
                Map<ServiceIdentity, InstanceProcessStatusType> instanceStatuses = getInstanceStatuses(serviceStatus);

                servicesNotRunningList.addAll(getStoppedServices(instanceStatuses));
                // A status that is not in the stopped set counts as running, unknown states
                // included. This split presumably keeps temp files from being removed out from
                // under a service whose state is uncertain.
                servicesRunningList.addAll(getRunningOrUnknownServices(instanceStatuses));
            }

            result.servicesRunning.put(nodeId, servicesRunningList);
            result.servicesNotRunning.put(nodeId, servicesNotRunningList);
        }

        return result;
    }

    private Map<NodeIdentifier, List<ServiceStatusType>> getNodeStatuses() throws Exception {
        return m_serviceStatusWatcher
                .getClusterStatusForAllServices()
                .getNodes()
                .stream()
                .collect(Collectors.toMap(node -> new NodeIdentifier(node.getNodeId()), NodeStatusType::getServices));
    }

    private Map<ServiceIdentity, InstanceProcessStatusType> getInstanceStatuses(ServiceStatusType serviceStatus) {
        return serviceStatus
                .getInstances()
                .stream()
                .collect(Collectors.toMap(
                        instance -> new ServiceIdentity(
                                serviceStatus.getServiceName(),
                                instance.getBinaryVersion(),
                                Integer.valueOf((instance.getInstanceId()))),
                        instance -> instance.getProcessStatus()));
    }

    private Set<String> getStoppedServices(Map<ServiceIdentity, InstanceProcessStatusType> serviceInstanceStatuses) {
        return serviceInstanceStatuses
                .entrySet()
                .stream()
                .filter(instance -> InstanceProcessStatusType.getStoppedStatuses().contains(instance.getValue()))
                .map(instance -> instance.getKey().toString())
                .collect(Collectors.toSet());
    }

    private Set<String> getRunningOrUnknownServices(
            Map<ServiceIdentity, InstanceProcessStatusType> serviceInstanceStatuses) {
        return serviceInstanceStatuses
                .entrySet()
                .stream()
                .filter(instance -> !InstanceProcessStatusType.getStoppedStatuses().contains(instance.getValue()))
                .map(instance -> instance.getKey().toString())
                .collect(Collectors.toSet());
    }

    /**
     * The step for cleaning the temp files on all nodes.
     */
    private void cleanTempFilesOnNodesStep(
            Set<NodeIdentifier> nodeIds,
            Map<String, Set<String>> servicesRunning,
            Map<String, Set<String>> servicesNotRunning) throws Exception {
        List<String> successMessages = new ArrayList<>();
        List<String> failureMessages = new ArrayList<>();

        for (NodeIdentifier nodeId : nodeIds) {
            Set<String> servicesRunningOnThisNode = servicesRunning.get(nodeId.getId());
            Set<String> servicesNotRunningOnThisNode = servicesNotRunning.get(nodeId.getId());

            boolean success = false;
            try (FileTransferClient client = createFileTransferClient(nodeId)) {
                final CleanupResponse response = client.cleanupTempFiles(
                        servicesRunningOnThisNode,
                        servicesNotRunningOnThisNode);
                collectResponse(nodeId, response, successMessages, failureMessages);
                success = true;
            } catch (TTransportException ex) {
                failureMessages.add("Failed to connect to cleanup host " + nodeId.getId());
            } finally {
                if (success) {
                    LOGGER.info("Cleaned {} temp files on {}", successMessages.size(), nodeId.getId());
                    LOGGER.debug("Details: {}", String.join(System.lineSeparator(), successMessages));
                } else {
                    LOGGER.warn("Failed to clean {} temp files on {}", failureMessages.size(), nodeId.getId());
                    LOGGER.debug("Details: {}", String.join(System.lineSeparator(), failureMessages));
                }
            }
        }
    }

    /**
     * Creates a new FileTransferClient connected to the specified node.
     *
     * @param nodeId - node for the connection
     * @throws TTransportException - if the client is not able to connect
     */
    private FileTransferClient createFileTransferClient(
            NodeIdentifier nodeId)
            throws TTransportException {
        // Both Optional.get calls throw NoSuchElementException if the node has no info or no
        // filetransfer port. That exception is not a TTransportException, so the loop does not
        // catch it and it ends the whole step.
        String hostName = m_nodeInfoService.getNodeInfo(nodeId).get().getAddress();

        int portNum = m_serverPortsService
                .getPortType(
                        nodeId.getId(),
                        ServiceConfiguration.TABADMINAGENT.getServiceName(),
                        0,
                        "filetransfer")
                .get()
                .getPort();

        LOGGER.debug("Creating connection to cleanup host {} ({}:{})", nodeId.getId(), hostName, portNum);

        return new FileTransferClient(hostName, portNum, "ServiceCommandDelegate");
    }

    /**
     * Clear the redis cache across nodes.
     *
     * @param jobInfo - job info, for step logging
     * @param params - arguments for the cleanup job
     * @param nodeIds - nodes to clean
     */
    private void clearRedisCacheOnNodes(
            AsyncJobType jobInfo,
            final CleanupJobParam params,
            Set<NodeIdentifier> nodeIds) throws Exception {
        m_stepRunner.runStep(
            jobInfo,
            CleanupJobSteps.CleanupRedisCache,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> clearRedisCacheOnNodesStep(nodeIds));
    }

    /**
     * The step for clearing the redis cache across nodes.
     *
     * @param nodeIds - nodes to clean
     */
    private void clearRedisCacheOnNodesStep(Set<NodeIdentifier> nodeIds) {
        List<String> successMessages = new ArrayList<>();
        List<String> failureMessages = new ArrayList<>();

        for (NodeIdentifier nodeId : nodeIds) {
            boolean success = false;
            // Unlike the file transfer loops, any exception here is caught and recorded as a
            // failure for that node, and the loop carries on with the next one.
            try (final TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(
                    m_serverPortsService,
                    m_nodeInfoService,
                    nodeId,
                    m_configuration)) {
                final BackupRestore.Client backupRestoreClient =
                    new BackupRestore.Client(new TBinaryProtocol(transport));

                CleanupPorts ports = backupRestoreClient.clearRedisCache();
                collectPorts(nodeId, ports, successMessages, failureMessages);
                success = true;
            } catch (Exception ex) {
                failureMessages.add("Failed to connect to cleanup host " + nodeId.getId());
            } finally {
                LOGGER.info(
                        success ? "Cleared redis cache on {}" : "Failed to clear redis cache on {}",
                        nodeId.getId());

                if (success) {
                    LOGGER.info("Cleared redis cache on {}", nodeId.getId());
                    LOGGER.debug("Details: {}", String.join(System.lineSeparator(), successMessages));
                } else {
                    LOGGER.warn("Failed to clear redis cache on {}", nodeId.getId());
                    LOGGER.debug("Details: {}", String.join(System.lineSeparator(), failureMessages));
                }
            }
        }
    }

    /**
     * Cleans old http_requests rows from the repository.
     */
    @VisibleForTesting
    void cleanHttpRequestsOnNode(
        final AsyncJobType jobInfo,
        final CleanupJobParam params,
        final NodeIdentifier nodeIdToClean) throws Exception {
        final long retentionPeriodSeconds = getRetentionPeriod(
                params.getHttpRequestsTableRetention(),
                DEFAULT_HTTP_REQUESTS_TABLE_RETENTION,
                MINIMUM_HTTP_REQUESTS_TABLE_RETENTION);

        m_stepRunner.runStep(
            jobInfo,
            CleanupJobSteps.CleanupHttpRequests,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> cleanHttpRequestsOnNodeStep(
                    nodeIdToClean,
                    retentionPeriodSeconds));
    }

    /**
     * Cleans old http_requests rows from the repository
     * on the specified node
     */
    private void cleanHttpRequestsOnNodeStep(
            final NodeIdentifier nodeId,
            long retentionPeriodSeconds) throws Exception {
        List<String> successMessages = new ArrayList<>();
        List<String> failureMessages = new ArrayList<>();

        boolean success = false;
        try (final TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(
                m_serverPortsService,
                m_nodeInfoService,
                nodeId,
                m_configuration)) {

            final BackupRestore.Client backupRestoreClient =
                new BackupRestore.Client(new TBinaryProtocol(transport));

            // The retention is sent in seconds. Only counts above zero add a message, and a
            // failure entry holds just the node id, with no count.
            CleanupCounts counts = backupRestoreClient.cleanupHttpRequests(retentionPeriodSeconds);
            collectCounts(nodeId, counts, successMessages, failureMessages);
            success = true;
        } catch (Exception ex) {
            failureMessages.add("Failed to connect to cleanup host " + nodeId.getId());
        } finally {
            if (success) {
                LOGGER.info("Cleaned http_requests table on {}", nodeId.getId());
                LOGGER.debug("Details: {}", String.join(System.lineSeparator(), successMessages));
            } else {
                LOGGER.warn("Failed to clean http_requests table on {}", nodeId.getId());
                LOGGER.debug("Details: {}", String.join(System.lineSeparator(), failureMessages));
            }
        }
    }

    /**
     * Clean sheet image cache on a node.
     */
    private void cleanSheetImagesCacheOnNode(
            AsyncJobType jobInfo,
            CleanupJobParam params,
            NodeIdentifier nodeIdToClean) throws Exception {
        m_stepRunner.runStep(
                jobInfo,
                CleanupJobSteps.CleanupSheetImageCache,
                Collections.emptyList(),
                (IRunnableThatThrows) () -> cleanSheetImageCacheOnNodeStep(nodeIdToClean));
    }

    private void cleanSheetImageCacheOnNodeStep(final NodeIdentifier nodeId) {
        List<String> successMessages = new ArrayList<>();
        List<String> failureMessages = new ArrayList<>();

        boolean success = false;
        try (final TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(
                m_serverPortsService,
                m_nodeInfoService,
                nodeId,
                m_configuration)) {
            final BackupRestore.Client backupRestoreClient =
                    new BackupRestore.Client(new TBinaryProtocol(transport));

            int count = backupRestoreClient.cleanupSheetImages();
            // The detail line pairs the node id with the count returned by cleanupSheetImages.
            successMessages.add(String.format("\t%s: %d", nodeId.getId(), count));
            success = true;
        } catch (Exception ex) {
            failureMessages.add("Failed to connect to cleanup host " + nodeId.getId());
        } finally {
            if (success) {
                LOGGER.info("Cleared sheet image cache on {}", nodeId.getId());
                LOGGER.debug("Details: {}", String.join(System.lineSeparator(), successMessages));
            } else {
                LOGGER.warn("Failed to clear sheet image cache on {}", nodeId.getId());
                LOGGER.debug("Details: {}", String.join(System.lineSeparator(), failureMessages));
            }
        }
    }
    /**
     * Build a message from a node ID and a CleanupResponse using the following format:
     *
     * <pre>
     *     Node ID:
     *         Success message 1
     *         Success message 2
     *     Node ID:
     *             ...
     * </pre>
     *
     * @param successMessages - list of success messages
     * @param failureMessages - list of failure messages
     */
    private static void collectResponse(
        NodeIdentifier nodeId,
        final CleanupResponse response,
        List<String> successMessages,
        List<String> failureMessages) {
        // A node heading is added only when it has messages under it, so nodes with nothing to
        // report leave no empty headers.
        if (!response.getSuccessMessages().isEmpty()) {
            successMessages.add(String.format("\t%s:", nodeId.getId()));

            for (String msg : response.getSuccessMessages()) {
                successMessages.add(String.format("\t\t%s", msg));
            }
        }

        if (!response.getFailureMessages().isEmpty()) {
            failureMessages.add(String.format("\t%s:", nodeId.getId()));

            for (String msg : response.getFailureMessages()) {
                failureMessages.add(String.format("\t\t%s", msg));
            }
        }
    }

    private static void collectPorts(
        NodeIdentifier nodeId,
        final CleanupPorts ports,
        List<String> successMessages,
        List<String> failureMessages) {
        // Ports are joined with commas into a single line per node, for example "\tnode1: 6379,
        // 6380".
        if (!ports.getSuccessPorts().isEmpty()) {
            successMessages.add(String.format(
                    "\t%s: %s",
                    nodeId.getId(),
                    StringUtils.join(ports.getSuccessPorts(), ", ")));
        }

        if (!ports.getFailurePorts().isEmpty()) {
            failureMessages.add(String.format(
                    "\t%s: %s",
                    nodeId.getId(),
                    StringUtils.join(ports.getFailurePorts(), ", ")));
        }
    }

    private static void collectCounts(
            NodeIdentifier nodeId,
            final CleanupCounts counts,
            List<String> successMessages,
            List<String> failureMessages) {
        if (counts.getSuccesses() > 0) {
            successMessages.add(String.format("\t%s: %d", nodeId.getId(), (counts.getSuccesses())));
        }

        if (counts.getFailures() > 0) {
            failureMessages.add(nodeId.getId());
        }
    }
}
