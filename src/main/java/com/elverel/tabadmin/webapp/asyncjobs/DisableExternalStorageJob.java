/*
 * Moves a cluster from external (network share) storage back to internal storage, as an
 * asynchronous job whose progress is reported step by step. The run stages disabled filestore
 * services on the requested nodes, together with pending internal-storage configuration, and
 * promotes the topology with the external filestore dropped. It then runs the reconfigure job and,
 * on an initialized server, copies the data engine data from the share into the internal directory
 * while maintenance services are up. Most work goes through the base class's shared services, such
 * as m_stepRunner, m_topologyService and m_reconfigureJob. A failure after the filestores are
 * staged triggers a rollback to external storage, unless this run is itself rolling back a failed
 * enable.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.asyncjobs.steps.DisableExternalStorageJobSteps;
import com.elverel.tabadmin.webapp.backup.BackupActionFactory;
import com.elverel.tabadmin.webapp.backup.FileStoreFactory;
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

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handle disabling external storage
 */
@Component
public class DisableExternalStorageJob extends AbstractExternalStorageJob {

    /**
     * Instantiates a new DisableExternalStorageJob
     */
    @Autowired
    public DisableExternalStorageJob(
            JobStepRunner stepRunner,
            TimeoutService timeoutService,
            VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
            ProductKeyService productKeyService,
            IConfiguration configuration,
            ConfigurationService configurationService,
            ClusterPropertiesService clusterPropertiesService,
            TopologyService topologyService,
            ReconfigureJob reconfigureJob,
            DeploymentHelper deploymentHelper,
            FilestoreSupportService filestoreSupportService,
            TopologyStore topologyStore,
            ServerNodeStore serverNodeStore,
            ServiceStatusWatcher serviceStatusWatcher,
            BackupActionFactory backupActionFactory,
            ServicePortsService serverPortsService,
            NodeInfoService nodeInfoService,
            NodeInfoProvider nodeInfoProvider,
            FileStoreFactory fileStoreFactory,
            ServiceEnvironment serviceEnvironment,
            RestoreServiceInstalls serviceInstalls,
            ConfigurationVersionHelper configVersion,
            TopologyValidator topologyValidator
    ) {
        // All collaborators go to the base class, which exposes them to this class as the
        // m_-prefixed fields used below.
        super(stepRunner, timeoutService, verifyNoPendingConfigurationChanges,
                productKeyService, configuration, configurationService, clusterPropertiesService,
                topologyService, reconfigureJob, deploymentHelper, filestoreSupportService,
                topologyStore, serverNodeStore, serviceStatusWatcher, backupActionFactory, serverPortsService,
                nodeInfoService,
                nodeInfoProvider,
                fileStoreFactory,
                serviceEnvironment,
                serviceInstalls,
                configVersion, topologyValidator
        );
    }

    @Override
    public String getType() {
        // Progress and job lookup are keyed by this name from JobDefinitions.
        return JobDefinitions.DisableExternalStorageJob.toString();
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Two step values are left out of the count. StartRollback and FinishRollback are the two
        // steps reached only on the failure path, so a successful run can still reach the total.
        int disableJobStepsNoRollback = DisableExternalStorageJobSteps.values().length - 2;
        if (isServerInitialized()) {
            return disableJobStepsNoRollback + m_reconfigureJob.getTotalSteps(false);
        } else {
            // An uninitialized server skips the StartServices, CopyExistingData and StopServices
            // steps. For example, with N step values and R reconfigure steps, the total is N-2+R
            // when initialized and N-5+R otherwise.
            return disableJobStepsNoRollback + m_reconfigureJob.getTotalSteps(false) - 3;
        }
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Args hold a comma-separated node list; "node1,node2,node1" becomes {node1, node2}. An
        // empty string yields a set with one empty name.
        run(jobInfo, Sets.newHashSet(jobInfo.getArgs().split(",")), Optional.empty());
    }

