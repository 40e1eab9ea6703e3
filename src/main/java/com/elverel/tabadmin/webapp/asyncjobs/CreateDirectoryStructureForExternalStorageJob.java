/*
 * Creates the directory layout on external storage by asking this node's BackupRestore service,
 * over Thrift, to build it under a given base path. The two-argument run wraps that request in
 * steps that start and then stop the maintenance services of this node's backup-restore
 * deployment. The stop step sits in a finally block. The one-argument run issues only the
 * directory step, against the parent of the data engine database directory. The constructor passes
 * every dependency to AbstractExternalStorageJob, whose fields, such as m_stepRunner, m_thisNode
 * and m_serverPortsService, the methods here read.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.collect.ImmutableList;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.CreateDirectoryStructureForExternalStorageJobSteps;
import com.elverel.tabadmin.webapp.backup.BackupActionFactory;
import com.elverel.tabadmin.webapp.backup.FileStoreFactory;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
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
import java.time.Duration;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.springframework.stereotype.Component;

@Component
public class CreateDirectoryStructureForExternalStorageJob extends AbstractExternalStorageJob {

    /**
     * Spring builds this through the package-private constructor. Every collaborator goes straight
     * to the superclass, and this class keeps no fields of its own.
     */
    CreateDirectoryStructureForExternalStorageJob(JobStepRunner stepRunner, TimeoutService timeoutService,
            VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
            ProductKeyService productKeyService, IConfiguration configuration, ConfigurationService configurationService,
            ClusterPropertiesService clusterPropertiesService, TopologyService topologyService,
            ReconfigureJob reconfigureJob, DeploymentHelper deploymentHelper,
            FilestoreSupportService filestoreSupportService, TopologyStore topologyStore,
            ServerNodeStore serverNodeStore, ServiceStatusWatcher serviceStatusWatcher,
            BackupActionFactory backupActionFactory, ServicePortsService serverPortsService,
            NodeInfoService nodeInfoService, NodeInfoProvider nodeInfoProvider, FileStoreFactory fileStoreFactory,
            ServiceEnvironment serviceEnvironment, RestoreServiceInstalls serviceInstalls,
            ConfigurationVersionHelper configVersion, TopologyValidator topologyValidator) {
        super(stepRunner, timeoutService, verifyNoPendingConfigurationChanges, productKeyService, configuration,
                configurationService, clusterPropertiesService, topologyService, reconfigureJob, deploymentHelper,
                filestoreSupportService, topologyStore, serverNodeStore, serviceStatusWatcher, backupActionFactory,
                serverPortsService, nodeInfoService, nodeInfoProvider, fileStoreFactory, serviceEnvironment,
                serviceInstalls, configVersion, topologyValidator);
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        return null;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Starts from the count of every declared step and removes two when the server is not yet
        // initialized, so the reported total depends on initialization state. For instance, an
        // enum with five values would report three on an uninitialized server.
        int numSteps = CreateDirectoryStructureForExternalStorageJobSteps.values().length;
        if (!isServerInitialized()) {
            numSteps -= 2;
        }

        return numSteps;
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return null;
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        //createDirectoryStructure uses parent dir in this function, using as is will have an extra 
        //file structure portion
        m_stepRunner.runStep(jobInfo, CreateDirectoryStructureForExternalStorageJobSteps.CreateDirectoryStructure,
                ImmutableList.of(), () -> { createDirectoryStructure(getDataEngineDatabaseDir().getParent()); });
    }

    public void run(AsyncJobType jobInfo, Path externalStorageBasePath) throws Exception {
        // The deployment is resolved once, and the same object goes to both the enable and disable
        // calls, so the services stopped are the ones that were started.
        TopologyDeployment backupRestoreDeploymentForDirCreate = getBackupRestoreDeployment(new NodeIdentifier(m_thisNode));
        try {
            // Runs before the directory step, so the BackupRestore call in
            // createDirectoryStructure happens only after the maintenance services have been
            // enabled.
            enableMaintenanceServices(backupRestoreDeploymentForDirCreate, jobInfo,
                    CreateDirectoryStructureForExternalStorageJobSteps.StartServices);
            m_stepRunner.runStep(jobInfo, CreateDirectoryStructureForExternalStorageJobSteps.CreateDirectoryStructure,
                    ImmutableList.of(), () -> { createDirectoryStructure(externalStorageBasePath); });
        } finally {
            // Sits in finally so the services are disabled whether the directory step succeeds or
            // throws. The step's exception still propagates afterward, unless this disable call
            // throws and replaces it.
            disableMaintenanceServices(backupRestoreDeploymentForDirCreate, jobInfo,
                    CreateDirectoryStructureForExternalStorageJobSteps.StopServices);
        }
    }

    private void createDirectoryStructure(Path externalStorageBasePath) throws Exception {
        // The transport is built for this node from its service ports, node info and
        // configuration. Try-with-resources closes it whether or not the remote call succeeds.
        try (TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(m_serverPortsService,
                m_nodeInfoService, new NodeIdentifier(m_thisNode), m_configuration)) {
            final BackupRestore.Client backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(transport));
            // The path is sent as its string form, so the remote service on this node interprets
            // it rather than local path resolution.
            backupRestoreClient.createDirectoryStructureOnExternalStorage(externalStorageBasePath.toString());
        }
    }

}
