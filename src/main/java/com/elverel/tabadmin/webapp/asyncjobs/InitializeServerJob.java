/*
 * Runs first-time setup of a single-node server as an asynchronous job made of numbered steps.
 * getTotalSteps predicts the step count from the same conditions run checks, so progress reporting
 * stays consistent with the work done. run first checks that core services are running and no
 * configuration changes are pending, marks the cluster Initializing, and then prepares topology,
 * asset keys, credentials, the database, storage and search. Last it either enables services or
 * rebuilds the search index with only the services it needs, and marks the cluster Initialized.
 * Most helpers wrap their work in m_stepRunner.runStep so each unit counts as one reported step.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;
import com.elverel.productversion.ProductVersion;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.external.ExternalServiceConfigurationManager;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.preflightchecks.PreflightChecksHelper;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.InitializeServerSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RebuildSearchIndexSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.ConfigurationTelemetryData;
import com.elverel.tabadmin.webapp.init.ContainerTelemetryData;
import com.elverel.tabadmin.webapp.init.EnsureDefaultServices;
import com.elverel.tabadmin.webapp.init.GenerateCredentials;
import com.elverel.tabadmin.webapp.init.InitializeDatabase;
import com.elverel.tabadmin.webapp.init.InitializeTelemetryData;
import com.elverel.tabadmin.webapp.init.RebuildSearchIndex;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.security.AssetKeyGenerator;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.RollupStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;
import com.elverel.telemetry.client.ProductUsageEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitializeServerJob extends JobType {

  private static final Logger S_LOGGER =
      LoggerFactory.getLogger(InitializeServerJob.class);

  private final InitializeDatabase m_initializeDatabase;
  private final RebuildSearchIndex m_rebuildSearchIndex;
  private final GenerateCredentials m_generateCredentials;
  private final EnsureDefaultServices m_initializeTopology;
  /**
   * Used only for its license and feature check and for its default timeout, which is added when
   * the job also starts the server.
   */
  private final StartServerJob m_startServerJob;

  private final ObjectMapper m_objectMapper;

  private final ClusterPropertiesService m_clusterPropertiesService;
  private final TimeoutService m_timeoutService;
  private final ConfigurationService m_configurationService;
  private final ConfigureSearchServerJob m_configureSearchServerJob;
  private final VerifyNoPendingConfigurationChanges m_verifyNoPendingChanges;
  private final AssetKeyGenerator m_assetKeyGenerator;
  private final TopologyService m_topologyService;
  private final ServiceStatusWatcher m_serviceStatusWatcher;
  private final NodeInfoService m_nodeInfoService;
  private final AssetKeysService m_assetKeysService;
  private final CreateDirectoryStructureForExternalStorageJob
      m_createDirectoryStructureForExternalStorageJob;
  private final InitializeElasticServerJob m_initializeElasticSearch;
  private final InitializeIndexAndSearchServerJob m_initializeIndexAndSearchServerJob;
  private final ExternalServiceConfigurationManager m_externalServiceConfigurationManager;
  private final IConfiguration m_configuration;

  private final InitializeTelemetryData m_initializeTelemetryData;
  private final ContainerTelemetryData m_containerTelemetryData;
  private final ConfigurationTelemetryData m_configurationTelemetryData;
  private final TSMTelemetryReporter m_telemetryReporter;

  /**
   * Built in the constructor from m_configuration rather than injected; it keeps the last run's
   * parameters and errors, which reporting and result interpretation read afterwards.
   */
  private final PreflightChecksHelper m_preflightChecksHelper;


  @Autowired
  public InitializeServerJob(final InitializeDatabase initializeDatabase,
                             final RebuildSearchIndex rebuildSearchIndex,
                             final GenerateCredentials generateCredentials,
                             final EnsureDefaultServices initializeTopology,
                             final JobStepRunner jobStepRunner,
                             final StartServerJob startServerJob,
                             final ObjectMapper objectMapper,
                             final ClusterPropertiesService clusterPropertiesService,
                             final TimeoutService timeoutService,
                             final ConfigurationService configurationService,
                             final VerifyNoPendingConfigurationChanges verifyNoPendingChanges,
                             final AssetKeyGenerator assetKeyGenerator,
                             final ConfigureSearchServerJob configureSearchServerJob,
                             final TopologyService topologyService,
                             final ServiceStatusWatcher serviceStatusWatcher,
                             final NodeInfoService nodeInfoService,
                             final AssetKeysService assetKeysService,
                             final InitializeElasticServerJob initializeElasticSearchJob,
                             final InitializeIndexAndSearchServerJob initializeIndexAndSearchServerJob,
                             final ExternalServiceConfigurationManager externalServiceConfigurationManager,
                             final IConfiguration configuration,
                             final CreateDirectoryStructureForExternalStorageJob createDirectoryStructureForExternalStorageJob,
                             final InitializeTelemetryData initializeTelemetryData,
                             final ContainerTelemetryData containerTelemetryData,
                             final ConfigurationTelemetryData configurationTelemetryData,
                             final TSMTelemetryReporter telemetryReporter
  ) {
    super(jobStepRunner);
    m_initializeDatabase = initializeDatabase;
    m_rebuildSearchIndex = rebuildSearchIndex;
    m_generateCredentials = generateCredentials;
    m_initializeTopology = initializeTopology;
    m_startServerJob = startServerJob;
    m_objectMapper = objectMapper;
    m_verifyNoPendingChanges = verifyNoPendingChanges;
    m_assetKeyGenerator = assetKeyGenerator;
    m_clusterPropertiesService = clusterPropertiesService;
    m_timeoutService = timeoutService;
    m_configurationService = configurationService;
    m_configureSearchServerJob = configureSearchServerJob;
    m_topologyService = topologyService;
    m_serviceStatusWatcher = serviceStatusWatcher;
    m_nodeInfoService = nodeInfoService;
    m_assetKeysService = assetKeysService;
    m_initializeElasticSearch = initializeElasticSearchJob;
    m_initializeIndexAndSearchServerJob = initializeIndexAndSearchServerJob;
    m_externalServiceConfigurationManager = externalServiceConfigurationManager;
    m_configuration = configuration;
    m_createDirectoryStructureForExternalStorageJob = createDirectoryStructureForExternalStorageJob;

    m_initializeTelemetryData = initializeTelemetryData;
    m_containerTelemetryData = containerTelemetryData;
    m_configurationTelemetryData = configurationTelemetryData;
    m_telemetryReporter = telemetryReporter;
    // The helper is created after m_configuration is assigned because it is built from that
    // configuration.
    m_preflightChecksHelper = new PreflightChecksHelper(m_configuration);
  }

  @Override
  public int getTotalSteps(final AsyncJobType jobInfo) throws Exception {
    // Parsing the job args fails fast with an exception if they are null, empty or malformed,
    // before any step is counted.
    final InitializeServerJobParam param = deserializeInput(m_objectMapper, jobInfo.getArgs());

    final boolean usingExternalRepository = m_externalServiceConfigurationManager
        .getPgsqlConfiguration().isEnabled();

    // True if we are setting up a new tabsvc_pgsql instance.
    final boolean setupNewPgsql = !m_initializeDatabase
        .hasExistingPgsqlInstance() && !usingExternalRepository;

    // True if we are setting up an Elastic Search server.
    boolean elasticServerEnabled = m_configuration.getProperty("nlpservice_enabled", Boolean.class, false);

    // True if we are setting up an OpenSearch server.
    boolean indexAndSearchServerEnabled = m_configuration.getProperty("features.OpenSearchEnabled", Boolean.class, false);

    // Starts from every declared step and removes those that run will skip. For example, with
    // nothing to remove, no configuration version, no identity switch, existing asset keys and an
    // existing pgsql, the base is the enum size minus 6, before the sub-job counts are added.
    int result = InitializeServerSteps.values().length;

    // Each subtraction mirrors a guard in run: RemoveServices, UpdateConfiguration and
    // SetNewIdentityMatchingStrategy run only under these same conditions.
    if (!needToRemoveServices()) {
      result--;
    }

    if (!shouldUpdateConfiguration(param)) {
      result--;
    }

    if (!shouldTurnOffLegacyIdentityMatchingStrategy()) {
      result--;
    }

    // When asset keys already exist, run reuses the highest id instead of generating one, so two
    // step slots are dropped.
    if (!fetchCurrentAssetKeys().isEmpty()) {
      result -= 2;
    }

    // run performs the EnableMaintenanceApp step only for a new pgsql instance, so that slot is
    // dropped otherwise.
    if (!setupNewPgsql) {
      result--;
    }

    result += m_initializeDatabase.getTotalSteps(jobInfo);

    // The rebuild sub-job's count depends on whether the server is started, matching the argument
    // run passes to it.
    result += m_rebuildSearchIndex.getTotalSteps(false, param.isStartServer());

    result += m_generateCredentials.getTotalSteps(jobInfo);

    if (!param.isStartServer()) {
      // add an additional step of waiting for services to come back
      result++;
    }

    // The filestore sub-job runs only when the filestore is configured as external, the same check
    // run uses.
    if (m_externalServiceConfigurationManager
        .isServiceExternal(ServiceConfiguration.FILESTORE.getServiceName())) {
      result += m_createDirectoryStructureForExternalStorageJob.getTotalSteps(jobInfo);
    }

    // These flags must match the arguments run passes to m_configureSearchServerJob.run, or the
    // count drifts from the steps executed.
    result += m_configureSearchServerJob.getTotalSteps(jobInfo, false, false, false);

    result += m_assetKeyGenerator.getStepCountForInitialAssetKey(jobInfo);

    if (elasticServerEnabled) {
      result += m_initializeElasticSearch.getTotalSteps(jobInfo, false);
    }

    if (indexAndSearchServerEnabled) {
      result += m_initializeIndexAndSearchServerJob.getTotalSteps(jobInfo);
    }


    return result;
  }

  @Override
  public String getType() {
    return JobDefinitions.InitializeServerJob.toString();
  }

  @Override
  public void run(final AsyncJobType jobInfo) throws Exception {
    // Outside development mode, an already initialized cluster makes the job fail before it
    // changes anything.
    if (!m_configuration.getProperty("development_mode", Boolean.class, false)) {
      if (m_clusterPropertiesService.getInitializationState() == InitializationStateType.Initialized) {
        throw new IllegalStateException("Tableau Server has already been initialized");
      }
    }

    final InitializeServerJobParam param = deserializeInput(m_objectMapper, jobInfo.getArgs());

    // Prerequisite checks run before the state is set to Initializing, so a failed check leaves
    // the initialization state untouched.
    runPrerequisiteSteps(jobInfo, param);

    m_clusterPropertiesService.setInitializationState(InitializationStateType.Initializing);

    if (needToRemoveServices()) {
      removeServices(jobInfo);
    }

    if (shouldUpdateConfiguration(param)) {
      m_stepRunner.runStep(jobInfo, InitializeServerSteps.UpdateConfiguration,
          Collections.emptyList(),
          () -> m_configurationService.setRequestedVersion(param.getConfigurationVersion()));
    }

    if (shouldTurnOffLegacyIdentityMatchingStrategy()) {
      m_stepRunner.runStep(jobInfo, InitializeServerSteps.SetNewIdentityMatchingStrategy,
          Collections.emptyList(), this::turnOffLegacyIdentityMatchingStrategy);
    }

    /*
    Generate and save a new asset key if none exists yet; otherwise use the highest
    existing key id.
     */
    final Map<Integer, String> currentAssetKeys = fetchCurrentAssetKeys();
    // Optional.of always holds a value here, so the later get in saveAssetKeyMetaDataToPgsql
    // cannot be empty. With existing keys {1, 3}, id 3 is reused and no key is generated.
    final Optional<Integer> assetKeyId = currentAssetKeys.isEmpty()
        ? Optional.of(m_assetKeyGenerator.generateAndSaveAssetKey(jobInfo))
        : Optional.of(Collections.max(currentAssetKeys.keySet()));

    m_startServerJob.checkITManagementBundleLicenseAndFeatures();
    // Credentials are generated after the license and feature check, so a failed check stops the
    // job before credentials exist.
    m_generateCredentials.run(jobInfo);

    if (m_preflightChecksHelper.isPreflightCheckEnabled()) {
      m_stepRunner.runStep(jobInfo, InitializeServerSteps.PreflightChecks,
          Collections.emptyList(),
          () -> performPreflightChecks(jobInfo));
    }

    // Telemetry is sent only when both sharing properties parse as true.
    if (shouldReportInitialServerData()) {
      m_initializeTelemetryData.reportInitialServerData();
      m_containerTelemetryData.reportContainerTelemetryData();
      m_configurationTelemetryData.reportConfigurationTelemetryData();
    }

    // True if we are importing an existing tabsvc_pgsql instance.
    final boolean hasExistingPgsql = m_initializeDatabase.hasExistingPgsqlInstance();
    S_LOGGER.debug("Has existing pgsql? " + hasExistingPgsql);

    final ExternalPostgresConfiguration pgsqlConfig = m_externalServiceConfigurationManager.getPgsqlConfiguration();

    final boolean setupExternal = pgsqlConfig.isEnabled();

    // True if we are setting up a new tabsvc_pgsql instance.
    final boolean setupNewPgsql = !hasExistingPgsql && !setupExternal;

    final Set<String> externalServices = m_externalServiceConfigurationManager.getConfiguredExternalServiceNames();

    // The external cluster node must exist before topology initialization, which receives the set
    // of external service names.
    if (!externalServices.isEmpty()) {
      m_nodeInfoService.ensureExternalClusterNode();
    }

    // Step 0 - Initialize the cluster
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.InitializeTopology,
        Collections.emptyList(), () -> {
          m_initializeTopology.initializeAllServices(externalServices);
        });

    // Fails unless exactly one node is known, so the setup below always targets that node.
    NodeIdentifier nodeId = getLocalNodeId();

    // Retrieve the tabsvc_pgsql ServiceIdentity and start the database
    // installation state machine.
    if (setupNewPgsql) {
      // For a new pgsql, database maintenance is enabled and the pgsql identity is looked up in
      // the freshly initialized topology before the initial database setup runs.
      enableDatabaseMaintenance(jobInfo);
      final ServiceIdentity pgsqlServiceIdentity = getPgsqlServiceIdentity(nodeId);
      m_initializeDatabase.setupInitialDatabase(jobInfo, nodeId, pgsqlServiceIdentity);
    }

    enableServicesNeededForInitialization(jobInfo);

    // An existing or external database gets the incremental setup, and only after the needed
    // services, pgsql among them, are enabled.
    if (!setupNewPgsql) {
      m_initializeDatabase.setupIncrementalDatabase(jobInfo);
    }

    // Write the asset key metadata to pgsql
    // This must happen after we have enabled pgsql
    saveAssetKeyMetaDataToPgsql(jobInfo, assetKeyId);

    if (m_externalServiceConfigurationManager.isServiceExternal(ServiceConfiguration.FILESTORE.getServiceName())) {
      m_createDirectoryStructureForExternalStorageJob.run(jobInfo);
    }

    m_configureSearchServerJob.run(jobInfo, false, false, false);

    runInitializeElasticSearchJob(jobInfo);

    runInitializeIndexAndSearchJob(jobInfo);

    // When starting the server, topology is finalized before the index rebuild. Otherwise only the
    // services reindexing needs are enabled now, and finalization waits until the end.
    if (param.isStartServer()) {
      finalizeTopology(jobInfo, param);
    }  else {
      enableServicesForReindexing(jobInfo);
    }
    m_rebuildSearchIndex.run(jobInfo, false, param.isStartServer());

    // The Initialized state is set only after the index rebuild, so a failure in any earlier step
    // leaves the cluster marked Initializing.
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.PostInitialize,
        Collections.emptyList(),
        () -> {
          m_clusterPropertiesService.setInitializationState(InitializationStateType.Initialized);
        });

    // Without a server start, finalizeTopology runs after the state change and sets every service
    // to DISABLED, undoing the enabling done for reindexing.
    if (!param.isStartServer()) {
      finalizeTopology(jobInfo, param);
    }
  }

  /**
   * Both checks are reported as job steps so their failures surface under named steps; the
   * pending-change check uses the requested configuration version when one was given.
   */
  private void runPrerequisiteSteps(final AsyncJobType jobInfo,
                                    final InitializeServerJobParam param) throws Exception {
    // Make sure all services' states are Running
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.CheckControlServices,
        Collections.emptyList(),
        () -> checkForNonRunningServices());

    // Assert that there are no pending changes
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.VerifyNoPendingChanges,
        Collections.emptyList(),
        () -> checkForPendingChanges(param.getConfigurationVersion()));
  }

  /**
   * True only when the authentication shadow feature is on and the legacy identity mode property
   * has never been set. An explicit true or false is left as configured.
   */
  private boolean shouldTurnOffLegacyIdentityMatchingStrategy() {
    boolean isAuthNServiceEnabled = m_configuration.getProperty("features.AuthnServiceShadow",
        Boolean.class, false);
    Boolean identityMatchingStrategy = m_configuration.getProperty(
        "wgserver.authentication.legacy_identity_mode.enabled", Boolean.class, null);

    return isAuthNServiceEnabled && identityMatchingStrategy == null;
  }

  /**
   * Only merges the setting into the pending configuration; nothing here applies it.
   */
  private void turnOffLegacyIdentityMatchingStrategy() throws Exception {
    Map<String, Object> newConfig = new HashMap<>();
    newConfig.put("wgserver.authentication.legacy_identity_mode.enabled", false);
    m_configurationService.mergePendingConfiguration(
        ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
  }

  private void runInitializeElasticSearchJob(final AsyncJobType jobInfo) throws Exception {
    // parseBoolean treats a missing or non-"true" value as false, matching the false default
    // getTotalSteps uses for the same property.
    if (Boolean.parseBoolean(m_configuration.getProperty("nlpservice_enabled"))) {
      m_initializeElasticSearch.run(jobInfo, false);
    }
  }

  private void runInitializeIndexAndSearchJob(final AsyncJobType jobInfo) throws Exception {
    // Same rule as the elastic search helper: an unset flag means the sub-job is skipped and was
    // not counted.
    if (Boolean.parseBoolean(m_configuration.getProperty("features.OpenSearchEnabled"))) {
      m_initializeIndexAndSearchServerJob.run(jobInfo, false);
    }
  }

  private Map<Integer, String> fetchCurrentAssetKeys() {
    return m_assetKeysService.getAssetKeys();
  }

  /**
   * Fails the job if any core service other than tabsvc is not Running on any node.
   */
  private void checkForNonRunningServices() {
    final Map<String, String> erroredServices = new HashMap<>();
    // The filters keep every node and every status and restrict services to the core set.
    List<NodeStatusType> nodesRunningCoreServices = m_serviceStatusWatcher
        .getClusterStatus("", (p) -> true,
            ServiceConfiguration.CORE_SERVICES::contains, (p) -> true).getNodes();
    for (NodeStatusType node : nodesRunningCoreServices) {
      for (final ServiceStatusType service : node.getServices()) {
        // tabsvc is not expected to move to Running status
        final boolean isNotTheTabSvcService =
            !"tabsvc".equals(service.getServiceName());
        final boolean isRunning =
            service.getRollupStatus() == RollupStatusType.Running;

        if (isNotTheTabSvcService && !isRunning) {
          S_LOGGER.warn("{} has non-running service {} with status: {}", node.getNodeId(),
              service.getServiceName(), service.getRollupStatus());
          // The map is keyed by node id, so a second failing service on the same node overwrites
          // the first. Only the map's emptiness decides the outcome; the warnings above name every
          // failing service.
          erroredServices.put(node.getNodeId(), service.getServiceName());
        }
      }
    }

    if (!erroredServices.isEmpty()) {
      throw new IllegalStateException("Service(s) are in a non-running state.");
    }
  }

  private void checkForPendingChanges(final String configVersion) throws Exception {
    if (configVersion != null) {
      m_verifyNoPendingChanges.validateConfiguration(configVersion);
    } else {
      m_verifyNoPendingChanges.validateConfiguration();
    }
  }

  /**
   * The cluster must have exactly one node: zero nodes or two nodes both throw, with the count in
   * the message.
   */
  private NodeIdentifier getLocalNodeId() {
    final Map<String, NodeInfoType> nodeInfos = m_nodeInfoService.getAllNodeInfo();
    if (nodeInfos.keySet().size() != 1) {
      throw new IllegalStateException(
          "Initialize only supports clusters with 1 node. Found " + nodeInfos.keySet().size());
    }

    // With exactly one key, findAny returns that node's id.
    return new NodeIdentifier(nodeInfos.keySet().stream().findAny().get());
  }

  /**
   * Updates the pending topology for services that should be removed: they are kept with
   * requested deployment state NONE, or dropped entirely when completelyRemove is set.
   */
  private void removeBusinessServicesFromPendingTopology(boolean completelyRemove)
      throws Exception {
    // Each node is rebuilt with copies of its services and keeps its hostname and version number,
    // so the update carries the versions the pending topology had.
    final VersionedTopology pendingTopology = m_topologyService.getPendingTopology();
    S_LOGGER.debug("Removing services from pending topology. Before: " + pendingTopology);
    final Map<String, Versioned<ClusterNode>> updated = new HashMap<>();
    pendingTopology.getClusterNodes().forEach((nodeId, node) -> {
      final Set<ControllerRequestedService> services = new HashSet<>();

      for (final ControllerRequestedService instance : node.getObject().getServices()) {
        // Kept services are copied unchanged; removable ones are either dropped or copied with
        // requested state NONE, depending on completelyRemove.
        if (!shouldRemoveService(instance.getName())) {
          services.add(new ControllerRequestedService.Builder().copyOf(instance).build());
        } else if (!completelyRemove) {
          services.add(new ControllerRequestedService.Builder()
              .copyOf(instance)
              .withRequestedDeploymentState(
                  ControllerRequestedServiceState.NONE)
              .build());
        }
      }

      updated.put(nodeId, new Versioned<>(
          new ClusterNode.Builder().withHostName(node.getObject().getHostName())
              .withServices(services).build(), node.getVersion().getAsInt()));
    });

    final VersionedTopology updatedTopology =
        new VersionedTopology(pendingTopology.getName(), updated);
    S_LOGGER.debug("Pending topology after removing services: " + updatedTopology);
    // The filestore validation is bypassed for this update.
    m_topologyService.updatePendingTopologyBypassFilestoreValidation(updatedTopology, false);
  }

  /**
   * Exceptions from running or reporting the checks are logged and never fail the job. If
   * reporting throws after results were obtained, those results are still interpreted.
   */
  private void performPreflightChecks(final AsyncJobType jobInfo) {
    PreflightCheckRunnerResults results = null;
    try {
      results = m_preflightChecksHelper.performPreflightChecks();
      reportResultsUnsafe(results, jobInfo);
    } catch (final Exception ex) {
      S_LOGGER.warn("Preflight checks failed with exception", ex);
    }

    // results stays null only when the checks themselves threw, and interpretPfcResults then
    // returns at once.
    interpretPfcResults(results);
  }

  /**
   * Sends one usage event per check in the helper's last run parameters, each tagged with this
   * job's id and call site and reported on-premises only.
   */
  private void reportResultsUnsafe(PreflightCheckRunnerResults results, final AsyncJobType jobInfo) {
    PreflightCheckRunParameters params = m_preflightChecksHelper.getLastRunParameters();
    for (Check check : params.keySet()) {
      ProductUsageEvent checkEvent = TSMEventGenerator.generatePFCEvent(
          check,
          params.get(check),
          results,
          m_preflightChecksHelper.getErrors(),
          m_telemetryReporter.isPreRelease(),
          ProductVersion.getBuildString());
      checkEvent.setProperty("job_id", jobInfo.getId().intValue());
      checkEvent.setProperty("check_call_site", "InitializeServerJob");
      m_telemetryReporter.reportEventOnPremOnly(checkEvent);
    }
  }

  /**
   * Only logs; no outcome here, blocking failures included, stops the job.
   */
  private void interpretPfcResults(final PreflightCheckRunnerResults results) {
    if (results == null) {
      return;
    }

    if (results.getChecksFailed().size() == 0 && results.getChecksWarned().size() == 0) {
      return;
    }

    // Warned checks are those that threw while running; each is logged with the error the helper
    // recorded for it.
    if (results.getChecksWarned().size() > 0) {
      S_LOGGER.warn("Some checks threw an exception while executing: {}. Since we can't say for "
          + "sure that this is indicative of a misconfiguration, we will attempt to continue.",
          results.getChecksWarned());
      results.getChecksWarned().forEach(checkThatWarned ->
          S_LOGGER.warn("{}: {}", checkThatWarned, m_preflightChecksHelper.getErrors().get(
              Check.getCheck(checkThatWarned))));
    }

    // Failed check names are mapped back to checks, and the display names of the blocking ones are
    // kept for comparison with the failed set.
    final Set<String> blockingChecks = results.getChecksFailed().stream()
        .map(Check::getCheck)
        .filter(Check::isBlocking)
        .map(Check::getDisplayName)
        .collect(Collectors.toSet());

    // A difference between the two sets means some failures were non-blocking; those are logged
    // with their errors as warnings to continue.
    if (!blockingChecks.equals(results.getChecksFailed())) {
      results.getChecksFailed().stream()
          .map(Check::getCheck)
          .filter(check -> !check.isBlocking())
          .forEach(check -> S_LOGGER.warn("Error occurred while running check {}. This could be"
              + " indicative of a misconfiguration, but we'll continue.\nErrors: {}",
              check.getDisplayName(), m_preflightChecksHelper.getErrors().get(check)));
    }

    if (blockingChecks.size() > 0) {
      S_LOGGER.warn("Preflight Checks Failed: {}", blockingChecks);
      blockingChecks.forEach(
          (check) ->
            S_LOGGER.warn("{}: {}", check, m_preflightChecksHelper.getErrors().get(
              Check.getCheck(check)))
      );
    }
  }

  /**
   * Scans the current topology, not the pending one, so the decision reflects what is deployed
   * now.
   */
  private boolean needToRemoveServices() throws Exception {
    return m_topologyService.getCurrentTopology().values()
        .stream()
        .flatMap(clusterNode -> clusterNode.getServices().stream())
        .anyMatch(service -> shouldRemoveService(service.getName()));
  }

  /**
   * Every non-core service is removable, and so is tabsvc even though it is core. For example
   * "tabsvc" gives true, another core name gives false and any other name gives true.
   */
  private boolean shouldRemoveService(final String serviceName) {
    return !ServiceConfiguration.CORE_SERVICES.contains(serviceName)
        || serviceName.equals("tabsvc");
  }

  private void removeServices(final AsyncJobType jobInfo) throws Exception {
    // Removal takes two passes: removable instances are first kept with requested state NONE,
    // promoted and waited on, and only then dropped from the pending topology.
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.RemoveServices,
        Collections.emptyList(),
        () -> {
          removeBusinessServicesFromPendingTopology(false);
          m_topologyService.promotePendingSetRequestedAndUpdateNodes();
          // The watcher matches removable services by base name, so every instance of a removed
          // service is waited on.
          m_serviceStatusWatcher.getBuilder().withServiceFilter(
              (nodeId, service) -> shouldRemoveService(service.getBaseName())).waitForServices();
          removeBusinessServicesFromPendingTopology(true);
        });
  }

  private void finalizeTopology(final AsyncJobType jobInfo, final InitializeServerJobParam param)
      throws Exception {
    // Maintenance services are always disabled; every other service is enabled only when the job
    // starts the server. The step then waits for user services to settle.
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.FinalizeTopology,
        Collections.emptyList(),
        () -> {
          m_topologyService.setRequestedDeploymentState((node, service) -> {
            if (ServiceConfiguration.MAINTENANCE_SERVICES.contains(service.getBaseName())) {
              return ControllerRequestedServiceState.DISABLED;
            } else {
              return param.isStartServer() ? ControllerRequestedServiceState.ENABLED
                  : ControllerRequestedServiceState.DISABLED;
            }
          });
          m_serviceStatusWatcher.getBuilder().withUserServicesOnly().waitForServices();
        });
  }

  /**
   * Enables vizportal, and the NLP service when its flag allows, so the index rebuild can run
   * without starting the whole server.
   */
  private void enableServicesForReindexing(final AsyncJobType jobInfo)
      throws Exception {
    final List<String> requiredServices = new ArrayList<>(List.of(
        ServiceConfiguration.VIZPORTAL.getServiceName()));
    // Unlike the other reads of nlpservice_enabled, here an unset value defaults to "true", so NLP
    // is included unless the property is explicitly false.
    boolean nlpServiceEnabled = Boolean.parseBoolean(m_configuration.getProperty("nlpservice_enabled", String.class, "true"));
    if(nlpServiceEnabled) {
      requiredServices.add(ServiceConfiguration.NLP.getServiceName());
    }

    m_stepRunner.runStep(jobInfo, RebuildSearchIndexSteps.EnableRequiredServices,
        Collections.emptyList(), () -> {
          enableServices(requiredServices);
        });
  }

  private void enableServicesNeededForInitialization(final AsyncJobType jobInfo)
      throws Exception {
    // Core services every initialization needs, extended below by feature flags; a missing flag
    // parses as false and adds nothing.
    final List<String> neededServices = new ArrayList<>(Arrays.asList(
        ServiceConfiguration.DATABASEMAINTENANCE.getServiceName(),
        ServiceConfiguration.PGSQL.getServiceName(),
        ServiceConfiguration.CLUSTERCONTROLLER.getServiceName(),
        ServiceConfiguration.SEARCHSERVER.getServiceName(),
        ServiceConfiguration.BACKUPRESTORE.getServiceName()));

    if (Boolean.parseBoolean(m_configuration.getProperty("features.AuthnServiceShadow"))) {
      neededServices.add(ServiceConfiguration.AUTHNSERVICE.getServiceName());
    }

    if (Boolean.parseBoolean(m_configuration.getProperty("nlpservice_enabled"))) {
      neededServices.add(ServiceConfiguration.ELASTICSERVER.getServiceName());
    }

    if(Boolean.parseBoolean(m_configuration.getProperty("features.OpenSearchEnabled"))) {
      neededServices.add(ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName());
    }

    m_stepRunner.runStep(jobInfo, InitializeServerSteps.EnableNeededServices,
        Collections.emptyList(),
        () -> {
          enableServices(neededServices);
        });
  }

  private ServiceIdentity getPgsqlServiceIdentity(final NodeIdentifier nodeId) throws Exception {
    // Searches the current topology on the local node by pgsql's service name; if no instance is
    // found, the job fails with an IllegalStateException that names the node.
    return m_topologyService.getCurrentTopology().get(nodeId.getId()).getServices().stream()
        .filter(service -> service.getName().equals(ServiceConfiguration.PGSQL.getServiceName()))
        .findAny()
        .orElseThrow(() -> new IllegalStateException("No pgsql instance found on node: " + nodeId))
        .getServiceIdentity();
  }

  /**
   * Runs only for a new pgsql, before the database setup that needs this service.
   */
  private void enableDatabaseMaintenance(final AsyncJobType jobInfo)
      throws Exception {
    // Enabling all required services for database installation: tabsvc_databasemaintenance
    m_stepRunner.runStep(jobInfo, InitializeServerSteps.EnableMaintenanceApp,
        Collections.emptyList(),
        () -> enableServices(ServiceConfiguration.DATABASEMAINTENANCE.getServiceName()));
  }

  /**
   * Varargs convenience that forwards to the list form.
   */
  private void enableServices(String... serviceNames) throws Exception {
    enableServices(Arrays.asList(serviceNames));
  }

  /**
   * The same base-name filter selects which maintenance instances to enable and which services to
   * wait for, so the wait covers exactly what was enabled.
   */
  private void enableServices(List<String> serviceNames) throws Exception {
    BiPredicate<String, ServiceIdentity> filter = (node, service) ->
      serviceNames.contains(service.getBaseName());
    m_topologyService.enableMaintenanceInstances(filter);
    m_serviceStatusWatcher.getBuilder().withServiceFilter(filter).waitForServices();
  }

  /**
   * Null and empty args are rejected before Jackson is called. Checked parse errors are wrapped in
   * RuntimeException, and unchecked ones are rethrown unchanged.
   */
  public static InitializeServerJobParam deserializeInput(final ObjectMapper mapper,
                                                          final String serialized) {
    Preconditions.checkNotNull(mapper, "mapper can't be null");
    Preconditions.checkArgument(serialized != null, "Given async job args can't be null");
    Preconditions.checkArgument(!serialized.isEmpty(), "Given async job args can't be empty");
    try {
      return mapper.readValue(serialized, InitializeServerJobParam.class);
    } catch (final Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Expects exactly two args: a Boolean start flag and a configuration version. A null version is
   * allowed, while any other non-String value fails the cast with ClassCastException.
   */
  public String serializeInput(final List<Object> args) throws Exception {
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 2);
    Preconditions.checkArgument(args.get(0) instanceof Boolean);
    final boolean startServer = (Boolean) args.get(0);
    final String configurationVersion = (String) args.get(1);
    return m_objectMapper
        .writeValueAsString(new InitializeServerJobParam(startServer, configurationVersion));
  }

  /**
   * When the job also starts the server, the start job's timeout is added, so a 60-minute
   * initialization timeout plus a 30-minute start timeout gives 90 minutes.
   */
  public Duration getDefaultTimeout(final String serializedJobArgs) {
    final InitializeServerJobParam param = deserializeInput(m_objectMapper, serializedJobArgs);

    if (param.isStartServer()) {
      return m_timeoutService.getServerInitializationTimeout()
          .plus(m_startServerJob.getDefaultTimeout(serializedJobArgs));
    } else {
      return m_timeoutService.getServerInitializationTimeout();
    }
  }

  /**
   * A configuration version present in the args both triggers the UpdateConfiguration step and
   * selects the versioned pending-change check.
   */
  private boolean shouldUpdateConfiguration(final InitializeServerJobParam param) {
    return param.getConfigurationVersion() != null;
  }

  /**
   * Boolean.valueOf is case-insensitive and gives false for null, so both properties must be
   * present and read as true.
   */
  private boolean shouldReportInitialServerData() {
    return Boolean.valueOf(m_configuration.getProperty("features.TsmShareProductUsageData"))
        && Boolean.valueOf(m_configuration.getProperty("shareproductusagedata.enabled"));
  }

  /**
   * The id is always present, because run builds it with Optional.of.
   */
  private void saveAssetKeyMetaDataToPgsql(
      final AsyncJobType jobInfo, final Optional<Integer> newAssetKeyId
  ) throws Exception {
    m_assetKeyGenerator.saveAssetKeyMetaDataToPgsql(jobInfo, newAssetKeyId.get());
  }
}