    /**
     * Runs the Disable External Storage workflow.
     *
     * @param targetFilestoreNodes                    the node where the filestore should be added
     * @param externalDataEngineDirForEnableRollback  when called as part of rolling back a failed
     *                                                EnableExternalStorage operation, contains the external data engine dir.
     */
    void run(
            AsyncJobType jobInfo,
            Set<String> targetFilestoreNodes,
            Optional<Path> externalDataEngineDirForEnableRollback
    ) throws Exception {
        // A present directory puts the job in rollback mode. That mode skips the pending-change
        // check, topology validation and this job's own rollback.
        boolean isRollbackForEnable = externalDataEngineDirForEnableRollback.isPresent();
        if (isRollbackForEnable) {
            getLogger().info("rolling back a failed EnableExternalStorage operation. external data engine dir: {}", externalDataEngineDirForEnableRollback.get());
        }

        boolean isServerInitialized = isServerInitialized();
        getLogger().info("server is " + (isServerInitialized ? "initialized" : "uninitialized"));

        // Source is the data engine database directory on the share, or the directory handed over
        // by the failed enable. Target is the parent of the internal database directory, so data
        // lands in the internal base directory.
        Path source = externalDataEngineDirForEnableRollback.isPresent() ? externalDataEngineDirForEnableRollback.get() : getDataEngineDatabaseDir();
        Path target = getInternalDataEngineDatabaseDir().getParent();
        getLogger().info("Source - network share data engine database directory: {}", source);
        getLogger().info("Target - internal data engine base directory: {}", target);

        // Runs only for a user-started disable, where no configuration or topology changes may
        // already be pending.
        if (!isRollbackForEnable) {
            m_stepRunner.runStep(
                    jobInfo,
                    DisableExternalStorageJobSteps.VerifyNoPendingChanges,
                    ImmutableList.of(),
                    () -> {
                        m_verifyNoPendingConfigurationChanges.validateConfiguration();
                        m_topologyService.validateNoPendingTopologyChanges();
                    });
        }

        // Runs outside the try below, so a validation failure here ends the job without the
        // rollback path. The returned deployment of disabled filestores drives the following
        // steps.
        final TopologyDeployment filestoreDeployment = m_stepRunner.runStep(
                jobInfo,
                DisableExternalStorageJobSteps.VerifyTargetFilestoreNodes,
                ImmutableList.of(),
                () -> verifyTargetFilestoreNodesAndSetPendingConfigAndTopology(targetFilestoreNodes, isRollbackForEnable));

        // Any exception from here on, including ones from the reconfigure job or the data copy,
        // reaches the catch below.
        try {
            m_stepRunner.runStep(
                    jobInfo,
                    DisableExternalStorageJobSteps.AddFilestores,
                    ImmutableList.of(),
                    () -> addFilestores(filestoreDeployment, isRollbackForEnable));

            // The step has an empty body and only advances progress. The real reconfiguration is
            // runUpdateConfiguration on the next lines.
            m_stepRunner.runStep(
                    jobInfo,
                    DisableExternalStorageJobSteps.ConfigureForInternalStorage,
                    ImmutableList.of(),
                    () -> {
                    });
            // jobInfo is handed to the reconfigure job, so the node list in args is cleared first.
            jobInfo.setArgs(null);
            m_reconfigureJob.runUpdateConfiguration(jobInfo);

            /*
             * We may have multiple filestores now, and they should all have the same data, but it's simpler just to treat one of them as a master.
             */
            NodeIdentifier chosenFilestore = filestoreDeployment
                    .filterByServiceName(ServiceConfiguration.FILESTORE.getServiceName())
                    .getNodeIdentifiers()
                    .stream()
                    .findAny()
                    .get();
            // The copy needs only one filestore node, picked with findAny(). If the deployment
            // holds no filestore, get() throws inside the try and the rollback runs. Copying
            // happens only on an initialized server.
            if (isServerInitialized) {
                TopologyDeployment backupRestoreDeployment = getBackupRestoreDeployment(chosenFilestore);
                try {
                    enableMaintenanceServices(backupRestoreDeployment, jobInfo, DisableExternalStorageJobSteps.StartServices);
                    copyExistingData(chosenFilestore, source, target, jobInfo, DisableExternalStorageJobSteps.CopyExistingData);
                } finally {
                    // The finally block stops the maintenance services even when the copy fails,
                    // before any exception moves on to the catch.
                    disableMaintenanceServices(backupRestoreDeployment, jobInfo, DisableExternalStorageJobSteps.StopServices);
                }
            }

        } catch (Exception e) {
            if (!isRollbackForEnable) {
                // Starts empty and is handed to rollback. Whatever it holds afterwards sets,
                // through its service predicate, which services the watcher waits for.
                final TopologyDeployment externalFilestoreDeployment = new TopologyDeployment();
                m_stepRunner.runStep(
                        jobInfo,
                        DisableExternalStorageJobSteps.StartRollback,
                        ImmutableList.of(),
                        () -> rollback(source, externalFilestoreDeployment));

                jobInfo.setArgs(null);
                m_reconfigureJob.runUpdateConfiguration(jobInfo);
                // The rolled-back configuration and topology are promoted and pushed to the nodes
                // before waiting on services.
                m_topologyService.promotePendingSetRequestedAndUpdateNodes();
                m_serviceStatusWatcher.getBuilder().withServiceFilter(externalFilestoreDeployment.getServicePredicate()).waitForServices();

                m_stepRunner.runStep(
                        jobInfo,
                        DisableExternalStorageJobSteps.FinishRollback,
                        ImmutableList.of(),
                        () -> {
                        });
            }
            // The original exception is rethrown, so the job is reported as failed even after a
            // successful rollback.
            throw e;
        }
    }

    @VisibleForTesting
    TopologyDeployment verifyTargetFilestoreNodesAndSetPendingConfigAndTopology(Set<String> targetFilestoreNodes, boolean isRollbackForEnable) throws Exception {
        getLogger().info("user wants to add filestores on {}", targetFilestoreNodes);
        TopologyDeployment deployment = new TopologyDeployment();
        // Each node gets FILESTORE instance 0 at the current service version, requested as
        // DISABLED. The Set input means a node is never added twice.
        for (String node : targetFilestoreNodes) {
            ControllerRequestedService filestore = new ControllerRequestedService.Builder()
                    .withName(ServiceConfiguration.FILESTORE.getServiceName())
                    .withInstanceId(0)
                    .withVersion(m_serviceEnvironment.getVersion())
                    .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.DISABLED)
                    .build();
            deployment.addService(node, filestore);
        }
        // The services are only pending here. They are promoted later in addFilestores.
        m_topologyService.addPendingServices(deployment);

