/*
 * Runs, as one async job, the move of a pre-TSM installation onto this cluster. The job reads the
 * pre-TSM properties and resolves each listed worker host to a node. It then runs its own fixed
 * steps through the step runner, interleaved with sub-jobs: credentials and asset key, cluster and
 * service setup, a Postgres-only restore from the pre-TSM backup, the repository upgrade, search
 * configuration and index rebuild, and the feature-gated servers. It finishes by marking the
 * cluster initialized and optionally starting it. getTotalSteps applies the same conditions as run
 * so the progress count fits what runs. The job arguments are JSON that serializeInput writes and
 * deserializeInput reads back.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.YmlConfigReader;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.InitializePreTsmServerSteps;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.init.EnsureDefaultServices;
import com.elverel.tabadmin.webapp.init.GenerateCredentials;
import com.elverel.tabadmin.webapp.init.PreTsmPortImport;
import com.elverel.tabadmin.webapp.init.RebuildSearchIndex;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.security.AssetKeyGenerator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Initializes the server from a pre-TSM installation: the pre-TSM topology and port overrides are
 * imported, the repository is restored from the pre-TSM backup and then upgraded.
 */
@Component
public class InitializePreTsmServerJob extends JobType {
    private static Logger s_logger = LoggerFactory.getLogger(InitializePreTsmServerJob.class);

    /**
     * Service names dropped from every worker's pre-TSM service map before that map is used as the
     * new topology.
     */
    private static final Set<String> PRETSM_SERVICES_TO_REMOVE = ImmutableSet.of("dataengine", "wgserver", "zookeeper");

    private final ServerNodeStore m_serverNodeStore;
    private final RebuildSearchIndex m_rebuildSearchIndex;
    private final ConfigureSearchServerJob m_configureSearchServerJob;
    private final GenerateCredentials m_generateCredentials;
    private final EnsureDefaultServices m_ensureDefaultServices;
    private final RestoreJob m_restoreJob;
    private final UpgradeRepositoryJob m_upgradeRepositoryJob;
    private final StartServerJob m_startServerJob;
    private final ObjectMapper m_objectMapper;
    /**
     * Sub-jobs whose variable step counts are summed in getTotalSteps; run also invokes each of
     * them directly.
     */
    private final Collection<IJobSteppable> m_subSteps;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final TimeoutService m_timeoutService;
    private final VerifyNoPendingConfigurationChanges m_verifyNoPendingChanges;
    private final AssetKeyGenerator m_assetKeyGenerator;
    private final PreTsmPortImport m_preTsmPortImport;
    private final InitializeElasticServerJob m_initializeElasticServerJob;
    private final InitializeIndexAndSearchServerJob m_initializeIndexAndSearchServerJob;
    private final IConfiguration m_configuration;

    // Don't restart the server at the end of the restore job
    private final boolean m_restartOnRestoreJob = false;

    // Don't rebuild the search index during the restore job
    private final boolean m_skipRebuildSearchIndexOnRestoreJob = true;

