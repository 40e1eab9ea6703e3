/*
 * Shared base for asynchronous jobs that move Data Engine storage onto a network share. It holds
 * the injected services and offers helpers that subclasses chain together. The helpers derive
 * share paths from the local configuration version, and copy existing data through a
 * backup-restore service deployed on one chosen filestore node. They enable and disable that
 * maintenance service as tracked job steps, strip filestores from every node while adding a
 * disabled filestore on the "external" node, and merge the matching settings into pending
 * configuration. The filestore removal is promoted at once, but the external filestore and all
 * configuration edits stay pending.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.backup.BackupActionFactory;
import com.elverel.tabadmin.webapp.backup.CopyDataAction;
import com.elverel.tabadmin.webapp.backup.FileStoreFactory;
import com.elverel.tabadmin.webapp.backup.FilestoreHost;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExternalStorageJob extends JobType {

    /**
     * Created from getClass(), so log lines carry the concrete subclass name rather than this base
     * class.
     */
    private final Logger m_logger;

    protected static final String DATAENGINE_DIR_NAME = "dataengine";

    /**
     * Configuration key read by getInternalDataEngineDatabaseDir; it is package-private, so other
     * classes in this package can use the same key.
     */
    static final String INTERNAL_DIR = "nats.internal.dataengine_dir";

    protected final TimeoutService m_timeoutService;
    protected final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigurationChanges;
    protected final ProductKeyService m_productKeyService;
    protected final IConfiguration m_configuration;
    protected final ConfigurationService m_configurationService;
    protected final ClusterPropertiesService m_clusterPropertiesService;
    protected final TopologyService m_topologyService;
    protected final ReconfigureJob m_reconfigureJob;
    protected final DeploymentHelper m_deploymentHelper;
    protected final FilestoreSupportService m_filestoreSupportService;
    protected final TopologyStore m_topologyStore;
    protected final ServerNodeStore m_serverNodeStore;
    protected final ServiceStatusWatcher m_serviceStatusWatcher;
    protected final BackupActionFactory m_backupActionFactory;
    protected final ServicePortsService m_serverPortsService;
    protected final NodeInfoService m_nodeInfoService;
    /**
     * Identifier of the node running this job, passed to FilestoreHost alongside the chosen
     * filestore's id.
     */
    protected final String m_thisNode;
    protected final FileStoreFactory m_filestoreFactory;
    protected final NetworkAddressProvider m_netProvider;
    protected final ServiceEnvironment m_serviceEnvironment;
    protected final ConfigurationVersionHelper m_configVersion;
    protected final RestoreServiceInstalls m_serviceInstalls;
    /**
     * Single-thread executor created per instance. copyExistingData runs each copy on it and
     * blocks until the copy ends, so copies submitted through one instance run one after another.
     */
    protected final ExecutorService m_executor;
    protected final TopologyValidator m_topologyValidator;

    AbstractExternalStorageJob(JobStepRunner stepRunner, TimeoutService timeoutService, VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges, ProductKeyService productKeyService, IConfiguration configuration, ConfigurationService configurationService, ClusterPropertiesService clusterPropertiesService, TopologyService topologyService, ReconfigureJob reconfigureJob, DeploymentHelper deploymentHelper, FilestoreSupportService filestoreSupportService, TopologyStore topologyStore, ServerNodeStore serverNodeStore, ServiceStatusWatcher serviceStatusWatcher, BackupActionFactory backupActionFactory, ServicePortsService serverPortsService, NodeInfoService nodeInfoService, NodeInfoProvider nodeInfoProvider, FileStoreFactory fileStoreFactory, ServiceEnvironment serviceEnvironment, RestoreServiceInstalls serviceInstalls, ConfigurationVersionHelper configVersion, TopologyValidator topologyValidator) {
        super(stepRunner);
        m_timeoutService = timeoutService;
        m_verifyNoPendingConfigurationChanges = verifyNoPendingConfigurationChanges;
        m_productKeyService = productKeyService;
        m_configuration = configuration;
        m_configurationService = configurationService;
        m_clusterPropertiesService = clusterPropertiesService;
        m_topologyService = topologyService;
        m_reconfigureJob = reconfigureJob;
        m_deploymentHelper = deploymentHelper;
        m_filestoreSupportService = filestoreSupportService;
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_backupActionFactory = backupActionFactory;
        m_serverPortsService = serverPortsService;
        m_nodeInfoService = nodeInfoService;
        m_filestoreFactory = fileStoreFactory;
        // Lower-casing here means every later use of m_thisNode sees one spelling, however the
        // provider cases the identifier.
        m_thisNode = nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase();
        m_serviceEnvironment = serviceEnvironment;
        m_serviceInstalls = serviceInstalls;
        m_configVersion = configVersion;
        m_netProvider = new NetworkAddressProvider();
        m_executor = Executors.newSingleThreadExecutor();
        m_topologyValidator = topologyValidator;
        m_logger = LoggerFactory.getLogger(getClass());
    }

    Logger getLogger() {
        return m_logger;
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // Only the first argument is kept, as its toString(). An empty list throws
        // IndexOutOfBoundsException, and a null first element throws NullPointerException.
        return args.get(0).toString();
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        // The serialized arguments are ignored; the timeout comes only from TimeoutService.
        return m_timeoutService.getExternalStorageJobTimeout();
    }

    /**
     * get the nodes with filestores based on the stores
     */
    @VisibleForTesting
    Set<NodeIdentifier> getNodesWithFilestores() {
        // Enumerates the services on each node from the server node store and topology store,
        // keeps only filestore instances, and returns the nodes that host them.
        return FilestoreSupportService.getFilestoreInstances(TopologyDeployment.enumerateServicesOnNodes(m_serverNodeStore, m_topologyStore)).getNodeIdentifiers();
    }

    protected boolean isServerInitialized() {
        // Any state other than Uninitialized counts as initialized.
        return m_clusterPropertiesService.getInitializationState() != InitializationStateType.Uninitialized;
    }

    protected Path getExternalDataEngineDir(Path externalStorageBasePath) {
        // Example: base /share/tableau_data/cfgA resolves to /share/tableau_data/cfgA/dataengine.
        // configureForExternalStorage writes this same value into configuration.
        return externalStorageBasePath.resolve(DATAENGINE_DIR_NAME);
    }

    protected Path getExternalStorageBasePath(Path networkSharePath) throws Exception {
        // Reads config.name from the local host's configuration version on each call. With share
        // /share and config.name "cfgA", the result is /share/tableau_data/cfgA.
        String configName = m_configVersion.getConfigurationVersionOnLocalHost().getString("config.name");
        return networkSharePath.resolve("tableau_data").resolve(configName);
    }

    protected Path getDataEngineDatabaseDir() throws Exception {
        // Read from the local host's configuration version rather than from pending configuration,
        // so settings merged by configureForExternalStorage are not consulted here.
        return Paths.get(m_configVersion.getConfigurationVersionOnLocalHost().getString("dataengine.database_dir"));
    }

    protected Path getInternalDataEngineDatabaseDir() throws Exception {
        // Same source as getDataEngineDatabaseDir, but looked up under INTERNAL_DIR.
        return Paths.get(m_configVersion.getConfigurationVersionOnLocalHost().getString(INTERNAL_DIR));
    }

    /**
     * Runs the enable as a tracked job step with no extra step arguments. Unlike
     * disableMaintenanceServices, a failure here propagates to the caller.
     */
    void enableMaintenanceServices(final TopologyDeployment backupRestoreDeployment, AsyncJobType jobInfo, IJobStep jobStep) throws Exception {
        // Turn on maintenance service
        m_stepRunner.runStep(jobInfo, jobStep, ImmutableList.of(), () -> m_serviceInstalls.enableMaintenanceServices(backupRestoreDeployment));
    }

    /**
     * Exceptions from the step are caught, so a caller continues past this call even when the
     * disable fails.
     */
    void disableMaintenanceServices(final TopologyDeployment backupRestoreDeployment, AsyncJobType jobInfo, IJobStep jobStep) {
        try {
            // Turn off maintenance service
            m_stepRunner.runStep(jobInfo, jobStep, ImmutableList.of(), () -> m_serviceInstalls.disableServices(backupRestoreDeployment));
        }
        catch (Exception ex) {
            // A failed disable step is only logged.
            getLogger().warn("Disable step failed", ex);

        }
    }

    /**
     * Builds a one-node deployment holding instance 0 of the backup-restore service at the running
     * service version, on the chosen filestore node only. Nothing is added to any topology here;
     * callers pass the result to the enable and disable helpers.
     */
    TopologyDeployment getBackupRestoreDeployment(NodeIdentifier chosenFilestore) {
        TopologyDeployment backupRestoreDeployment = new TopologyDeployment();
        final Set<String> nodes = Collections.singleton(chosenFilestore.getId());
        backupRestoreDeployment.addServiceOnNodes(
                nodes,
                RestoreJobConstants.BACKUP_RESTORE_SERVICE,
                0,
                m_serviceEnvironment.getVersion());
        return backupRestoreDeployment;
    }

    void copyExistingData(NodeIdentifier chosenFilestore, Path source, Path target, AsyncJobType jobInfo, IJobStep jobStep) throws Exception {
        // Each check throws IllegalArgumentException with its message before any host is set up.
        // jobStep is not checked.
        Preconditions.checkArgument(chosenFilestore != null, "chosenFilestore is a required argument");
        Preconditions.checkArgument(source != null, "source is a required argument");
        Preconditions.checkArgument(target != null, "target is a required argument");
        Preconditions.checkArgument(jobInfo != null, "jobInfo is a required argument");

        // The connection timeout and socket timeout are read from configuration on every call.
        FilestoreHost filestoreHost = new FilestoreHost(chosenFilestore.getId(), m_thisNode, m_serverPortsService, m_filestoreFactory, m_serverNodeStore, m_nodeInfoService, m_netProvider,
                m_configuration.getRequiredProperty("tabadmincontroller.filestore.connection_timeout_in_ms", Integer.class),
                m_configuration.getRequiredProperty("tabadmincontroller.filestore.socket_timeout_in_ms", Integer.class));

        // Copy Data Engine database to the newly chosen storage location

        CopyDataAction copyDataAction = m_backupActionFactory.getCopyDataAction(filestoreHost, source, target);
        getLogger().info(String.format("Calling backup restore service on node %s to copy the Data Engine database from %s to %s", chosenFilestore.getId(), source, target));

        // Run the copy on the executor.
        Future<Void> jobFuture = m_executor.submit(() -> {
            // Runs through the same step runner, job and step that the caller passed in.
            copyDataAction.runBackupStep(m_stepRunner, jobInfo, jobStep);
            // Returning null only satisfies Callable<Void>. The caller's get() blocks the calling
            // thread until the copy ends, and rethrows any copy failure wrapped in
            // ExecutionException.
            return null;
        });
        // Wait for the copy to finish.
        jobFuture.get();
    }

    /**
     * Removes the filestores from all nodes and adds a disabled filestore on the external node to the pending topology.
     *
     * @param externalFilestoreDeployment deployment that receives the disabled external filestore
     */
    void removeFilestores(TopologyDeployment externalFilestoreDeployment) throws Exception {
        // remove filestore, all nodes.
        m_filestoreSupportService.removeFilestoreFromPendingBypassValidation(getNodesWithFilestores().stream()
                .map(ni -> ni.getId())
                .collect(Collectors.toList()));

        // Promotes the removals right away, unlike the external filestore added at the end, which
        // stays pending. The returned version is what the node topology version is set to.
        final String removeFilestoresVersion = m_topologyService.promotePendingChanges();
        // Mark the service's node topology updated regardless of whether we had any nodes added or removed.
        m_deploymentHelper.updateNodeTopologyVersion(removeFilestoresVersion);
        //Only wait for the filestore services, not the rest.
        m_serviceStatusWatcher.getBuilder()
                .withServiceFilter( (nodeId, service) -> service.getBaseName().equalsIgnoreCase(ServiceConfiguration.FILESTORE.getServiceName()))
                .waitForServices();

        // Runs after the filestore services have settled and before anything is placed on the
        // "external" node below.
        m_nodeInfoService.ensureExternalClusterNode();

        // Disabled filestore on "external" node.
        externalFilestoreDeployment.addService(
                "external",
                new ControllerRequestedService.Builder()
                .withName(ServiceConfiguration.FILESTORE.getServiceName())
                .withInstanceId(0)
                .withVersion(m_serviceEnvironment.getVersion())
                .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.DISABLED)
                .build());
        // Only adds the disabled external filestore to pending topology; this method does not
        // promote it.
        m_topologyService.addPendingServices(externalFilestoreDeployment);
    }

    /**
     * Set the configuration changes required for external storage, except that the actual topology changes are done in removeFilestores.
     */
    @VisibleForTesting
    void configureForExternalStorage(Path externalStorageBasePath) throws Exception {
        // The current value is copied into the change set unchanged. If getProperty returns null,
        // ImmutableMap.Builder.put throws NullPointerException.
        String currentFilestoreRoot = m_configuration.getProperty("filestore.root");
        getLogger().info("Configuring for external storage.");

        // Example: base /share/tableau_data/cfgA gives /share/tableau_data/cfgA/dataengine. That
        // value is used for both the Data Engine directory and the file system provider directory
        // below.
        String externalStorageDataengineDirectory = getExternalDataEngineDir(externalStorageBasePath).toString();
        // ImmutableMap needs non-null values and unique keys; a repeated key would make build()
        // throw IllegalArgumentException.
        Map<String, Object> configChanges = new ImmutableMap.Builder<String, Object>()
                                                    .put("filestore.root", currentFilestoreRoot) // preserve filestore root
                                                    .put("dataengine.database_dir", externalStorageDataengineDirectory)
                                                    .put("sos.provider.fileSystem.dir", externalStorageDataengineDirectory)
                                                    .put("nats.enabled", true)
                                                    .build();
        getLogger().info("External storage configuration: " + configChanges);
        // Only merged into pending configuration; nothing is applied or promoted in this method.
        m_configurationService.mergePendingConfiguration(configChanges);
    }
}
