/*
 * Disassociates an external repository by supplying SwitchRepositoryJob with the target node and
 * with configuration settings. Those settings reset the repository configuration to the
 * converter's defaults, except that pgsql.host is set to the target node's canonical address. The
 * two overrides that name the node both read the same target node from the job parameters, so the
 * node being switched and the host written into the settings always match.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.NodeIdentifier;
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

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job for disabling (disassociating) an external repository.
 *
 */
@Component
public class DisableExternalRepositoryJob extends SwitchRepositoryJob {
    /**
     * Package-private and assigned only in the constructor. It supplies the reset-to-default
     * settings that getNewConfigSettings starts from.
     */
    ExternalRepositorySettingsConverter m_settingsConverter;

    @Autowired
    public DisableExternalRepositoryJob(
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
        ExternalRepositorySettingsConverter settingsConverter)
    {
        super(
            stepRunner,
            configuration,
            objectMapper,
            configurationService,
            topologyService,
            postgresTopologyHelper,
            environment,
            nodeInfoService,
            verifyNoPendingConfigurationChanges,
            topologyValidator,
            timeoutService,
            generateBackupJob,
            restoreJob,
            deploymentHelper,
            reconfigureJob);
        m_settingsConverter = settingsConverter;
    }

    @Override
    public String getType() {
        return JobDefinitions.DisableExternalRepositoryJob.toString();
    }

    @Override
    String getTargetNodeId(SwitchRepositoryJobParam jobParam) {
        // This is the same node whose canonical address becomes pgsql.host in
        // getNewConfigSettings.
        return jobParam.getTargetNode();
    }

    @Override
    Map<String, Object> getNewConfigSettings(SwitchRepositoryJobParam jobParam) {
        String nodeId = jobParam.getTargetNode();
        // Starts from the converter's reset-to-default map, requested with false, and then
        // overrides pgsql.host. That key therefore holds the target node's address whatever the
        // default contained.
        Map<String, Object> configSettings = m_settingsConverter.getResetToDefaultSettings(false);
        String canonicalAddress;
        try {
            Optional<String> optionalAddr = m_nodeInfoService.getCanonicalAddressForNodeId(new NodeIdentifier(nodeId));
            // A node without a canonical address raises IllegalArgumentException. The catch below
            // wraps it, like any exception from the lookup itself, in RuntimeException, because
            // this override declares no checked exceptions.
            canonicalAddress = optionalAddr.orElseThrow(() -> new IllegalArgumentException("There is no canonical address for nodeID " + nodeId));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The put relies on the map returned by getResetToDefaultSettings being mutable.
        configSettings.put("pgsql.host", canonicalAddress);
        return configSettings;
    }

    @Override
    void restoreRepositoryForRollback(AsyncJobType jobInfo, String backupFileName) throws Exception {
        // No repository restore is performed on rollback for this job.
    }
}