    @Autowired
    public InitializePreTsmServerJob(ServerNodeStore serverNodeStore,
                                     RebuildSearchIndex rebuildSearchIndex,
                                     ConfigureSearchServerJob configureSearchServerJob,
                                     RestoreJob restoreJob,
                                     UpgradeRepositoryJob upgradeRepositoryJob,
                                     GenerateCredentials generateCredentials,
                                     EnsureDefaultServices ensureDefaultServices,
                                     JobStepRunner jobStepRunner,
                                     StartServerJob startServerJob,
                                     ObjectMapper objectMapper,
                                     ClusterPropertiesService clusterPropertiesService,
                                     TimeoutService timeoutService,
                                     VerifyNoPendingConfigurationChanges verifyNoPendingChanges,
                                     AssetKeyGenerator assetKeyGenerator,
                                     PreTsmPortImport preTsmPortImport,
                                     InitializeElasticServerJob initializeElasticServerJob,
                                     InitializeIndexAndSearchServerJob initializeIndexAndSearchServerJob,
                                     IConfiguration configuration) {
        super(jobStepRunner);
        m_serverNodeStore = serverNodeStore;
        m_rebuildSearchIndex = rebuildSearchIndex;
        m_configureSearchServerJob = configureSearchServerJob;
        m_restoreJob = restoreJob;
        m_upgradeRepositoryJob = upgradeRepositoryJob;
        m_generateCredentials = generateCredentials;
        m_ensureDefaultServices = ensureDefaultServices;
        m_startServerJob = startServerJob;
        m_objectMapper = objectMapper;
        m_verifyNoPendingChanges = verifyNoPendingChanges;
        m_assetKeyGenerator = assetKeyGenerator;
        m_subSteps = ImmutableList.of(m_upgradeRepositoryJob, m_rebuildSearchIndex, m_generateCredentials);
        m_clusterPropertiesService = clusterPropertiesService;
        m_timeoutService = timeoutService;
        m_preTsmPortImport = preTsmPortImport;
        m_initializeElasticServerJob = initializeElasticServerJob;
        m_initializeIndexAndSearchServerJob = initializeIndexAndSearchServerJob;
        m_configuration = configuration;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
        // The total steps of this job is composed of all of the variable substeps, the fixed steps within this job and
        // depending on the job parameters whether some optional steps will be executed.
        int result = InitializePreTsmServerSteps.values().length;

        // All the subjobs in this job consist of variable number of steps based on the job parameters. We explicitly
        // invoke them so that the total steps is correct
        for (IJobSteppable subStep : m_subSteps) {
            result += subStep.getTotalSteps(jobInfo);
        }

        // Fails with IllegalArgumentException when the job args are null or empty, before any
        // count is returned.
        InitializePreTsmServerJobParam param = deserializeInput(m_objectMapper, jobInfo.getArgs());

        // Asset key generation steps are counted only when no pre-TSM key file exists, which is
        // the same test that run uses to decide whether to generate a key.
        if (!isPreTsmAssetKeyFilePresent(param)) {
            result += m_assetKeyGenerator.getStepCountForNewAssetKey();
        }

        // Uses the same three flags as the configureSearchServerJob.run call in run, so the
        // counted and executed steps come from the same configuration.
        result += m_configureSearchServerJob.getTotalSteps(jobInfo, true, false, false);

        // The restore step count depends on the backup file and asset key path from the params,
        // the same values passed to the restore in run.
        result += m_restoreJob.getTotalStepsForUpgrade(jobInfo, false, true,
                param.getPreTsmBackupFile(), param.getPreTsmAssetKeysPath());

        // The same feature flags as in run(), which decide whether these servers are installed.
        if (m_configuration.getProperty("nlpservice_enabled", Boolean.class, false)) {
            result += m_initializeElasticServerJob.getTotalSteps(jobInfo);
        }

        if (m_configuration.getProperty("features.OpenSearchEnabled", Boolean.class, false)) {
            result += m_initializeIndexAndSearchServerJob.getTotalSteps(jobInfo);
        }

        // Same condition as the start at the end of run().
        if (param.isStartServer()) {
            result += m_startServerJob.getTotalSteps(jobInfo);
        }

        return result;
    }

