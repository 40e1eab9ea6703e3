/*
 * Applies a requested topology version and configuration version to the cluster as one
 * asynchronous job. run reads the JSON job arguments, loads and validates the requested topology
 * and configuration, and asks the pending-change rules whether a restart is needed. For a non-hot
 * change it first points the active repository at a surviving Postgres node, stops the server and
 * drains any Postgres node being removed. It then pushes the topology and configuration versions
 * to the nodes, reconfigures, re-initializes changed search-related services and starts the server
 * again when required. Each phase goes through the inherited step runner so progress is tracked,
 * and getTotalSteps repeats the same decisions to predict the step count.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.asyncjobs.steps.DeploymentsJobSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StartServerSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StopServerSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.deployment.TelemetryForDeploymentsJob;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.RebuildSearchIndex;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.util.PendingChangesRules;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a bean and injects every collaborator through the constructor. run keeps
 * its working values in local variables, so the fields hold only collaborators and the retry
 * policy.
 */
@Component
public class DeploymentsJob extends JobType {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentsJob.class);

    private final IConfiguration m_configuration;
    private final DeploymentHelper m_deploymentHelper;
    private final TimeoutService m_timeoutService;
    private final ObjectMapper m_objectMapper;
    private final TopologyService m_topologyService;
    private final PostgresTopologyHelper m_pghelper;
    private final IRepositoryAPI m_repositoryApi;
    private final IMasterNodeRetriever m_masterNodeRetriever;
    private final ConfigurationVersionHelper m_configVersionHelper;
    private final NodeInfoService m_nodeInfoService;
    private final ServerNodeStore m_serverNodeStore;
    private final StopServerJob m_stopServerJob;
    private final StartServerJob m_startServerJob;
    private final ConfigurationService m_configurationService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final ReconfigureJob m_reconfigureJob;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final TopologyValidator m_topologyValidator;
    private final PendingChangesRules m_pendingChangesRules;
    private final ConfigureSearchServerJob m_configureSearchServerJob;
    private final RebuildSearchIndex m_rebuildSearchIndexJob;
    /**
     * Used only when polling whether a Postgres host is safe to remove. It waits
     * DEFAULT_RETRY_DELAY_MS between attempts and allows DEFAULT_RETRY_COUNT retries, so each node
     * gets up to three checks in total.
     */
    private        RetryPolicy m_retryOptions;
    private final InitializeElasticServerJob m_initializeElasticServerJob;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final TelemetryForDeploymentsJob m_telemetryForDeploymentsJob;
    private final InitializeIndexAndSearchServerJob m_initializeIndexAndSearchServerJob;

    /**
     * With these values, a Postgres node that keeps reporting unsafe is checked three times over
     * roughly one minute before the step fails.
     */
    private static final int DEFAULT_RETRY_COUNT = 2;
    private static final int DEFAULT_RETRY_DELAY_MS = 30000;

    @Autowired
    public DeploymentsJob(IConfiguration configuration,
                          JobStepRunner stepRunner,
                          DeploymentHelper deploymentHelper,
                          TopologyService topologyService,
                          PostgresTopologyHelper pghelper,
                          IRepositoryAPI repositoryApi,
                          IMasterNodeRetriever masterNodeRetriever,
                          ConfigurationVersionHelper configVersionHelper,
                          NodeInfoService nodeInfoService,
                          ServerNodeStore serverNodeStore,
                          ObjectMapper objectMapper,
                          StartServerJob startServerJob,
                          StopServerJob stopServerJob,
                          TimeoutService timeoutService,
                          ConfigurationService configurationService,
                          ServiceStatusWatcher statusWatcher,
                          ReconfigureJob reconfigureJob,
                          ClusterPropertiesService clusterPropertiesService,
                          TopologyValidator topologyValidator,
                          PendingChangesRules pendingChangesRules,
                          ConfigureSearchServerJob configureSearchServerJob,
                          RebuildSearchIndex rebuildSearchIndexJob,
                          InitializeElasticServerJob initializeElasticServerJob,
                          ExternalPostgresConfiguration externalPostgresConfiguration,
                          TelemetryForDeploymentsJob telemetryForDeploymentsJob,
                          InitializeIndexAndSearchServerJob initializeIndexAndSearchServerJob) {
        // The base class keeps the step runner as m_stepRunner, and every tracked step in this
        // class runs through it.
        super(stepRunner);
        m_configuration = configuration;
        m_deploymentHelper = deploymentHelper;
        m_objectMapper = objectMapper;
        m_topologyService = topologyService;
        m_pghelper = pghelper;
        m_repositoryApi = repositoryApi;
        m_masterNodeRetriever = masterNodeRetriever;
        m_configVersionHelper = configVersionHelper;
        m_nodeInfoService = nodeInfoService;
        m_serverNodeStore = serverNodeStore;
        m_stopServerJob = stopServerJob;
        m_startServerJob = startServerJob;
        m_timeoutService = timeoutService;
        m_configurationService = configurationService;
        m_statusWatcher = statusWatcher;
        m_reconfigureJob = reconfigureJob;
        m_clusterPropertiesService = clusterPropertiesService;
        m_topologyValidator = topologyValidator;
        m_retryOptions = new RetryPolicy().withDelay(DEFAULT_RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
            .withMaxRetries(DEFAULT_RETRY_COUNT);
        m_pendingChangesRules = pendingChangesRules;
        m_configureSearchServerJob = configureSearchServerJob;
        m_rebuildSearchIndexJob = rebuildSearchIndexJob;
        m_initializeElasticServerJob = initializeElasticServerJob;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_telemetryForDeploymentsJob = telemetryForDeploymentsJob;
        m_initializeIndexAndSearchServerJob = initializeIndexAndSearchServerJob;
    }


    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        LOGGER.info("Deploying server topology and configuration (job {})", jobInfo.getId());

        // The arguments are the JSON written by serializeInput. deserializeInput rejects null or
        // empty text before Jackson parses it.
        DeploymentsJobParam param = deserializeInput(jobInfo.getArgs());
        final String requestedTopologyVersion = param.getRequestedTopologyVersion();

        // These flags are computed before any step runs, while the current topology still
        // describes the old deployment, and they are used much later in run.
        final boolean shouldRebuildSearchIndex = shouldRebuildSearchIndex(param);
        // A search index rebuild forces search server configuration as well, even when
        // shouldConfigureSearchServer finds no change to the search server service itself.
        final boolean shouldConfigureSearchServer = shouldRebuildSearchIndex
                                                    || shouldConfigureSearchServer(param);
        final boolean shouldReInitializeElasticSearch = shouldConfigureElasticServer(param);
        final boolean shouldReInitializeIndexAndSearchServer = shouldConfigureIndexAndSearchServer(param);

        // An unknown topology version throws IllegalArgumentException here and ends the job before
        // anything is stopped.
        final VersionedTopology initialRequestedTopology = m_stepRunner.runStep(jobInfo,
            DeploymentsJobSteps.RetrieveTopology,
            Collections.emptyList(),
            () -> m_topologyService.getTopology(requestedTopologyVersion, true)
                .orElseThrow(() -> new IllegalArgumentException("Could not find topology version " + requestedTopologyVersion)));

        // The configuration is resolved the same way: a version that cannot be found aborts the
        // job before any service is touched.
        final IConfigurationSettings requestedConfig =
            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.RetrieveConfiguration, Collections.emptyList(), () -> m_configurationService
                .getGeneratedConfiguration(param.getRequestedConfigurationVersion())
                .orElseThrow(() -> new IllegalArgumentException("Could not find configuration version "
                                                      + param.getRequestedConfigurationVersion())));

        // Validation uses the unmodified requested topology together with the generated
        // configuration. Any error throws and ends the job before the server is stopped.
        m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.ValidateTopology, Collections.emptyList(),
            () -> m_topologyValidator.validateAndThrowIfError(initialRequestedTopology, requestedConfig));

        // restartResults drives three separate choices below: serverStarted picks the requested
        // service state, nonHotChange decides whether to stop, and requiresRestart decides whether
        // to start at the end.
        final PendingChangesRules.PendingChangeRulesResults restartResults
            = m_pendingChangesRules.pendingChangesRequireRestart(requestedTopologyVersion,
            param.getRequestedConfigurationVersion());
        // Running this as a step records the outcome in the job's progress. The value chosen here
        // sets every requested service either to ENABLED or to DISABLED.
        final boolean servicesRunningAtApplyTime = m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.NeedsStartServer,
                Collections.emptyList(), () -> restartResults.serverStarted());
        // The nodes to delete are captured from the requested version before any change is made.
        // The list is used both to skip those nodes when waiting for the stop and later to delete
        // them.
        final List<String> nodesToDelete = m_deploymentHelper.getNodesToDelete(param.getRequestedTopologyVersion());
        VersionedTopology updatedRequestedTopology;
        // The filter (nodeId, service) -> true selects every service in the requested topology, so
        // all of them are marked ENABLED when the server is running and DISABLED otherwise.
        if (servicesRunningAtApplyTime) {
            updatedRequestedTopology = m_topologyService.setRequestedDeploymentStateForTopology(
                (nodeId, service) -> true,
                ControllerRequestedService.ControllerRequestedServiceState.ENABLED,
                false,
                requestedTopologyVersion);
        } else {
            updatedRequestedTopology = m_topologyService.setRequestedDeploymentStateForTopology(
                (nodeId, service) -> true,
                ControllerRequestedService.ControllerRequestedServiceState.DISABLED,
                true,
                requestedTopologyVersion);
        }
        // This is the difference between the live topology and the requested nodes, and
        // WaitForUpdateTopologies waits on it. The non-hot branch recomputes it after the stop.
        TopologyDeployment deployment =
            TopologyDeployment.between(
                m_topologyService.getCurrentTopology(),
                updatedRequestedTopology.getUnversionedClusterNodes());
        // Only non-hot changes stop the server. For example, topologyRequiresRestart true with
        // configRequiresRestart false logs "topology", while both true logs "configuration and
        // topology".
        if (restartResults.nonHotChange()) {
            String reason;
            if (restartResults.topologyRequiresRestart()
                && (!restartResults.configRequiresRestart())) {
                reason = "topology";
            } else if ((!restartResults.topologyRequiresRestart())
                       && restartResults.configRequiresRestart()) {
                reason = "configuration";
            } else {
                reason = "configuration and topology";
            }
            LOGGER.info("Stopping the server because {} required it.", reason);

            // Repository repointing applies only to the cluster's own Postgres. When external
            // Postgres is enabled, the job goes straight to stopping the server.
            if (!m_externalPostgresConfiguration.isEnabled()) {
                // if we're going to be stopping the server, make sure the host that is currently active is in the new topology
                final TopologyDeployment current = TopologyDeployment.enumerateServicesOnNodes(m_topologyService);
                final TopologyDeployment requested = TopologyDeployment.fromVersionedTopology(initialRequestedTopology.getClusterNodes());
                // The requested pgsql nodes come from the unmodified initialRequestedTopology, not
                // from the copy whose service states were just rewritten.
                ensureProperActiveRepository(m_configVersionHelper.getConfigurationVersionOnLocalHost(), current, requested);
            }
            // The filter returns false for nodes in nodesToDelete, so the stop does not wait on
            // services of nodes that are about to be removed.
            m_stopServerJob.runWithWaitFilterAndIgnoreFailedStates(jobInfo,
                (nodeId, serviceName) -> !nodesToDelete.contains(nodeId));
            // make sure the Postgres instance being removed is safe to remove before the services are redeployed
            if (m_clusterPropertiesService.getInitializationState() == InitializationStateType.Initialized) {
                // removePGNode re-enables only the Postgres services and drains them. It therefore
                // runs after the stop and before the requested topology is marked DISABLED again
                // below.
                removePGNode(jobInfo, updatedRequestedTopology);
            }
            // Once the server is stopped, every requested service is set to DISABLED whatever
            // servicesRunningAtApplyTime was. The deployment is recomputed so it reflects the
            // topology after the stop and any Postgres removal.
            updatedRequestedTopology = m_topologyService.setRequestedDeploymentStateForTopology(
                (nodeId, service) -> true,
                ControllerRequestedService.ControllerRequestedServiceState.DISABLED,
                true,
                requestedTopologyVersion);
            deployment =
                TopologyDeployment.between(
                    m_topologyService.getCurrentTopology(),
                    updatedRequestedTopology.getUnversionedClusterNodes());

        } else {
            LOGGER.info("no restart required because the topology change is supported as hot");
        }
        // Nodes first receive the requested topology version, and the next step waits for them to
        // apply it.
        m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.UpdateNodeTopologies,
            Collections.emptyList(),
            ()-> m_deploymentHelper.updateNodeTopologyVersion(param.getRequestedTopologyVersion()));

        // deployment may be reassigned in the non-hot branch, so it is copied into an effectively
        // final local that the lambda can capture.
        final TopologyDeployment deploymentFinal = deployment;
        m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.WaitForUpdateTopologies,
            Collections.emptyList(),
            ()-> m_deploymentHelper.waitForUpdateTopologies(deploymentFinal));

        // DeleteNodes runs only when there are nodes to delete. getTotalSteps adds exactly one
        // step under the same condition.
        if (!nodesToDelete.isEmpty()) {
            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.DeleteNodes,
                Collections.emptyList(),
                () -> m_deploymentHelper.deleteNodesAndRemovePorts(nodesToDelete));

        }

        // clean up the topology before updating the node configurations
        m_deploymentHelper.cleanupTopology(param.getRequestedTopologyVersion());

        // The configuration version is pushed only after the topology has been applied, nodes
        // deleted and the topology cleaned up.
        m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.UpdateNodeConfigurations,
            Collections.emptyList(),
            () -> m_deploymentHelper
                  .updateNodeConfigurationVersion(param.getRequestedConfigurationVersion()));

        /* Reconfigure while the server is stopped */
        m_reconfigureJob.runWithAlreadyStoppedServer(jobInfo);

        // Whether to re-initialize was decided at the start of run. The Elastic server is
        // initialized first, then the index-and-search server, and the search server steps come
        // after both.
        if (shouldReInitializeElasticSearch) {
            m_initializeElasticServerJob.run(jobInfo);
        }

        if (shouldReInitializeIndexAndSearchServer) {
            m_initializeIndexAndSearchServerJob.run(jobInfo);
        }

        // requiresRestart is passed as shouldStartServer, which changes what the search server
        // configuration and index rebuild do when the server is not started afterwards.
        runSearchServerRelatedSteps(
                jobInfo, restartResults.requiresRestart(), shouldConfigureSearchServer, shouldRebuildSearchIndex);

        // The start depends on requiresRestart rather than nonHotChange, so a stop and a later
        // start are decided separately.
        if (restartResults.requiresRestart()) {
             m_startServerJob.run(jobInfo);
        }

        // Telemetry is reported only after every earlier step has completed without throwing.
        if (shouldSendTelemetry()) {
            m_telemetryForDeploymentsJob.reportSuccessfulDeploymentSafe(jobInfo.getId());
        }

        LOGGER.info("Server topology applied successfully (job {})", jobInfo.getId());
    }

    /**
     * Makes sure a pgsql node that survives the change becomes the next active repository,
     * addressed through the pgsql.port setting. Equal node sets mean nothing to do, and disjoint
     * sets throw IllegalArgumentException. For example, current {A,B} and requested {B,C} give the
     * intersection {B}, so B's canonical address is used. With several shared nodes, the first one
     * from the intersection view's iterator is chosen.
     */
    @VisibleForTesting
    void ensureProperActiveRepository(IConfigurationSettings configSettings,
                                      TopologyDeployment current,
                                      TopologyDeployment requested) throws Exception {
        final Set<NodeIdentifier> currentPgsqlNodeIds = current.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName()).getNodeIdentifiers();
        final Set<NodeIdentifier> requestedPgsqlNodeIds = requested.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName()).getNodeIdentifiers();
        if (currentPgsqlNodeIds.equals(requestedPgsqlNodeIds)) {
            return;
        }
        final Set<NodeIdentifier> intersection = Sets.intersection(currentPgsqlNodeIds, requestedPgsqlNodeIds);
        if (intersection.isEmpty()) {
            throw new IllegalArgumentException("Disjoint set of pgsql nodes");
        }
        final NodeIdentifier nodeInCommon = intersection.iterator().next();
        // The address comes from the server node store. If the node has none,
        // IllegalStateException aborts the job before the server is stopped.
        final String address = m_serverNodeStore.getCanonicalAddressForNodeId(nodeInCommon.getId()).orElseThrow(() -> new IllegalStateException("No address for nodeId " + nodeInCommon));
        m_repositoryApi.ensureNextActiveRepository(configSettings, address, configSettings.getInteger("pgsql.port"));
    }

    /**
     * The search server is configured before the index rebuild. Its third argument is true only
     * when no rebuild and no start follow, so rebuild false with start false gives true, and
     * either being true gives false. The rebuild receives shouldStartServer directly.
     */
    private void runSearchServerRelatedSteps(AsyncJobType jobInfo,
                                             boolean shouldStartServer,
                                             boolean shouldConfigureSearchServer,
                                             boolean shouldRebuildSearchIndex) throws Exception {
        if (shouldConfigureSearchServer) {
            m_configureSearchServerJob.run(jobInfo, true,
                                           !shouldRebuildSearchIndex && !shouldStartServer,
                                           false);
        }
        if (shouldRebuildSearchIndex) {
            m_rebuildSearchIndexJob.run(jobInfo, shouldStartServer);
        }
    }

    /**
     * Uses the same pgsql node-set comparison as ensureProperActiveRepository and returns true
     * when the sets differ. Optional.get throws NoSuchElementException if the topology version is
     * unknown.
     */
    boolean haveNodeIdsOfPgsqlChanged(String topologyVersion) throws Exception {
        final TopologyDeployment current = TopologyDeployment.enumerateServicesOnNodes(m_topologyService);
        final TopologyDeployment requested = TopologyDeployment.fromVersionedTopology(
            m_topologyService.getTopology(topologyVersion).get().getClusterNodes());

        final Set<NodeIdentifier> currentPgsqlNodeIds =
            current.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName()).getNodeIdentifiers();
        final Set<NodeIdentifier> requestedPgsqlNodeIds =
            requested.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName()).getNodeIdentifiers();

        LOGGER.debug("Current topology has pgsql on nodes {}. Request topology has pgsql on nodes {}.",
            currentPgsqlNodeIds,
            requestedPgsqlNodeIds);

        return !currentPgsqlNodeIds.equals(requestedPgsqlNodeIds);
    }

    /**
     * Does anything only when needsPostgresRemoval is true, the same condition under which
     * getTotalSteps adds PG_SYNC_STEPS.
     */
    private void removePGNode(AsyncJobType jobInfo, final VersionedTopology requestedTopology) throws Exception {
        /*
         * PGSQL nodes are treated as a special case. To remove a PGSQL node we
         * a) Enable all PGSQL nodes, even the ones being removed from the topology
         * b) Wait for all the PGSQL nodes to be RUNNING
         * c) Wait for each PGSQL node to be safe to remove
         * d) Disable the nodes
         * e) Wait for them to stop
         */
        if (needsPostgresRemoval(requestedTopology)) {
            // The helper is built from the current Postgres deployment, so the enable, wait,
            // disable and stop steps act on every current Postgres node, including the one
            // leaving. One instance is shared by all five steps so they work on the same node set.
            final TopologyDeployment postgresNodes = m_pghelper.getCurrentPostgresDeployment();
            final StatefulTopologyHelper topologyState = new StatefulTopologyHelper(postgresNodes);

            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.EnablePostgresServices,
                Collections.emptyList(),
                () -> topologyState.doEnableServices(m_topologyService));
            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.WaitForPostgresToBeRunning,
                Collections.emptyList(),
                () -> topologyState.doWaitForServices(m_statusWatcher));
            // Each node is polled under m_retryOptions. If a node stays unsafe after every
            // attempt, the step fails.
            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.WaitForPostgresToBeSafeToRemove,
                Collections.emptyList(),
                () -> postgresNodes.getNodeIdentifiers().forEach((pgNodeId) -> {
                    try {
                        Failsafe.with(m_retryOptions)
                            .run(() -> {
                                if (!isSafeToRemove(pgNodeId)) {
                                    throw new Exception("Repository host is not safe to remove: " + pgNodeId);
                                }
                            });
                    } catch (Exception e) {
                        // forEach cannot throw checked exceptions, so unchecked ones are rethrown
                        // as they are and checked ones are wrapped in RuntimeException.
                        Throwables.throwIfUnchecked(e);
                        throw new RuntimeException(e);
                    }
                }));
            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.DisablePostgresServices,
                Collections.emptyList(),
                () -> topologyState.doDisableServices(m_topologyService));
            m_stepRunner.runStep(jobInfo, DeploymentsJobSteps.WaitForPostgresToStop,
                Collections.emptyList(),
                () -> topologyState.doWaitForDisabledServicesToStop(m_statusWatcher));
        }
    }

    /**
     * Asks the repository API, using the local host's configuration, whether the node's host can
     * be removed. A node with no canonical address is treated as safe and only logged. The address
     * comes from the node info service, not from the server node store that
     * ensureProperActiveRepository uses.
     */
    private boolean isSafeToRemove(NodeIdentifier pgNodeId) throws Exception {
        Optional<String> hostAddress = m_nodeInfoService.getCanonicalAddressForNodeId(pgNodeId);
        if (hostAddress.isPresent()) {
            return m_repositoryApi.isSafeToRemove(m_configVersionHelper.getConfigurationVersionOnLocalHost(),
                    hostAddress.get());
        } else {
            LOGGER.warn("No canonical address found for nodeId {}.  Assuming postgres is safe to remove", pgNodeId);
        }
        return true;
    }

    @Override
    public String getType() {
        return JobDefinitions.DeploymentsJob.toString();
    }

    /**
     * Recomputes the decisions run makes, from the same arguments, and adds up the steps each
     * phase will report. For example, a hot change with no deletions and no search changes counts
     * CONSTANT_STEPS plus the reconfigure steps. An unknown topology version throws
     * IllegalArgumentException.
     */
    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
        DeploymentsJobParam param = deserializeInput(jobInfo.getArgs());
        VersionedTopology topology = m_topologyService.getTopology(param.getRequestedTopologyVersion())
            .orElseThrow(() -> new IllegalArgumentException("Could not find topology version "
                                                  + param.getRequestedTopologyVersion()));
        PendingChangesRules.PendingChangeRulesResults changeRules =
            m_pendingChangesRules.pendingChangesRequireRestart(param.getRequestedTopologyVersion(),
                param.getRequestedConfigurationVersion());

        int stepsNeeded=0;

        stepsNeeded += DeploymentsJobSteps.CONSTANT_STEPS.size();
        // Any non-hot change counts the full set of stop-server steps.
        stepsNeeded += changeRules.nonHotChange() ? StopServerSteps.values().length : 0;
        // The Postgres drain steps are counted only when the server will be stopped and a Postgres
        // node still needs removal.
        stepsNeeded += changeRules.nonHotChange() && needsPostgresRemoval(topology)
               ? DeploymentsJobSteps.PG_SYNC_STEPS.size()
               : 0;
        stepsNeeded += !m_deploymentHelper.getNodesToDelete(param.getRequestedTopologyVersion()).isEmpty() ? 1 : 0;
        // false is passed here in the same way that run calls runWithAlreadyStoppedServer.
        stepsNeeded += m_reconfigureJob.getTotalSteps(false);
        // The start-server steps are counted only when a restart is required, matching the start
        // at the end of run.
        stepsNeeded += changeRules.requiresRestart() ? StartServerSteps.values().length : 0;
        boolean shouldRebuildSearchIndex = shouldRebuildSearchIndex(param);
        stepsNeeded += shouldConfigureSearchServer(param)
               ? m_configureSearchServerJob.getTotalSteps(jobInfo, true,
                    false, !shouldRebuildSearchIndex && !changeRules.requiresRestart())
               : 0;
        stepsNeeded +=
               shouldRebuildSearchIndex ? m_rebuildSearchIndexJob.getTotalSteps(changeRules.requiresRestart()) : 0;
        stepsNeeded += shouldConfigureElasticServer(param) ? m_initializeElasticServerJob.getTotalSteps(jobInfo) : 0;
        stepsNeeded += shouldConfigureIndexAndSearchServer(param)
               ? m_initializeIndexAndSearchServerJob.getTotalSteps(jobInfo)
               : 0;

        return stepsNeeded;
    }

    /**
     * Returns true only when the cluster is initialized, Postgres is internal, the requested
     * topology removes a Postgres node, and that node is not yet safe to remove. For example, a
     * removed node that already reports safe gives false, so the whole drain is skipped.
     */
    private boolean needsPostgresRemoval(VersionedTopology topology) throws Exception {
        if (m_clusterPropertiesService.getInitializationState() != InitializationStateType.Initialized) {
            return false;
        }

        if (m_externalPostgresConfiguration.isEnabled()) {
            return false;
        }

        Optional<NodeIdentifier> pgNodeRemoved =
                m_pghelper.getRemovedPostgresNode(m_pghelper.getCurrentPostgresDeployment(), topology);
        if (!pgNodeRemoved.isPresent()) {
            return false;
        }

        if (isSafeToRemove(pgNodeRemoved.get())) {
            LOGGER.debug("Postgres service on {} is safe to remove.", pgNodeRemoved);
            return false;
        }

        return true;
    }

    /**
     * The same timeout from the timeout service applies whatever the serialized arguments contain.
     */
    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getUpdateServerTopologyTimeout();
    }

    /**
     * Expects exactly three arguments: the topology version string, the configuration version
     * string and a Set. A list with any other shape fails a Preconditions check with
     * IllegalArgumentException. The Set's elements are not checked when cast to HostIdentifier.
     */
    @Override
    public String serializeInput(List<Object> args) throws Exception {
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 3);
        Preconditions.checkArgument(args.get(0) instanceof String);
        Preconditions.checkArgument(args.get(1) instanceof String);
        Preconditions.checkArgument(args.get(2) instanceof Set);
        String requestedTopologyVersion = (String)args.get(0);
        String requestedConfigurationVersion = (String)args.get(1);
        @SuppressWarnings("unchecked")
        Set<HostIdentifier> ignoreNodeStatus = (Set<HostIdentifier>) args.get(2);

        DeploymentsJobParam params = new DeploymentsJobParam();
        params.setRequestedConfigurationVersion(requestedConfigurationVersion);
        params.setRequestedTopologyVersion(requestedTopologyVersion);
        params.setIgnoreNodeStatus(ignoreNodeStatus);
        return m_objectMapper.writeValueAsString(params);
    }

    /**
     * Null or empty input fails the precondition with IllegalArgumentException instead of reaching
     * Jackson.
     */
    private DeploymentsJobParam deserializeInput(String serialized) throws IOException {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());
        return m_objectMapper.readValue(serialized, DeploymentsJobParam.class);
    }

    boolean shouldConfigureElasticServer(DeploymentsJobParam param) throws Exception {
        return shouldConfigureService(param, ServiceConfiguration.ELASTICSERVER.getServiceName());

    }

    boolean shouldConfigureIndexAndSearchServer(DeploymentsJobParam param) throws Exception {
        return shouldConfigureService(param, ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName());

    }

    boolean shouldConfigureSearchServer(DeploymentsJobParam param) throws Exception {
        return shouldConfigureService(param, ServiceConfiguration.SEARCHSERVER.getServiceName());
    }

    /**
     * Builds the difference between current and target topologies with the extra true flag and
     * keeps only the given service. Any node left for that service counts as a change. An unknown
     * target version returns false instead of throwing.
     */
    boolean shouldConfigureService(DeploymentsJobParam param, String serviceName) throws Exception {
        final Map<String, ClusterNode> currentTopology = m_topologyService.getCurrentTopology();
        final Optional<VersionedTopology> targetTopology = m_topologyService.getTopology(param.getRequestedTopologyVersion());
        if (targetTopology.isPresent()) {
            final TopologyDeployment deployment =
                TopologyDeployment.between(
                    currentTopology,
                    targetTopology.get().getUnversionedClusterNodes(),
                    true)
                    .filterByServiceName(serviceName);
            if (!deployment.getNodesPerService().isEmpty()) {
                LOGGER.info("detected changes to {}: {}", serviceName, deployment);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when exactly one search server becomes more than one. For example, 1 to 3
     * gives true, while 0 to 2, 2 to 3 and 3 to 1 give false. An unknown target version gives
     * false.
     */
    boolean shouldRebuildSearchIndex(DeploymentsJobParam param) throws Exception {
        final Map<String, ClusterNode> currentTopology = m_topologyService.getCurrentTopology();
        final Optional<VersionedTopology> targetTopology = m_topologyService.getTopology(param.getRequestedTopologyVersion());
        if (targetTopology.isPresent()) {
            int currentSearchServerCount = getSearchServersCount(currentTopology);
            int targetSearchServerCount = getSearchServersCount(targetTopology.get().getUnversionedClusterNodes());
            // moving from 1 search to multiple. In standalone mode we don't need to reindex, but in cloud
            // mode we must
            if (currentSearchServerCount == 1 && targetSearchServerCount > 1) {
                LOGGER.info("search server moving from standalone to cloud mode. requires reindex");
                return true;
            }
        }
        return false;
    }

    /**
     * Counts service instances whose base name is the search server's, skipping null nodes. A node
     * that lists two such services counts twice.
     */
    private int getSearchServersCount(Map<String, ClusterNode> topology) {
        int result = 0;
        for (ClusterNode clusterNode : topology.values()) {
            if (clusterNode != null) {
                for (ControllerRequestedService service : clusterNode.getServices()) {
                    if (service.getServiceIdentity().getBaseName().equals(ServiceConfiguration.SEARCHSERVER.getServiceName())) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Telemetry is sent only when the cluster is initialized and both properties parse as true.
     * Boolean.valueOf treats a missing (null) property or any text other than a case-insensitive
     * "true" as false.
     */
    private boolean shouldSendTelemetry() {
        return m_clusterPropertiesService.getInitializationState().equals(InitializationStateType.Initialized)
            && Boolean.valueOf(m_configuration.getProperty("features.TsmShareProductUsageData"))
            && Boolean.valueOf(m_configuration.getProperty("shareproductusagedata.enabled"));
    }
}