        // The configuration is made pending before validation, so the validator sees the new
        // topology and the internal-storage settings together.
        setInternalStorageConfigurationToPending();

        if (!isRollbackForEnable) {
            try {
                m_topologyValidator.validateAndThrowIfError(
                        m_topologyService.getPendingTopology(),
                        m_configurationService.getPendingConfiguration());
            } catch (Exception e) {
                // The message is logged to guide the user, and the validation error is then
                // rethrown unchanged.
                getLogger().error("When running 'tsm topology external-services storage disable', you must pass the node(s) indicated by RestrictsHyperConstraint. " +
                        "Alternatively, you must remove dataengine from that node(s) prior to running this command.");
                throw e;
            }
        }
        return deployment;
    }

    @VisibleForTesting
    void addFilestores(TopologyDeployment filestoreDeployment, boolean isRollbackForEnable) throws Exception {
        // Lists services across all nodes, including the pseudo-node "external", and keeps only
        // filestores on that node.
        TopologyDeployment currentDeployment = TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);
        final TopologyDeployment externalFilestoreDeployment = currentDeployment
                .filterByServiceName(ServiceConfiguration.FILESTORE.getServiceName())
                .filterByNode("external");
        // No external filestore is only worth a warning outside rollback mode, and it is not an
        // error. Otherwise it is taken out of the pending set.
        if (externalFilestoreDeployment.isEmpty()) {
            if (!isRollbackForEnable) {
                getLogger().warn("There is no external file store node! There should be one when NATS is enabled.");
            }
        } else {
            // Drop the external filestore from the pending set.
            m_topologyService.removePendingServices(externalFilestoreDeployment);
        }

        IConfigurationSettings pendingConfiguration = m_configurationService.getPendingConfiguration();
        VersionedTopology pendingTopology = m_topologyService.getPendingTopology();

        // Once the external node has no services left, it is removed from the pending topology.
        // The updated pending topology is then read back, so validation and promotion see the
        // removal.
        ClusterNode clusterNode = pendingTopology.getClusterNode("external");
        if (clusterNode != null && clusterNode.getServices().isEmpty()) {
            // The external node has no services left, so remove it from the pending topology.
            pendingTopology.getClusterNodes().remove("external");
            pendingTopology = m_topologyService.updatePendingTopology(pendingTopology, true).getVersionedTopology();
        }
        if (!isRollbackForEnable) {
            m_topologyValidator.validateAndThrowIfError(pendingTopology, pendingConfiguration);
        }
        // Promotion yields the new topology version. Nodes are moved to that version, and the job
        // waits for the filestore nodes to pick it up.
        String version = m_topologyService.promotePendingChanges();
        m_deploymentHelper.updateNodeTopologyVersion(version);
        m_deploymentHelper.waitForUpdateTopologies(filestoreDeployment);

        // Nodes dropped by the new version, such as an emptied external node, are deleted and
        // their ports released.
        List<String> nodesToDelete = m_deploymentHelper.getNodesToDelete(version);
        if (!nodesToDelete.isEmpty()) {
            m_deploymentHelper.deleteNodesAndRemovePorts(nodesToDelete);
        }

    }

    @VisibleForTesting
    void setInternalStorageConfigurationToPending() throws Exception {
        // filestore.root is written back with its current value, so the merged change set keeps it
        // as is.
        String currentFilestoreRoot = m_configuration.getProperty("filestore.root");
        String internalDataEngineDir = m_configuration.getProperty("nats.internal.dataengine_dir");

        getLogger().info("Configuring for internal storage.");

        // The data engine database and the sos file system provider both point at the internal
        // data engine directory, and nats.enabled is set to false.
        Map<String, Object> configChanges = new ImmutableMap.Builder<String, Object>()
                .put("filestore.root", currentFilestoreRoot)
                .put("dataengine.database_dir", internalDataEngineDir)
                .put("sos.provider.fileSystem.dir", internalDataEngineDir)
                .put("nats.enabled", false)
                .build();

        getLogger().info("Internal storage configuration: " + configChanges);
        // Merged into the pending configuration only. It takes effect when the reconfigure job
        // applies it.
        m_configurationService.mergePendingConfiguration(configChanges);
    }

    /**
     * Reverses the disable: the filestores are removed first, and then the external storage
     * configuration is restored.
     */
    private void rollback(Path externalDataEngineDir, TopologyDeployment externalFilestoreDeployment) throws Exception {

        getLogger().info("rollback: removing filestores");
        removeFilestores(externalFilestoreDeployment);

        getLogger().info("rollback: configuring for external storage");
        // The parent of the data engine database directory is passed, which is the base directory
        // on the share.
        configureForExternalStorage(externalDataEngineDir.getParent());
    }

}