    @Override
    public String getType() {
        return JobDefinitions.InitializePreTsmServerJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // The state becomes Initialized only in the PostInitialize step near the end, so until
        // then the cluster reports PreTsmUpgrading.
        m_clusterPropertiesService.setInitializationState(InitializationStateType.PreTsmUpgrading);

        InitializePreTsmServerJobParam param = deserializeInput(m_objectMapper, jobInfo.getArgs());

        // Index i of the host-name array becomes worker i, so workerNodeMapping[i] is the node for
        // worker i. A host that cannot be resolved throws before any step runs.
        YmlConfigReader ymlConfigReader = new YmlConfigReader(param.getPreTsmProperties());
        NodeIdentifier[] workerNodeMapping = getWorkerToNodeMapping(ymlConfigReader.getHostNames());
        m_stepRunner.runStep(jobInfo, InitializePreTsmServerSteps.VerifyNoPendingChanges,
                Collections.emptyList(), (IRunnableThatThrows) () -> m_verifyNoPendingChanges.validateConfiguration());


        // When a pre-TSM key file exists, no new key is made and the restore below uses that
        // file's path instead.
        if (!isPreTsmAssetKeyFilePresent(param)) {
            m_assetKeyGenerator.generateNewAssetKey(jobInfo);
        }

        m_generateCredentials.run(jobInfo);

        // Passes the ids of all resolved worker nodes, in worker order.
        m_stepRunner.runStep(jobInfo, InitializePreTsmServerSteps.InitializePreTsmCluster,
                Collections.emptyList(), (ISupplierThatThrows) () -> m_ensureDefaultServices.initializePreTsmCluster(
                    Arrays.stream(workerNodeMapping).map(n -> n.getId()).collect(Collectors.toList())));

        // Picks the nodes whose pre-TSM service list has an entry beginning with the pgsql service
        // name; each host entry's key is turned into a worker index and then into a node. For
        // example, if only worker1's host lists a pgsql entry, the result is
        // [workerNodeMapping[1]].
        List<NodeIdentifier> pgSqlNodeIds = ymlConfigReader.getHostEntries().entrySet().stream()
                .filter(e -> e.getValue().stream().anyMatch(s -> s.startsWith(ServiceConfiguration.PGSQL.getServiceName())))
                .map(e -> workerNodeMapping[ymlConfigReader.getWorkerIndex(e.getKey())])
                .collect(Collectors.toList());

        // This check comes after credentials and cluster initialization have already run, so
        // failing here leaves those steps done.
        if (pgSqlNodeIds.isEmpty()) {
            throw new IllegalStateException("Pgsql services not found on any node in existing topology.");
        }

        // Computed once and shared by the port override step and the install step, so both see the
        // same filtered topology.
        Map<NodeIdentifier, Map<String, Integer>> preTsmTopology = mapRemainingPreTsmTopology(ymlConfigReader, workerNodeMapping);

        m_stepRunner.runStep(jobInfo, InitializePreTsmServerSteps.SetWorkerPortOverrides,
                Collections.emptyList(), (IRunnableThatThrows) () -> m_preTsmPortImport.setPortOverrides(param.getPreTsmUserConfig(), workerNodeMapping, preTsmTopology));

        m_stepRunner.runStep(jobInfo, InitializePreTsmServerSteps.InstallRemainingServices,
                Collections.emptyList(), (ISupplierThatThrows) () -> m_ensureDefaultServices.initializeAllServicesForPreTsm(pgSqlNodeIds, preTsmTopology));

        // Restores only Postgres data from the pre-TSM backup, leaving config and topology alone,
        // because the steps above already set those. The restart and the index rebuild are left to
        // the later calls in this method.
        RestoreJobParam restoreParam = new RestoreJobParam.Builder()
                .withRestart(m_restartOnRestoreJob)
                .withUploaded(false)
                .withNoConfig(true)
                .withNoTopology(true)
                .withPostgresOnly(true)
                .withSkipRebuildSearchIndex(m_skipRebuildSearchIndexOnRestoreJob)
                .withTsbakPath(param.getPreTsmBackupFile())
                .withAssetKeyPath(param.getPreTsmAssetKeysPath()).build();
        m_restoreJob.run(jobInfo, restoreParam);

        s_logger.info("Upgrading repository.");
        // Runs after the restore so the upgrade acts on the repository data taken from the backup.
        m_upgradeRepositoryJob.run(jobInfo);

        m_configureSearchServerJob.run(jobInfo, true, false, false);

        // Needed here because the restore was told to skip its own index rebuild.
        m_rebuildSearchIndex.run(jobInfo);

        // Each server is installed only when its feature flag is set, so it is initialized only
        // then.
        if (m_configuration.getProperty("nlpservice_enabled", Boolean.class, false)) {
            m_initializeElasticServerJob.run(jobInfo);
        }

        if (m_configuration.getProperty("features.OpenSearchEnabled", Boolean.class, false)) {
            m_initializeIndexAndSearchServerJob.run(jobInfo);
        }

        // Marked Initialized before the optional start, so a failure while starting the server
        // still leaves the state Initialized.
        m_stepRunner.runStep(jobInfo, InitializePreTsmServerSteps.PostInitialize,
                Collections.emptyList(), (IRunnableThatThrows) () -> m_clusterPropertiesService.setInitializationState(InitializationStateType.Initialized));

        if (param.isStartServer()) {
            m_startServerJob.run(jobInfo);
        }
    }

