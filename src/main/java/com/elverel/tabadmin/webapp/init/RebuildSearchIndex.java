/*
 * Runs the rebuild-search-index async job. It can first enable a feature-dependent set of services
 * and wait for them. It then picks a cluster node whose topology lists vizportal, opens a retrying
 * Thrift socket to that node's maintenance port, and asks the maintenance service to rebuild the
 * index. Each stage runs through the inherited step runner as a named step, so the count from
 * getTotalSteps must match the stages that run. Services this run started are disabled in a
 * finally block unless they are to be left running, and any failure marks the job Failed and is
 * rethrown.
 */
package com.elverel.tabadmin.webapp.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.vallalor.core.config.IAppConfig;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.asyncjobs.InitializeServerJob;
import com.elverel.tabadmin.webapp.asyncjobs.InitializeServerJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.JobType;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RebuildSearchIndexSteps;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.vizportal.endpoint.VizportalMaintenanceService;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RebuildSearchIndex extends JobType
{
    /**
     * Candidate services for the job; getRequiredServices drops some of these depending on feature
     * flags, and serviceFilter also drops PGSQL when Postgres is hosted externally.
     */
    private static final Set<String> REQUIRED_SERVICES = ImmutableSet.<String>builder()
            .add("clustercontroller")
            .add(ServiceConfiguration.PGSQL.getServiceName())
            .add(ServiceConfiguration.SEARCHSERVER.getServiceName())
            .add(ServiceConfiguration.VIZPORTAL.getServiceName())
            .add(ServiceConfiguration.CONTENTEXPLORATION.getServiceName())
            .add(ServiceConfiguration.ELASTICSERVER.getServiceName())
            .add(ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName())
            .add(ServiceConfiguration.COLLECTIONS.getServiceName())
            .add(ServiceConfiguration.NLP.getServiceName())
            .build();

    private static final Logger LOGGER = LoggerFactory.getLogger(RebuildSearchIndex.class);

    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    /**
     * Turns a job record into its parameters; the autowired constructor deserializes the job's
     * args, while the other constructor accepts any mapping the caller supplies.
     */
    private final Function<AsyncJobType, InitializeServerJobParam> m_paramFactory;
    private final ServerNodeStore m_serverNodeStore;
    private final TopologyStore m_topologyStore;
    private final ObjectMapper m_objectMapper;
    private final ServicePortsHelper m_serverPortsHelper;
    private final IConfiguration m_configuration;
    private final TimeoutService m_timeoutService;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final IAppConfig m_appConfig;

    /**
     * Starts as the TimeoutService value and is replaced by the job's own timeout in run; it is
     * read only by the connection-failure log message.
     */
    private Duration m_actualTimeout;

    @Autowired
    public RebuildSearchIndex(TopologyService topologyService, ServiceStatusWatcher statusWatcher,
                              JobStepRunner jobStepRunner, ObjectMapper mapper,
                              ServerNodeStore serverNodeStore, TopologyStore topologyStore,
                              ServicePortsHelper servicePortsHelper, IConfiguration configuration,
                              TimeoutService timeoutService, ExternalPostgresConfiguration externalPostgresConfiguration,
                              IAppConfig appConfig)
    {
        // The parameter factory uses the same ObjectMapper as serializeInput, so arguments written
        // there are read back here.
        this(topologyService, statusWatcher, jobStepRunner, jobInfo -> InitializeServerJob.deserializeInput(mapper, jobInfo.getArgs()),
            serverNodeStore, topologyStore, mapper, servicePortsHelper, configuration, timeoutService,
            externalPostgresConfiguration, appConfig);
    }

    public RebuildSearchIndex(TopologyService topologyService, ServiceStatusWatcher statusWatcher,
                              JobStepRunner jobStepRunner,
                              Function<AsyncJobType, InitializeServerJobParam> paramFactory,
                              ServerNodeStore serverNodeStore, TopologyStore topologyStore,
                              ObjectMapper objectMapper, ServicePortsHelper servicePortsHelper,
                              IConfiguration configuration, TimeoutService timeoutService,
                              ExternalPostgresConfiguration externalPostgresConfiguration, IAppConfig appConfig) {
        super(jobStepRunner);
        m_topologyService = topologyService;
        m_statusWatcher = statusWatcher;
        m_paramFactory = paramFactory;
        m_serverNodeStore = serverNodeStore;
        m_topologyStore = topologyStore;
        m_objectMapper = objectMapper;
        m_serverPortsHelper = servicePortsHelper;
        m_configuration = configuration;
        m_timeoutService = timeoutService;

        m_actualTimeout = m_timeoutService.getRebuildSearchIndexTimeout();
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_appConfig = appConfig;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Parameters are deserialized again here, separately from run.
        InitializeServerJobParam param = m_paramFactory.apply(jobInfo);
        return getTotalSteps(param.isStartServer());
    }

    /**
     * Returns the number of steps that the job will execute for a given set of parameters
     * Uses startServices and leaveServicesStarted to determine whether certain steps will be executed before and after the main work
     * @param startServices the start environment needs to be configured before rebuilding
     * @param leaveServicesStarted the environment needs to be cleaned after the rebuild
     * @return number of total steps
     */
    public int getTotalSteps(boolean startServices, boolean leaveServicesStarted) {
        // Starts from every defined step and removes the optional ones: with N steps,
        // startServices=false gives N-2 (no enable, no disable), startServices=true with
        // leaveServicesStarted=true gives N-1 (no disable), and true with false gives N.
        int result = RebuildSearchIndexSteps.values().length;

        if (!startServices) {
            result--;
        }
        // Disabling counts only when services were started and are not kept, the same condition
        // run checks in its finally block.
        if (!startServices || leaveServicesStarted) {
            result--;
        }

        return result;
    }

    public int getTotalSteps(boolean leaveServicesStarted) {
        // Assumes services are started, matching run(jobInfo, leaveServicesStarted).
        return getTotalSteps(true, leaveServicesStarted);
    }

    @Override
    public void run(AsyncJobType jobInfo) {
        LOGGER.info("Running async job {}. Rebuilding search index.", jobInfo.getId());

        InitializeServerJobParam param = m_paramFactory.apply(jobInfo);
        // The parameter's start-server flag is passed on as leaveServicesStarted, and this path
        // always starts services first.
        run(jobInfo, param.isStartServer());
    }

    /**
     * Run the rebuild search index job, starting the required services first.
     * @param jobInfo the Rebuild Search Index AsyncJobType
     * @param leaveServicesStarted user option to leave the fix index services up and running after the job
     */
    public void run(AsyncJobType jobInfo, boolean leaveServicesStarted) {
        run(jobInfo, true, leaveServicesStarted);
    }

    /**
     * Runs the rebuild search index job.
     *
     * Optionally enables the required services, then connects to a vizportal maintenance
     * endpoint and requests the search index rebuild. Services started by this job are
     * disabled again afterwards unless they should be left running.
     *
     * @param jobInfo the Rebuild Search Index AsyncJobType
     * @param startServices the user option to cold start the fix index services
     * @param leaveServicesStarted the user option to clean up fix index services on cold start after job is complete
     */
    public void run(AsyncJobType jobInfo, boolean startServices, boolean leaveServicesStarted) {
        LOGGER.info("Running async job {}. Rebuilding search index: startServices={}, leaveServicesStarted={}.",
                jobInfo.getId(), startServices, leaveServicesStarted);

        // The job timeout is given in seconds and is stored on the instance, so the value remains
        // after the job ends.
        m_actualTimeout = Duration.ofSeconds(jobInfo.getJobTimeout());
        // Remembers the first failure so that a later cleanup failure does not replace it in what
        // gets reported.
        Optional<Exception> originalEx = Optional.empty();
        try {
            if (startServices) {
                m_stepRunner.runStep(jobInfo, RebuildSearchIndexSteps.EnableRequiredServices, Collections.emptyList(),
                        () -> startServices(serviceFilter()));
            }

            // Node selection is not wrapped in a step, but a failure here still reaches the catch
            // below.
            String vizPortalNodeId = getVizportalHost();

            // The socket returned by this step is handed to the indexing step, which closes it.
            TSocketWithRetry vizportalMaintenanceSocket = m_stepRunner.runStep(jobInfo,
                    RebuildSearchIndexSteps.ConnectToVizportalMaintenance, Collections.emptyList(),
                    () -> connectToVizportalMaintenance(vizPortalNodeId));

            m_stepRunner.runStep(jobInfo, RebuildSearchIndexSteps.RunIndexingOnVizportal, Collections.emptyList(),
                    () -> reindexSolr(vizportalMaintenanceSocket));
        } catch (Exception ex) {
            originalEx = Optional.of(ex);
            // handleException always throws, so the catch ends here after the job is marked
            // Failed; the finally block still runs.
            handleException(ex, jobInfo);
        } finally {
            try {
                // Cleanup only undoes services that this run enabled.
                if (startServices && !leaveServicesStarted) {
                    m_stepRunner.runStep(jobInfo, RebuildSearchIndexSteps.DisableServices, Collections.emptyList(), this::disableServices);
                }
            } catch (Exception ex) {
                // If both the rebuild and the disabling fail, the rebuild failure is the one
                // logged and rethrown.
                handleException(originalEx.orElse(ex), jobInfo);
            }
        }
    }

    /**
     * Retrieve a vizportal host to make the search index rebuild call against
     *
     * As we are only focused on making a call against one host, the order
     * in which nodes are checked is nearly irrelevant.
     *
     * If no node with the vizportal service can be found, we throw an appropriate exception.
     *
     * @return the first hostname we can find that has the vizportal service.
     * @throws Exception If no host can be found with vizportal.
     */
    @VisibleForTesting
    protected String getVizportalHost() throws Exception {
        LOGGER.info("Finding one instance of vizportal to talk to over thrift.");

        Map<String, Host> serverNodes = m_serverNodeStore.getServerNodes();

        // Map iteration order decides which node is picked when several nodes run vizportal.
        for (Map.Entry<String, Host> entry : serverNodes.entrySet()) {
            String node = entry.getKey();
            String topologyVersion = entry.getValue().getTopologyVersion();

            LOGGER.debug("Topology version is {} on node {}", topologyVersion, node);

            // Skip nodes without a topology version.
            if (topologyVersion == null) {
                continue;
            }

            // Each node is checked against the topology version it reported itself.
            VersionedTopology versionedTopology = m_topologyStore.getTopology(topologyVersion).get();
            LOGGER.debug("Versioned Topology is {}", versionedTopology);
            ClusterNode clusterNode = versionedTopology.getClusterNode(node);

            if (clusterNode == null) {
                LOGGER.warn("Versioned Topology has no entries for node {}", node);
                continue;
            }

            // Service names are compared ignoring case.
            Optional<ControllerRequestedService> vizPortalService = clusterNode.getServices().stream()
                    .filter(service -> ServiceConfiguration.VIZPORTAL.getServiceName().equalsIgnoreCase(service.getName()))
                    .findAny();

            if (vizPortalService.isPresent()) {
                LOGGER.debug("Found vizportal on node: {}", node);
                return node;
            }
        }

        String message ="Unable to find a required service for rebuilding search index: vizportal";
        LOGGER.error(message);
        throw new IllegalStateException(message);
    }

    /**
     * Enables the required services for the task and waits for them
     * according to the service status watcher.
     */
    private void startServices(BiPredicate<String,ServiceIdentity> serviceFilter) {
        LOGGER.info("Starting required services: " + getRequiredServices().toString());
        try {
            // The same filter drives both enabling and waiting, so the wait covers the same set of
            // services that was enabled.
            m_topologyService.enableServiceInstances(serviceFilter);

            m_statusWatcher.getBuilder().withServiceFilter(serviceFilter).waitForServices();
        } catch (Exception ex) {
            // Unchecked exceptions are rethrown as is; checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private void disableServices() {
        LOGGER.info("Stopping services: " + getRequiredServices().toString());
        try {
            // Each serviceFilter() call rereads the feature flags, so the disable and the wait
            // each use the flags current at that moment.
            m_topologyService.disableServiceInstances(serviceFilter());

            m_statusWatcher.getBuilder().withServiceFilter(serviceFilter()).waitForServices();

        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private BiPredicate<String, ServiceIdentity> serviceFilter()
    {
        Set<String> requiredServices = getRequiredServices();

        // The host name is not consulted; services match by base name against the set captured
        // when the filter was built.
        return (hostName, serviceIdentity) -> {

            // Do not start or stop PGSQL if using an external PG service
            if (m_externalPostgresConfiguration.isHosted() && serviceIdentity.getBaseName().equalsIgnoreCase(ServiceConfiguration.PGSQL.getServiceName())) {
                return false;
            }

            return requiredServices.contains(serviceIdentity.getBaseName());
        };
    }

    @VisibleForTesting
    public Set<String> getRequiredServices() {
        // Boolean.TRUE.equals treats an absent (null) flag as off.
        final boolean deployCrassOn = Boolean.TRUE.equals(m_appConfig.getBool("features.DeployCRASS"));
        final boolean deployCollectionsOn = Boolean.TRUE.equals(m_appConfig.getBool("features.DeployCollections"));
        final boolean deployIndexAndSearchOn = Boolean.TRUE.equals(m_appConfig.getBool("features.OpenSearchEnabled"));

        boolean nlpBlockBootOnDependencies = false;

        // An absent property leaves this false, so NLP stays required unless the property is
        // explicitly true.
        final Optional<Boolean> nullableBlockBootOnDependencies
                = m_appConfig.getProperty("nlp.nlp_block_boot_on_dependencies", Boolean.class);

        if (nullableBlockBootOnDependencies.isPresent()) {
            nlpBlockBootOnDependencies = nullableBlockBootOnDependencies.get();
        }

        // A new set is built on each call, so flag changes take effect the next time a filter is
        // built.
        Set<String> requiredServices = new HashSet<>();
        for (String service : REQUIRED_SERVICES) {
            // Example: with DeployCRASS off, CONTENTEXPLORATION, ELASTICSERVER and
            // INDEXANDSEARCHSERVER are all dropped; with DeployCRASS on but OpenSearchEnabled off,
            // INDEXANDSEARCHSERVER is still dropped by the rule further down.
            final boolean shouldSkipServiceForCrass = !deployCrassOn
                    && (ServiceConfiguration.CONTENTEXPLORATION.getServiceName().equalsIgnoreCase(service)
                    || ServiceConfiguration.ELASTICSERVER.getServiceName().equalsIgnoreCase(service)
                    || ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName().equalsIgnoreCase(service));

            final boolean shouldSkipServiceForCollections = !deployCollectionsOn
                    && ServiceConfiguration.COLLECTIONS.getServiceName().equalsIgnoreCase(service);

            final boolean shouldSkipServiceForLens = nlpBlockBootOnDependencies
                    && ServiceConfiguration.NLP.getServiceName().equalsIgnoreCase(service);

            final boolean shouldSkipServiceForIndexAndSearch = !deployIndexAndSearchOn
                    && ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName().equalsIgnoreCase(service);

            // A service is kept only if none of the four skip rules applies.
            if (!shouldSkipServiceForCrass && !shouldSkipServiceForCollections && !shouldSkipServiceForLens && !shouldSkipServiceForIndexAndSearch) {
                requiredServices.add(service);
            }
        }

        return requiredServices;
    }

    /**
     *
     * @param nodeId The nodeId to connect to.
     * @return A thrift transport that is connected to a vizportal endpoint.
     *
     * @throws Exception -- if the connection cannot be opened within the
     * configured connection time, the transport exception is rethrown
     * as a fatal error.
     */
    @VisibleForTesting
    protected TSocketWithRetry connectToVizportalMaintenance(String nodeId) throws Exception {
        // The node id is resolved to its canonical address for the socket, and the port is the
        // node's vizportal maintenance port.
        String hostname = m_serverNodeStore.getCanonicalAddressForNodeId(nodeId).get();
        int vizportalMaintenancePort;
        try {
            vizportalMaintenancePort = getVizportalMaintenancePort(nodeId);
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }

        LOGGER.info("Connecting to vizportal to reindex SOLR at host: {}, port: {}", hostname, vizportalMaintenancePort);

        // Both settings are in seconds and converted to milliseconds. Example: a 120 s total with
        // a 10 s delay gives 12 retries; a 5 s total with a 10 s delay gives 0, which Math.max
        // raises to 1.
        int totalConnectionInMs = m_appConfig.getInt("vizportal.maintenance_connection.timeout.seconds") * 1000;
        int socketRetryDelayMs = m_appConfig.getInt("vizportal.socket_connection.retry_delay.seconds") * 1000;
        int maxRetries = Math.max(1, totalConnectionInMs / socketRetryDelayMs);

        TSocketWithRetry transport = new TSocketWithRetry(hostname, vizportalMaintenancePort, totalConnectionInMs, maxRetries, Duration.ofMillis(socketRetryDelayMs));

        try {
            LOGGER.info("Opening connection to vizportal. max retries: {} with {} ms delay. maximum connection time: {} ms", maxRetries, socketRetryDelayMs, totalConnectionInMs);
            // On success the open transport goes to the caller, and reindexSolr closes it later.
            transport.open();
            return transport;
        } catch (TTransportException e) {
            LOGGER.error("Unable to connect to vizportal after {} min", m_actualTimeout.toMinutes());
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Requests a rebuild of the search index
     * @throws Exception
     */
    @VisibleForTesting
    protected void reindexSolr(TSocketWithRetry vizportalMaintenanceSocket) throws Exception {
        try {
            LOGGER.debug("Creating vizportal maintenance inter-process client.");
            // The binary protocol is layered directly on the already open socket.
            VizportalMaintenanceService.Client client = new VizportalMaintenanceService.Client(new TBinaryProtocol(vizportalMaintenanceSocket));
            LOGGER.debug("Requesting search index rebuild.");
            client.rebuildSearchIndex();
        } catch (TException e) {
            LOGGER.error("Failed to rebuild search index. Please check whether a valid Tableau Server license is present " +
                    "and check the vizportal logs.", e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally
        {
            LOGGER.info("Closing connection to the vizportal maintenance service.");
            // Closing in finally releases the socket whether or not the rebuild call succeeds.
            vizportalMaintenanceSocket.close();
        }
    }

    private void handleException(Throwable ex, AsyncJobType jobInfo) {
        // Logs the root cause and marks the job Failed before rethrowing; unchecked exceptions
        // keep their type and checked ones are wrapped.
        LOGGER.error("Error while rebuilding search index", Throwables.getRootCause(ex));
        jobInfo.setStatus(JobStatusType.Failed);
        Throwables.throwIfUnchecked(ex);
        throw new RuntimeException(ex);
    }

    private int getVizportalMaintenancePort(String hostName) throws Exception {
        // Looks up the port registered under the "maintenance" name for vizportal on that node.
        return m_serverPortsHelper.getPort(hostName, ServiceConfiguration.VIZPORTAL.getServiceName(), "maintenance");
    }

    @Override
    public String getType() {
        return JobDefinitions.RebuildSearchIndex.toString();
    }

    public String serializeInput(List<Object> args) throws Exception {
        // Requires exactly one argument of type InitializeServerJobParam; anything else throws
        // IllegalArgumentException.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof InitializeServerJobParam);

        InitializeServerJobParam param = (InitializeServerJobParam) args.get(0);

        return m_objectMapper.writeValueAsString(param);
    }

    public Duration getDefaultTimeout(String serializedJobArgs)
    {
        // The serialized arguments are not used; the timeout comes only from TimeoutService.
        return m_timeoutService.getRebuildSearchIndexTimeout();
    }

}
