/*
 * Moves the repository to external storage by specializing SwitchRepositoryJob. The constructor
 * forwards every shared dependency to the base class and keeps only a settings converter for
 * itself. The overrides supply the job type name, a fixed target identifier, the configuration
 * entries built from the job parameters' external repository settings, and a rollback that
 * restores a backup through the inherited restore job.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.ExternalRepositorySettingsConverter;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnableExternalRepositoryJob extends SwitchRepositoryJob {
    private final ExternalRepositorySettingsConverter m_settingsConverter;

    @Autowired
    public EnableExternalRepositoryJob(
            JobStepRunner stepRunner,
            IConfiguration configuration,
            ObjectMapper objectMapper,
            ConfigurationService configurationService,
            TopologyService topologyService,
            PostgresTopologyHelper postgresTopologyHelper,
            ServiceEnvironment environment,
            NodeInfoService nodeInfoService,
            VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
            TopologyValidator topologyValidator,
            TimeoutService timeoutService,
            GenerateBackupJob generateBackupJob,
            RestoreJob restoreJob,
            DeploymentHelper deploymentHelper,
            ReconfigureJob reconfigureJob,
            ExternalRepositorySettingsConverter settingsConverter) {
        super(stepRunner, configuration, objectMapper, configurationService, topologyService,
                postgresTopologyHelper, environment, nodeInfoService, verifyNoPendingConfigurationChanges,
                topologyValidator, timeoutService, generateBackupJob, restoreJob,
                deploymentHelper, reconfigureJob);
        // Used only by getNewConfigSettings to turn the job parameters into configuration entries.
        m_settingsConverter = settingsConverter;
    }

    @Override
    public String getType() {
        return JobDefinitions.EnableExternalRepositoryJob.toString();
    }

    @Override
    String getTargetNodeId(SwitchRepositoryJobParam jobParam) {
        // The parameter is not consulted, so every call returns the same literal "external"
        // instead of the id of a cluster node.
        return "external";
    }

    @Override
    Map<String, Object> getNewConfigSettings(SwitchRepositoryJobParam jobParam) {
        ExternalRepositorySettingsType externalRepositorySettings = jobParam.getExternalRepositorySettings();
        // The settings come straight from the job parameter, and the converter's map is returned
        // unchanged; no entries are added or removed here.
        return m_settingsConverter.convertToConfigSettings(externalRepositorySettings);
    }

    @Override
    void restoreRepositoryForRollback(AsyncJobType jobInfo, String backupFileName) throws Exception {
        // Rollback runs the inherited restore job with this job's jobInfo, using parameters built
        // from the backup file name by generateRestoreJobParams.
        m_restoreJob.run(jobInfo, generateRestoreJobParams(backupFileName));
    }
}