    /**
     * Builds the per-node service map from the pre-TSM topology entries, keyed by worker index.
     * Entries for workers beyond the resolved hosts are skipped with a warning, and the removable
     * services are deleted from each kept map. For example, with two resolved workers, entries for
     * worker0, worker1 and worker2 yield maps for the first two nodes only.
     */
    private Map<NodeIdentifier, Map<String, Integer>> mapRemainingPreTsmTopology(YmlConfigReader ymlConfigReader,
                                                                                NodeIdentifier[] workerNodeMapping) {
        s_logger.debug("Topology entries from yml config: {}", ymlConfigReader.getTopologyEntries());
        Map<NodeIdentifier, Map<String, Integer>> preTsmTopology = new HashMap<>();
        for (Map.Entry<Integer, HashMap<String, Integer>> entry : ymlConfigReader.getTopologyEntries().entrySet()) {
            int workerX = entry.getKey();
            Map<String, Integer> services = entry.getValue();

            // workerNodeMapping has one slot per host name, so any index at or above its length
            // has no node.
            if (workerX >= workerNodeMapping.length) {
                s_logger.warn("PreTsm configuration contains entries for worker{}: {}, but cluster has only {} nodes. " +
                        "These entries will be ignored.", workerX, services, workerNodeMapping.length);
                continue;
            }

            // Exclude services that are not carried over to the new topology
            for (String serviceToRemove : PRETSM_SERVICES_TO_REMOVE) {
                // Removes from the map object taken from the reader's entries rather than from a
                // new copy.
                services.remove(serviceToRemove);
            }

            preTsmTopology.put(workerNodeMapping[workerX], services);
        }
        s_logger.debug("Mapped pre TSM topology: {}", preTsmTopology);
        return preTsmTopology;
    }

    /**
     * Resolves host names to nodes in array order, so the result is index-aligned with the input.
     * The first failure stops the loop and propagates.
     */
    private NodeIdentifier[] getWorkerToNodeMapping(String[] workerHosts) {
        NodeIdentifier[] nodeIds = new NodeIdentifier[workerHosts.length];
        for (int i = 0; i < workerHosts.length; ++i) {
            try {
                nodeIds[i] = m_serverNodeStore.resolveHostByName(workerHosts[i]);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                // Wrap checked exceptions from host resolution
                throw new RuntimeException(e);
            }
        }
        return nodeIds;
    }

    /**
     * A null mapper throws NullPointerException, and null or empty text throws
     * IllegalArgumentException. Any parse error is rethrown unchecked, with checked ones wrapped
     * in RuntimeException.
     */
    public static InitializePreTsmServerJobParam deserializeInput(ObjectMapper mapper,
                                                                  String serialized) {
        Preconditions.checkNotNull(mapper, "mapper can't be null");
        Preconditions.checkArgument(serialized != null, "Given async job args can't be null");
        Preconditions.checkArgument(!serialized.isEmpty(), "Given async job args can't be empty");

        try {
            return mapper.readValue(serialized, InitializePreTsmServerJobParam.class);
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects exactly six arguments in this order: startServer, configuration version, pre-TSM
     * user config, pre-TSM properties, asset key path, backup file. Only the first is
     * type-checked; a wrong type in the others fails with ClassCastException, while nulls there
     * pass through.
     */
    public String serializeInput(List<Object> args) throws Exception {
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 6);
        Preconditions.checkArgument(args.get(0) instanceof Boolean);

        boolean startServer = (Boolean) args.get(0);

        String configurationVersion = (String) args.get(1);

        Properties preTsmUserConfig = (Properties) args.get(2);
        Properties preTsmProperties = (Properties) args.get(3);
        String preTsmAssetKeysPath = (String) args.get(4);
        String preTsmBackupFile = (String) args.get(5);

        return m_objectMapper.writeValueAsString(new InitializePreTsmServerJobParam(
                startServer, configurationVersion, preTsmUserConfig, preTsmProperties, preTsmAssetKeysPath, preTsmBackupFile));
    }

    /**
     * When the args ask to start the server, the start job's default timeout for the same args is
     * added. For example, an initialization timeout of T and a start timeout of S give T plus S;
     * otherwise the result is T alone.
     */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        InitializePreTsmServerJobParam param = deserializeInput(m_objectMapper, serializedJobArgs);
        if (param.isStartServer()) {
            return m_timeoutService.getPreTSMServerInitializationTimeout()
                    .plus(m_startServerJob.getDefaultTimeout(serializedJobArgs));
        }

        return m_timeoutService.getPreTSMServerInitializationTimeout();
    }

    private boolean shouldUpdateConfiguration(InitializePreTsmServerJobParam param) {
        return param.getConfigurationVersion() != null;
    }

    /**
     * A null path counts as absent. The file is checked on disk each time this is called, and both
     * getTotalSteps and run call it, so a file that appears or vanishes between the two calls
     * changes the outcome.
     */
    private boolean isPreTsmAssetKeyFilePresent(InitializePreTsmServerJobParam param) {
        return (param.getPreTsmAssetKeysPath() != null && Files.exists(Paths.get(param.getPreTsmAssetKeysPath())));
    }
}
