/*
 * Moves a server's file store to external storage. run first checks the NATS feature flag and the
 * license, then verifies that there are no pending configuration or topology changes. On an
 * initialized server it also builds the external directory structure, consolidates data onto one
 * filestore node, copies it out while maintenance services run, and removes the filestores. Both
 * initialized and uninitialized servers are then configured for external storage, reconfigured,
 * promoted and waited on. The enable-pending flag stays set for the whole run, and a failure after
 * the filestore nodes are collected runs a rollback and rethrows.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.domain.exceptions.FeatureNotEnabledException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.EnableExternalStorageJobSteps;
import com.elverel.tabadmin.webapp.backup.BackupActionFactory;
import com.elverel.tabadmin.webapp.backup.FileStoreFactory;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.filestore.FilestoreValidationService;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnableExternalStorageJob extends AbstractExternalStorageJob {

    /**
     * Run as a sub-job, only on initialized servers, before any filestore is changed.
     */
    private final CreateDirectoryStructureForExternalStorageJob m_createDirectoryStructureJob;
    /**
     * Used only by rollback, which passes it the ids of the original filestore nodes.
     */
    private final DisableExternalStorageJob m_disableExternalStorageJob;
    /**
     * Stops the server at the start of rollback.
     */
    private final StopServerJob m_stopServerJob;
    /**
     * Its enable-pending flag is raised at the start of run and lowered in run's outer finally.
     */
    private final ExternalStorageConfiguration m_externalStorageConfiguration;

    @Autowired
    public EnableExternalStorageJob(JobStepRunner stepRunner,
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
                                    TopologyValidator topologyValidator,
                                    CreateDirectoryStructureForExternalStorageJob createDirectoryStructureForExternalStorageJob,
                                    DisableExternalStorageJob disableExternalStorageJob,
                                    StopServerJob stopServerJob,
                                    ExternalStorageConfiguration externalStorageConfiguration) {
        super(stepRunner, timeoutService, verifyNoPendingConfigurationChanges, productKeyService,
                configuration, configurationService, clusterPropertiesService, topologyService,
                reconfigureJob, deploymentHelper, filestoreSupportService, topologyStore, serverNodeStore,
                serviceStatusWatcher, backupActionFactory, serverPortsService, nodeInfoService,
                nodeInfoProvider, fileStoreFactory, serviceEnvironment, serviceInstalls, configVersion,
                topologyValidator);

        m_createDirectoryStructureJob = createDirectoryStructureForExternalStorageJob;
        m_disableExternalStorageJob = disableExternalStorageJob;
        m_stopServerJob = stopServerJob;
        m_externalStorageConfiguration = externalStorageConfiguration;
    }

    @Override
    public String getType() {
        return JobDefinitions.EnableExternalStorageJob.toString();
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Exclude the Rollback steps, as they might not ever get run.
        int enableJobStepsNoRollback = EnableExternalStorageJobSteps.values().length - 2;

        // Mirrors the branch in run: only an initialized server runs the directory-structure job,
        // so only then are its steps added.
        if (isServerInitialized()) {
            return enableJobStepsNoRollback
                    + m_createDirectoryStructureJob.getTotalSteps(jobInfo)
                    + m_reconfigureJob.getTotalSteps(false);
        }
        // The 5 matches the five step constants used only inside run's initialized branch:
        // DecommissionFilestores, StartServices, CopyExistingData, StopServices and
        // RemoveFilestores. Both branches count the reconfigure job through getTotalSteps(false).
        return enableJobStepsNoRollback
                + m_reconfigureJob.getTotalSteps(false)
                // Uninitialized servers won't have a filestore to decommision, or use for restore
                - 5;
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Set before any check so that the flag covers the whole job; the outer finally clears it
        // on success and on every failure, including the feature and license errors below.
        m_externalStorageConfiguration.setEnablePending(true);
        try {
            // Boolean.parseBoolean accepts only "true", ignoring case, so a missing or misspelled
            // property fails the job here.
            if (!Boolean.parseBoolean(m_configuration.getProperty("features.NATS"))) {
                throw new FeatureNotEnabledException("The NATS feature flag must be enabled to use external storage.");
            }
            if (!m_productKeyService.isLicensedForITManagementBundle()) {
                throw new InsufficientLicenseException(CommonErrorCode.UNLICENSED_SERVER,
                        "The server is not licensed for the Server Management Add-on, which includes support for external storage.");
            }

            // Captured once, and every later branch in run uses this value.
            boolean isServerInitialized = isServerInitialized();
            getLogger().info("server is " + (isServerInitialized ? "initialized" : "uninitialized"));

            // Resolved before any step runs; only the copy on initialized servers uses it.
            Path dataEngineDatabasePath = getDataEngineDatabaseDir();

            // The path to the top directory in external storage for repo data.
            Path externalStorageBasePath = getExternalStorageBasePath(Paths.get(jobInfo.getArgs()));

            // Runs both validations in one step, and because this step sits outside the rollback
            // try, a failure here ends the job without a rollback.
            m_stepRunner.runStep(jobInfo, EnableExternalStorageJobSteps.VerifyNoPendingChanges, ImmutableList.of(), () -> {
                m_verifyNoPendingConfigurationChanges.validateConfiguration();
                // Verify that there are no pending topology changes.
                m_topologyService.validateNoPendingTopologyChanges();
            });

            // Also outside the rollback try, so a failure while creating directories is not rolled
            // back.
            if (isServerInitialized) {
                m_createDirectoryStructureJob.run(jobInfo, externalStorageBasePath);
            }

            // Captured before any filestore is changed, and this same set is handed to rollback,
            // so rollback always sees the original nodes.
            Set<NodeIdentifier> filestoreInstances = getNodesWithFilestores();
            try {
                // Passed to removeFilestores on initialized servers and otherwise left as
                // constructed; its service predicate later selects which services to wait for.
                TopologyDeployment externalFilestoreDeployment = new TopologyDeployment();
                NodeIdentifier chosenFilestore;
                if (isServerInitialized) {
                    // runStep returns the lambda's result, which here is the node kept to hold the
                    // consolidated data.
                    chosenFilestore = m_stepRunner.runStep(jobInfo, EnableExternalStorageJobSteps.DecommissionFilestores, ImmutableList.of(), () -> decommissionFilestores(filestoreInstances));

                    TopologyDeployment backupRestoreDeployment = getBackupRestoreDeployment(chosenFilestore);

                    // The finally stops the maintenance services even when the copy fails, and it
                    // does so before the exception reaches the rollback catch.
                    try {
                        enableMaintenanceServices(backupRestoreDeployment, jobInfo, EnableExternalStorageJobSteps.StartServices);
                        copyExistingData(chosenFilestore, dataEngineDatabasePath, externalStorageBasePath, jobInfo, EnableExternalStorageJobSteps.CopyExistingData);
                    } finally {
                        disableMaintenanceServices(backupRestoreDeployment, jobInfo, EnableExternalStorageJobSteps.StopServices);
                    }

                    m_stepRunner.runStep(jobInfo, EnableExternalStorageJobSteps.RemoveFilestores, ImmutableList.of(), () -> removeFilestores(externalFilestoreDeployment));
                }

                // Runs for both initialized and uninitialized servers, using the base path
                // computed from the job arguments before they were cleared.
                m_stepRunner.runStep(jobInfo, EnableExternalStorageJobSteps.ConfigureForExternalStorage, ImmutableList.of(), () -> configureForExternalStorage(externalStorageBasePath));
                // Need to unset the maintenance mode arguments, otherwise we only reconfigure those services
                jobInfo.setArgs(null);
                m_reconfigureJob.runUpdateConfiguration(jobInfo);

                // Changes are applied, so promote the config to applied.
                m_topologyService.promotePendingSetRequestedAndUpdateNodes();
                // Waits only for services matched by the deployment's predicate; an exception here
                // still triggers rollback.
                m_serviceStatusWatcher.getBuilder()
                        .withServiceFilter(externalFilestoreDeployment.getServicePredicate())
                        .waitForServices();
            } catch (Exception e) {
                // The rollback marker steps run empty lambdas and only pass StartRollback and
                // FinishRollback through the step runner around the real rollback work.
                m_stepRunner.runStep(jobInfo, EnableExternalStorageJobSteps.StartRollback, ImmutableList.of(), () -> {
                });
                rollback(jobInfo, filestoreInstances, externalStorageBasePath);
                m_stepRunner.runStep(jobInfo, EnableExternalStorageJobSteps.FinishRollback, ImmutableList.of(), () -> {
                });
                // Rethrows the original exception after rollback; if rollback itself throws, that
                // exception propagates instead and this line is not reached.
                throw e;
            }
        } finally {
            m_externalStorageConfiguration.setEnablePending(false);
        }
    }

    /**
     * Returns the single node kept as a filestore to collect data, after decommissioning every
     * other node in filestoreNodes.
     */
    @VisibleForTesting
    NodeIdentifier decommissionFilestores(Set<NodeIdentifier> filestoreNodes) throws Exception {
        // Copied so that removing the chosen node leaves the caller's set intact, because run
        // later passes that set unchanged to rollback.
        Set<NodeIdentifier> filestoreInstances = new HashSet<>(filestoreNodes);
        // Make sure the filestore is enabled on all existing filestores and choose one of
        // those to be our chosen filestore for repository data collection. The returned states
        // are the ones from before enabling, which disableFilestore restores afterwards.
        Optional<StatefulTopologyHelper> states = m_filestoreSupportService.enableFilestore();
        // findAny takes any started node whose state is in ACTIVE_FILESTORE, with no fixed order;
        // if nodes A and B are both active, either may be returned and the other is
        // decommissioned.
        Optional<NodeIdentifier> chosenFilestore = m_filestoreSupportService.getCurrentlyStartedFilestoreNodes().entrySet().stream()
                .filter(entry -> FilestoreValidationService.ACTIVE_FILESTORE.contains(entry.getValue()))
                .map(entry -> new NodeIdentifier(entry.getKey()))
                .findAny();

        if (chosenFilestore.isPresent()) {
            getLogger().info("collecting data onto filestore on {}", chosenFilestore.get().getId());
            // Keep the chosen node; the remaining filestore nodes get decommissioned.
            filestoreInstances.remove(chosenFilestore.get());
            // All remaining nodes are prepared before any is decommissioned, and when the chosen
            // node was the only filestore, both loops do nothing.
            for (NodeIdentifier nodeId : filestoreInstances) {
                m_filestoreSupportService.prepareHostForDecommissioning(nodeId);
            }
            for (NodeIdentifier nodeId : filestoreInstances) {
                m_filestoreSupportService.decommissionHost(nodeId);
            }
            // Reset the filestores to the state they were in before enabling.
            m_filestoreSupportService.disableFilestore(states);
            return chosenFilestore.get();
        }

        // Reached when no started node is active, and inside run this exception triggers rollback.
        throw new RuntimeException("No nodes have an active filestore. Cannot consolidate data onto one node.");
    }

    @VisibleForTesting
    void rollback(AsyncJobType job, Set<NodeIdentifier> filestoreNodes, Path externalStorageBasePath) throws Exception {
        // Need to clear out the arguments from the job, so that we only reconfigure the server and controller services.
        job.setArgs(null);
        // Stops the server first, using the job with its arguments already cleared.
        m_stopServerJob.run(job);

        // Passes the ids of the original filestore nodes, along with the external data engine
        // directory derived from the same base path used during enable.
        Set<String> args = filestoreNodes.stream().map(NodeIdentifier::getId).collect(Collectors.toSet());
        m_disableExternalStorageJob.run(job, args, Optional.of(getExternalDataEngineDir(externalStorageBasePath)));
    }

}
