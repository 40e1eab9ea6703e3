/*
 * Moves the Postgres repository to another node, with subclasses supplying the target node, the
 * new settings and the rollback restore. run deserializes the arguments, backs up Postgres alone
 * to a timestamped uncompressed file, and merges the new settings into pending configuration. It
 * then swaps the pgsql service in pending topology, promotes and deploys both, reconfigures with
 * the server stopped, and restores the backup into the new repository. A RollbackData object
 * records how far the change got; on failure only the recorded steps are undone, the old
 * repository is restored if nodes were already updated, and the error is rethrown. getTotalSteps
 * must follow the steps run actually executes.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.api.v1.StaticVersionResolver;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SwitchRepositoryJobSteps;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SwitchRepositoryJob extends JobType {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchRepositoryJob.class);

    // The backup file name prefix and extension
    public static final String BACKUP_FILE_NAME_PREFIX = "switch_postgres";
    /**
     * generateBackupFileName joins the prefix, a 14-digit timestamp and this extension, giving
     * names of the form switch_postgres-yyyyMMddHHmmss.tsbak.
     */
    public static final String BACKUP_FILE_EXTENSION = ".tsbak";

    /**
     * Reads the job arguments in run and writes them in serializeInput, so both sides share one
     * JSON form of SwitchRepositoryJobParam.
     */
    private final ObjectMapper m_objectMapper;
    /**
     * Protected so subclasses can reach the configuration when choosing the target or restoring
     * during rollback.
     */
    protected final IConfiguration m_configuration;
    private final TimeoutService m_timeoutService;
    private final TopologyService m_topologyService;
    private final ServiceEnvironment m_serviceEnvironment;
    protected final NodeInfoService m_nodeInfoService;
    private final ConfigurationService m_configService;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final DeploymentHelper m_deploymentHelper;
    private final TopologyValidator m_topologyValidator;

    /**
     * Runs inline under the same job object, and its step count is folded into getTotalSteps.
     */
    private final GenerateBackupJob m_generateBackupJob;
    /**
     * Protected so subclasses can reuse it in restoreRepositoryForRollback.
     */
    protected final RestoreJob m_restoreJob;

    /**
     * Called after the forward changes are applied and again in rollback once node configuration
     * had been updated.
     */
    private final ReconfigureJob m_reconfigureJob;

    // To ensure no pending configuration changes
    private final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigChanges;

    public SwitchRepositoryJob(final JobStepRunner stepRunner,
                               final IConfiguration configuration,
                               final ObjectMapper objectMapper,
                               final ConfigurationService configurationService,
                               final TopologyService topologyService,
                               final PostgresTopologyHelper postgresTopologyHelper,
                               final ServiceEnvironment environment,
                               final NodeInfoService nodeInfoService,
                               final VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
                               final TopologyValidator topologyValidator,
                               final TimeoutService timeoutService,
                               final GenerateBackupJob generateBackupJob,
                               final RestoreJob restoreJob,
                               final DeploymentHelper deploymentHelper,
                               final ReconfigureJob reconfigureJob) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_configService = configurationService;
        m_topologyService = topologyService;
        m_postgresTopologyHelper = postgresTopologyHelper;
        m_serviceEnvironment = environment;
        m_verifyNoPendingConfigChanges = verifyNoPendingConfigurationChanges;
        m_timeoutService = timeoutService;

        m_configuration = configuration;
        m_generateBackupJob = generateBackupJob;
        m_restoreJob = restoreJob;
        m_nodeInfoService = nodeInfoService;
        m_topologyValidator = topologyValidator;
        m_deploymentHelper = deploymentHelper;
        m_reconfigureJob = reconfigureJob;
    }

    @Override
    public abstract String getType();

    /**
     * Returns the node ID to use for the new Postgres repository.
     */
    abstract String getTargetNodeId(final SwitchRepositoryJobParam jobParam);

    /**
     * Get the new values of Postgres and file store repository configuration
     * settings to be changed on the new repository
     */
    abstract Map<String, Object> getNewConfigSettings(final SwitchRepositoryJobParam jobParam);

    /**
     * Steps:
     * 1. Verify that there are no pending configuration or topology changes
     * 2. Back up the existing Postgres repository
     * 3. Configure the pending configuration and topology for the new repository
     * 4. Apply the changes and reconfigure with the stopped server
     * 5. Restore the backup into the new repository
     *
     * On failure the changes are rolled back and, if the topology or configuration
     * was already updated, the previous repository is restored.
     */
    @Override
    public void run(final AsyncJobType jobInfo) throws Exception {
        // Deserialisation and the next two steps run before the try block, so a failure up to the
        // end of the backup triggers no rollback and skips the finally that deletes the backup
        // file.
        SwitchRepositoryJobParam jobParam = SwitchRepositoryJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
        // The name is computed once, so the backup, the restore, the rollback restore and the
        // deletion all refer to the same file.
        final String tsbakFileName = generateBackupFileName(LocalDateTime.now());
        // Checks the fixed file name against the "basefilepath.backuprestore" setting; the
        // returned folder is only logged here.
        final Path outputFolder =
                BackupRestoreConfigurationUtils.validateFixedFileForRestService(m_configuration, "basefilepath.backuprestore",
                        tsbakFileName, true);

        LOGGER.debug("Backup file output path: {}", outputFolder);

        // Subclass hooks run before any step, so an error in them leaves the system untouched.
        final String targetNodeId = getTargetNodeId(jobParam);
        Map<String, Object> newConfigSettings = getNewConfigSettings(jobParam);

        m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.VerifyNoPendingChanges, Collections.emptyList(), (
                        ) -> {
                    // Both checks must pass before the backup; if either throws, the job stops
                    // with nothing changed.
                    m_verifyNoPendingConfigChanges.validateConfiguration();
                    m_topologyService.validateNoPendingTopologyChanges();
                }
        );

        // Step 1: Backup the existing Postgres repository
        m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.BackupExistingRepository, Collections.EMPTY_LIST, () -> {
            // The backup writes only Postgres, uncompressed, under tsbakFileName.
            m_generateBackupJob.run(jobInfo, generateBackupJobParam(tsbakFileName));
        });

        // Baselines are captured after the backup and before any change, and every flag starts
        // false. A failure before the first flag is set therefore makes rollback a no-op.
        RollbackData rollbackData =
                new RollbackData(m_configService.getRequestedVersion(), m_topologyService.getRequestedVersion());
        // Any exception from the configure step through the restore enters the catch block below.
        try {
            // Step 2: Configure for the new repository
            m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.ConfigureNewRepository, Collections.EMPTY_LIST, () -> {
                configureNewRepository(rollbackData, newConfigSettings, targetNodeId);
            });

            // Step 3: Apply changes. This also stops the system and updates the topology.
            m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.ApplyChanges, Collections.EMPTY_LIST, () -> {
                // Promotes and deploys the pending changes, setting one rollback flag per stage.
                applyChanges(jobInfo, rollbackData, targetNodeId);
            });

            // Step 4: Reconfigure with the already stopped server, then restore the backup
            // into the new repository
            m_reconfigureJob.runWithAlreadyStoppedServer(jobInfo);
            // The restore excludes configuration, topology and keys and does not restart, so it
            // loads data without undoing the switch just applied.
            m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.RestoreNewRepository, Collections.EMPTY_LIST, () -> {
                m_restoreJob.run(jobInfo, generateRestoreJobParams(tsbakFileName));
            });
        } catch (Exception e) {
            // Step 5: Roll back
            m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.RollbackChanges, Collections.EMPTY_LIST, () -> {
                // Always runs as a step, but rollbackVersions acts only on the flags that were
                // set.
                rollbackVersions(jobInfo, rollbackData);
            });

            // Restore the previous repository if the topology or configuration was already updated
            if (rollbackData.updateConfiguration() || rollbackData.updateTopology()) {
                // The previous repository is restored only once node topology or configuration
                // deployment had begun. A failure in the configure step or during promotion leaves
                // nodes on their old versions, so the old repository needs no restore.
                m_stepRunner.runStep(jobInfo, SwitchRepositoryJobSteps.RestorePreviousRepository, Collections.EMPTY_LIST, () -> {
                    restoreRepositoryForRollback(jobInfo, tsbakFileName);
                });
            }
            // The original exception is rethrown; if either rollback step throws first, that newer
            // exception propagates instead.
            throw e;
        } finally {
            // Delete the backup file from the working directory
            final Path filePath =
                    BackupRestoreConfigurationUtils.getFixedFilePath(m_configuration,
                            "basefilepath.backuprestore",
                            Paths.get(tsbakFileName));
            // The path is built from the same setting and file name as the backup; this runs after
            // success or failure of the try block.
            LOGGER.info("Deleting backup file {}", filePath);
            // deleteQuietly does not throw when the file is missing or cannot be deleted, so
            // cleanup never hides the job's own outcome.
            FileUtils.deleteQuietly(filePath.toFile());
        }
    }

    /**
     * Undoes changes in a fixed order: reset pending state to the baselines, re-promote if
     * promotion had happened, then redeploy. For example, if updateTopologyAndWait failed during
     * applyChanges, both pending states are reset and promoted into new versions, and nodes move
     * to the new topology version. Configuration is not redeployed and no reconfigure runs,
     * because the update-configuration flag was never set.
     */
    void rollbackVersions(AsyncJobType jobInfo, RollbackData rollbackData) throws Exception {
        if (rollbackData.resetPendingConfiguration()) {
            resetPendingConfiguration(rollbackData);
        }
        if (rollbackData.resetPendingTopology()) {
            resetPendingTopology(rollbackData);
        }

        // applyChanges sets each promote flag before the matching update flag, so whenever an
        // update branch below runs, its version here is non-null.
        String newConfigVersion = null;
        String newTopologyVersion = null;
        if (rollbackData.promotePendingConfiguration()) {
            // Promoting after the reset publishes the baseline content as a fresh version instead
            // of pointing nodes back at an old one.
            newConfigVersion = m_configService.promotePendingChanges();
        }
        if (rollbackData.promotePendingTopology()) {
            newTopologyVersion = m_topologyService.promotePendingChanges();
        }

        if (rollbackData.updateTopology()) {
            updateTopologyAndWait(newTopologyVersion);
        }
        if (rollbackData.updateConfiguration()) {
            m_deploymentHelper.updateNodeConfigurationVersion(newConfigVersion);
            m_reconfigureJob.runWithAlreadyStoppedServer(jobInfo);
        }
    }

    /**
     * Restore the previous repository, called as part of attempted rollback in exception handler.
     */
    abstract void restoreRepositoryForRollback(final AsyncJobType jobInfo, final String tsbakFileName) throws Exception;

    /**
     * Prepares the pending configuration and topology for the new repository.
     */
    void configureNewRepository(final RollbackData rollbackData, Map<String, Object> updatedConfigSettings,
                                final String nodeIdForNewRepository) throws Exception {
        // The configuration flag is set only after the merge succeeds, so a failed merge means
        // nothing needs resetting. The topology flag is set before the Postgres services are
        // removed, so a failure while removing or adding them still restores pending topology.
        m_configService.mergePendingConfiguration(updatedConfigSettings);
        rollbackData.setResetPendingConfiguration();

        // Removes the pgsql entries of the current deployment from pending topology; an exception
        // here still resets pending topology, because its flag is set first.
        TopologyDeployment pgsqlDeployment = m_postgresTopologyHelper
                .getCurrentPostgresDeployment()
                .filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());
        rollbackData.setResetPendingTopology();
        m_topologyService.removePendingServices(pgsqlDeployment);

        final TopologyDeployment servicesToAdd = new TopologyDeployment();
        // Adds one pgsql entry on the target node, tagged with the service environment's version.
        servicesToAdd.addService(nodeIdForNewRepository, ServiceConfiguration.PGSQL.getServiceName(), 0,
                m_serviceEnvironment.getVersion());
        m_topologyService.addPendingServices(servicesToAdd);

        IConfigurationSettings pendingConfiguration = m_configService.getPendingConfiguration();
        VersionedTopology pendingTopology = m_topologyService.getPendingTopology();

        // Moving pgsql can leave the "external" cluster node with no services. An empty external
        // node is dropped, pending topology is saved, and the returned topology is used for
        // validation.
        ClusterNode clusterNode = pendingTopology.getClusterNode("external");
        if (clusterNode != null) {
            if (clusterNode.getServices().isEmpty()) {
                pendingTopology.getClusterNodes().remove("external");
                pendingTopology = m_topologyService.updatePendingTopology(pendingTopology, true).getVersionedTopology();
            }
        }

        // Validation throws on an invalid combination; because both reset flags are already set,
        // rollback then restores both pending states to the baselines.
        m_topologyValidator.validateAndThrowIfError(pendingTopology, pendingConfiguration);
    }

    /**
     * Each flag is set just before its action, so a failure inside that action is still rolled
     * back. Configuration is promoted first, then topology, then topology is deployed, and node
     * configuration is updated last.
     */
    void applyChanges(final AsyncJobType jobInfo, final RollbackData rollbackData, final String nodeIdForNewRepository) throws Exception {
        rollbackData.setPromotePendingConfiguration();
        final String newConfigVersion = m_configService.promotePendingChanges();

        rollbackData.setPromotePendingTopology();
        final String newTopologyVersion = m_topologyService.promotePendingChanges();

        rollbackData.setUpdateTopology();
        updateTopologyAndWait(newTopologyVersion);

        rollbackData.setUpdateConfiguration();
        m_deploymentHelper.updateNodeConfigurationVersion(newConfigVersion);
    }

    /**
     * Used both for the forward change and in rollback. Nodes to delete are captured before the
     * nodes are moved to the new version, and they are deleted only after the wait completes.
     */
    void updateTopologyAndWait(final String topologyVersion) throws Exception {
        final Optional<VersionedTopology> versionedTopology = m_topologyService.getTopology(topologyVersion);

        // Ensure the external cluster node exists if the topology has one
        final VersionedTopology topology = versionedTopology
                .orElseThrow(() -> new IllegalArgumentException("No such topology version " + topologyVersion));

        // The external cluster node is ensured only when the target version contains it.
        if (topology.getClusterNode("external") != null) {
            m_nodeInfoService.ensureExternalClusterNode();
        }

        List<String> nodesToDelete = m_deploymentHelper.getNodesToDelete(topologyVersion);

        // Actually update the nodes
        m_deploymentHelper.updateNodeTopologyVersion(topologyVersion);

        // Tell the controller to shut down the services.
        VersionedTopology newTopologyWithStates = m_topologyService.setRequestedDeploymentStateForTopology(
                (nodeId, service) -> true, ControllerRequestedService.ControllerRequestedServiceState.DISABLED, true,
                topologyVersion);

        // The predicate accepts every service, so all services in the version are requested
        // DISABLED. The diff from the current topology to that version is what
        // waitForUpdateTopologies blocks on.
        TopologyDeployment diff =
                TopologyDeployment.between(m_topologyService.getCurrentTopology(),
                        newTopologyWithStates.getUnversionedClusterNodes());

        m_deploymentHelper.waitForUpdateTopologies(diff);

        // Deletion is skipped when no nodes were found to delete.
        if (!nodesToDelete.isEmpty()) {
            m_deploymentHelper.deleteNodesAndRemovePorts(nodesToDelete);
        }
    }

    /**
     * Generate the filename to use for backups
     */
    String generateBackupFileName(final LocalDateTime timeBase) {
        // The timestamp has one-second resolution, so two runs within the same second produce the
        // same file name.
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        final String format = timeBase.format(formatter);
        return String.format("%s-%s%s",
                BACKUP_FILE_NAME_PREFIX,
                format,
                BACKUP_FILE_EXTENSION);
    }

    /**
     * Generate the GenerateBackupJob parameters.
     */
    GenerateBackupJobParam generateBackupJobParam(final String tsbakFileName) {
        // Verification and the disk space check stay on. The write path is the bare file name,
        // which run resolves under the backup/restore base path when deleting.
        return new GenerateBackupJobParam.Builder()
                .withSkipVerification(false)
                .withDescription("Switching postgres location")
                .withOrigin(GenerateBackupJobParam.Origin.OTHER)
                .withWritePath(tsbakFileName)
                .withOverrideDiskSpaceCheck(false)

                // Backup only Postgres repository. No file store backup.
                .withPostgresOnly(true)
                // Keep backup uncompressed
                .withSkipCompression(true)
                .build();
    }

    /**
     * Generate the RestoreJob parameters
     */
    RestoreJobParam generateRestoreJobParams(final String tsbakFileName) {
        // Asset key path, input file path and backup id are left null, so the restore locates its
        // input only through the tsbak file name.
        return new RestoreJobParam.Builder()
                // Restore only Postgres repository
                .withNoConfig(true)
                .withNoTopology(true)
                .withRestart(false)
                .withUploaded(false)
                .withPostgresOnly(true)
                .withTsbakPath(tsbakFileName)
                .withAssetKeyPath(null)
                .withInputFilePath(null)
                .withBackupId(null)
                .withNoKeys(true)
                .withSkipIdentityStoreVerification(true)
                .withSkipRebuildSearchIndex(true)
                .build();
    }

    /**
     * Exactly one argument of type SwitchRepositoryJobParam is accepted; a null list, another size
     * or another type throws IllegalArgumentException. The output is the JSON string that run
     * deserializes.
     */
    public String serializeInput(final List<Object> arguments) throws Exception {
        Preconditions.checkArgument(arguments != null);
        Preconditions.checkArgument(arguments.size() == 1);
        Preconditions.checkArgument(arguments.get(0) instanceof SwitchRepositoryJobParam);
        return m_objectMapper.writeValueAsString(arguments.get(0));
    }

    @Override
    public int getTotalSteps(final AsyncJobType jobInfo) throws Exception {
        // The total starts from every SwitchRepositoryJobSteps constant, subtracts 3 and the
        // rollback steps, and adds the backup steps less 2, plus the restore and reconfigure
        // counts. For example, 8 constants, 2 rollback steps, 6 backup, 10 restore and 4
        // reconfigure give 8-3-2+6-2+10+4=21. The backup and restore counts are computed with a
        // null file name, so they must not depend on it.
        int total = SwitchRepositoryJobSteps.values().length;

        total -= 3;

        // Subtract the total number of rollback steps...
        total -= SwitchRepositoryJobSteps.ROLLBACK_STEPS.size();

        // Add on steps from generate backup job
        total += m_generateBackupJob.getTotalSteps(generateBackupJobParam(null));
        total -= 2;

        // Add on steps from restore job
        total += m_restoreJob.getTotalSteps(jobInfo, generateRestoreJobParams(null));

        // Add on steps from reconfigure step
        total += m_reconfigureJob.getTotalSteps(false);

        return total;
    }

    /**
     * The timeout is the backup timeout plus the default restore timeout; the serialized arguments
     * are not read.
     */
    public Duration getDefaultTimeout(final String serializedJobArgs) {
        return m_timeoutService
                .getGenerateBackupTimeout()
                .plus(RestoreJobConstants.DEFAULT_TIMEOUT);
    }

    /**
     * Resets pending topology to the baseline topology version of the rollback data
     */
    public void resetPendingTopology(RollbackData rollbackData) throws Exception {
        // The stored baseline id is resolved with the requested topology version as supplier, and
        // its pgsql entries are what pending topology gets back.
        String baseLineTopologyVersion = StaticVersionResolver.resolveIdToVersion(rollbackData.baselineTopologyVersion(), m_topologyService::getRequestedVersion);
        TopologyDeployment deploymentToRestore = getPgsqlTopologyDeployment(baseLineTopologyVersion);

        TopologyDeployment deploymentToRemove = getPgsqlTopologyDeployment("pending");

        // Pending pgsql entries are removed before the baseline ones are added, so an entry
        // present in both ends up in pending topology; an emptied external node is then pruned as
        // in configureNewRepository.
        m_topologyService.removePendingServices(deploymentToRemove);
        m_topologyService.addPendingServices(deploymentToRestore);

        VersionedTopology pendingTopology = m_topologyService.getPendingTopology();
        ClusterNode clusterNode = pendingTopology.getClusterNode("external");
        if (clusterNode != null) {
            if (clusterNode.getServices().isEmpty()) {
                pendingTopology.getClusterNodes().remove("external");
                m_topologyService.updatePendingTopology(pendingTopology, true);
            }
        }
    }

    /**
     * Resolves a version id such as "pending", loads that topology, and returns only its pgsql
     * entries; a missing version throws RuntimeException.
     */
    TopologyDeployment getPgsqlTopologyDeployment(String topologyVersion) throws Exception {
        String resolvedVersion = StaticVersionResolver.resolveIdToVersion(topologyVersion,
                m_topologyService::getRequestedVersion);
        Optional<VersionedTopology> versionedTopology = m_topologyService.getTopology(resolvedVersion);
        VersionedTopology vTopology = versionedTopology.orElseThrow(
                () -> new RuntimeException("Could not get topology with version " + topologyVersion)
        );
        return TopologyDeployment
                .fromVersionedTopology(vTopology.getClusterNodes())
                .filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());
    }

    /**
     * Restore pending configuration to the baseline configuration version of the rollback data
     */
    public void resetPendingConfiguration(RollbackData rollbackData) throws Exception {
        // Loads the user configuration of the resolved baseline and replaces pending configuration
        // with it whole; a missing version throws ResourceNotFoundException naming that version.
        String baseLineConfigVersion = rollbackData.baselineConfigurationVersion();
        String resolvedConfigVersion = StaticVersionResolver.resolveIdToVersion(baseLineConfigVersion, m_configService::getRequestedVersion);
        Optional<IClusterConfiguration> config = m_configService.getUserConfiguration(resolvedConfigVersion);
        IClusterConfiguration clusterConfiguration = config
                .orElseThrow(() -> new ResourceNotFoundException("errors.resource_not_found.detail.version",
                        new Object[]{resolvedConfigVersion}));

        m_configService.updatePendingConfiguration(clusterConfiguration);
    }

    /**
     * Holds the two baseline versions fixed at construction plus six flags that start false. The
     * set methods only ever turn a flag on, in the order the forward steps reach their actions.
     */
    static class RollbackData {
        String m_baselineTopologyVersion;
        String m_baselineConfigurationVersion;
        boolean m_resetPendingConfiguration;
        boolean m_resetPendingTopology;
        boolean m_promotePendingConfiguration;
        boolean m_promotePendingTopology;
        boolean m_updateTopology;
        boolean m_updateConfiguration;

        /**
         * Configuration version comes first and topology second; run passes them in that order.
         */
        RollbackData(String configurationVersion, String topologyVersion) {
            this.m_baselineConfigurationVersion = configurationVersion;
            this.m_baselineTopologyVersion = topologyVersion;
        }

        String baselineConfigurationVersion() {
            return m_baselineConfigurationVersion;
        }

        String baselineTopologyVersion() {
            return m_baselineTopologyVersion;
        }

        void setResetPendingTopology() {
            m_resetPendingTopology = true;
        }

        boolean resetPendingTopology() {
            return m_resetPendingTopology;
        }

        void setResetPendingConfiguration() {
            m_resetPendingConfiguration = true;
        }

        boolean resetPendingConfiguration() {
            return m_resetPendingConfiguration;
        }

        void setPromotePendingConfiguration() {
            m_promotePendingConfiguration = true;
        }

        boolean promotePendingConfiguration() {
            return m_promotePendingConfiguration;
        }

        void setPromotePendingTopology() {
            m_promotePendingTopology = true;
        }

        boolean promotePendingTopology() {
            return m_promotePendingTopology;
        }

        void setUpdateTopology() { m_updateTopology = true; }

        boolean updateTopology() {
            return m_updateTopology;
        }

        void setUpdateConfiguration() {
            m_updateConfiguration = true;
        }

        boolean updateConfiguration() {
            return m_updateConfiguration;
        }
    }
}
