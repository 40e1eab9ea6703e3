/*
 * Points external storage at a new share and then applies the change. The job derives a base path
 * from the job arguments and runs one step through the step runner that writes the storage
 * configuration for that path. It then clears the arguments on the same job object and passes that
 * object to the reconfigure job. The configuration step must finish before reconfiguring, because
 * the reconfigure run applies whatever configuration that step wrote. The reported step count adds
 * the reconfigure job's own count, so progress covers both phases.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.collect.ImmutableList;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SwitchExternalStorageShareJobSteps;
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
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Component;

@Component
public final class SwitchExternalStorageShareJob extends AbstractExternalStorageJob {

    /**
     * Every dependency is forwarded unchanged to AbstractExternalStorageJob; this class keeps no
     * fields of its own and uses the inherited m_stepRunner and m_reconfigureJob.
     */
    public SwitchExternalStorageShareJob(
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
            TopologyValidator topologyValidator) {
        super(stepRunner, timeoutService, verifyNoPendingConfigurationChanges, productKeyService, configuration,
                configurationService, clusterPropertiesService, topologyService, reconfigureJob, deploymentHelper,
                filestoreSupportService, topologyStore, serverNodeStore, serviceStatusWatcher, backupActionFactory,
                serverPortsService, nodeInfoService, nodeInfoProvider, fileStoreFactory,
                serviceEnvironment, serviceInstalls, configVersion, topologyValidator);
    }

    @Override
    public String getType() {
        // Identifies the job by the name of its JobDefinitions constant.
        return JobDefinitions.SwitchExternalStorageShareJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // The job arguments are read as a filesystem path string, so a malformed argument fails
        // here, before any step has run or any configuration has changed.
        final Path dataPath = getExternalStorageBasePath(Paths.get(jobInfo.getArgs()));
        // Configure tabadmin to use the new share
        m_stepRunner.runStep(jobInfo, SwitchExternalStorageShareJobSteps.ConfigureForNewShare, ImmutableList.of(),
                () -> configureForExternalStorage(dataPath));
        // Clear the job args before reconfiguring
        jobInfo.setArgs(null);
        // Then reconfigure with the updated configuration
        m_reconfigureJob.runUpdateConfiguration(jobInfo);
    }

    /**
     * The count must match what run executes: one per SwitchExternalStorageShareJobSteps constant
     * plus whatever the reconfigure job reports; for example, 1 constant and 5 reconfigure steps
     * report 6.
     */
    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Configure step + Topology update & reconfiguration steps
        return SwitchExternalStorageShareJobSteps.values().length + m_reconfigureJob.getTotalSteps();
    }

}
