/*
 * Prepares the search server across the cluster as an asynchronous job, with each phase run as a
 * numbered step through the inherited step runner. When resetting, it first runs the stop-server
 * job, enables the backup/restore services on search-server nodes, resets each search server over
 * Thrift and clears collection data from ZooKeeper. It then optionally starts the search server
 * instances and configures them, either by orchestrating SolrCloud collections or by creating
 * standalone cores. The timeout and credentials are read from configuration into instance fields
 * at the start of each run, and the client-building helpers read those fields, so they depend on
 * run having set them first. The backup/restore filter is widened during the reset and reused in
 * the finally block to stop what it started.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.elverel.service.ServiceConfiguration.BACKUPRESTORE;
import static com.elverel.service.ServiceConfiguration.SEARCHSERVER;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.solr.clientauth.SecureHttpSolrClient;
import com.elverel.solr.clientauth.SolrClientSslUtil;
import com.elverel.solr.zookeeperauth.SecureSolrZkClient;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.certmanager.ZooKeeperSecurityService;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ConfigureSearchServerSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.searchserver.SolrOrchestrator;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.BiPredicate;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.params.CoreAdminParams;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class ConfigureSearchServerJob extends JobType {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigureSearchServerJob.class);
  /**
   * Matches service instances whose base name is the search server service name; the host name
   * argument is ignored.
   */
  private final static BiPredicate<String, ServiceIdentity> SEARCHSERVER_SERVICE_FILTER =
      (hostName, serviceIdentity) -> serviceIdentity.getBaseName().equals(SEARCHSERVER.getServiceName());

  private final StopServerJob m_stopJob;
  private final TopologyService m_topologyService;
  private final IConfiguration m_configuration;
  private final ServiceStatusWatcher m_serviceStatusWatcher;
  private final TimeoutService m_timeoutService;
  private final ServerNodeStore m_serverNodeStore;
  private final NodeInfoService m_nodeInfoService;
  private final TopologyStore m_topologyStore;
  private final ServicePortsService m_servicePortsService;
  private final ObjectMapper m_objectMapper;

  /**
   * Reset to an always-false filter at the start of each run, then OR-ed with one identity match
   * per backup/restore service found during reset. If no reset happens, it matches nothing.
   */
  private BiPredicate<String, ServiceIdentity> m_backupRestoreFilter;

  // Timeout in milliseconds.
  private int m_actualTimeout;

  /**
   * Set only when features.SolrSSL is true; otherwise these keep what an earlier run left, null at
   * first.
   */
  private String m_solrUsername;
  private String m_solrPassword;
  /**
   * Assigned on every run. The ACL username and the previous, current and pending passwords below
   * are read only when this flag is true, and are then passed together as digest credentials.
   */
  private boolean m_useSolrZkACLs;
  private String m_solrZkACLUsername;
  private String m_previousSolrZkACLPassword;
  private String m_currentSolrZkACLPassword;
  private String m_pendingSolrZkACLPassword;

  @Autowired
  public ConfigureSearchServerJob(
      JobStepRunner jobStepRunner,
      IConfiguration configuration,
      TopologyService topologyService,
      ServiceStatusWatcher serviceStatusWatcher,
      StopServerJob stopJob,
      TimeoutService timeoutService,
      ServerNodeStore serverNodeStore,
      NodeInfoService nodeInfoService,
      TopologyStore topologyStore,
      ServicePortsService servicePortsService,
      ObjectMapper objectMapper) {
    super(jobStepRunner);
    m_topologyService = checkNotNull(topologyService);
    m_configuration = checkNotNull(configuration);
    m_serviceStatusWatcher = checkNotNull(serviceStatusWatcher);
    m_stopJob = checkNotNull(stopJob);
    m_timeoutService = checkNotNull(timeoutService);
    m_serverNodeStore = checkNotNull(serverNodeStore);
    m_nodeInfoService = checkNotNull(nodeInfoService);
    m_topologyStore = checkNotNull(topologyStore);
    m_servicePortsService = checkNotNull(servicePortsService);
    m_objectMapper = checkNotNull(objectMapper);

    // Default timeout converted to milliseconds and narrowed to int; run recomputes it each time.
    m_actualTimeout = (int) m_timeoutService.getConfigureSearchServerJobTimeout().toMillis();
  }

  @Override
  public String getType() {
    return JobDefinitions.ConfigureSearchServerJob.toString();
  }

  public String serializeInput(List<Object> args) {
    return null;
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Default flags: start the search server, do not stop it afterwards, and reset first; these
    // are the same flags used by run(jobInfo).
    return getTotalSteps(jobInfo, true, false, true);
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getConfigureSearchServerJobTimeout();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    run(jobInfo, true, false, true);
  }

  /**
   * Worked case for the default flags: with N enum steps and S steps in the stop job, reset gives
   * N + S, and not stopping when done subtracts one, giving N + S - 1. Without reset the count
   * starts at N - 3, leaving out the two reset steps and the backup/restore stop step. Not
   * starting subtracts one more for the start step as well as the one for the stop step.
   */
  public int getTotalSteps(AsyncJobType jobInfo, boolean startSearchServer, boolean stopServicesWhenDone, boolean reset) {
    final int steps = ConfigureSearchServerSteps.values().length;
    int totalSteps;
    if (reset) {
      totalSteps = steps + m_stopJob.getTotalSteps(jobInfo);
    } else {
      totalSteps = steps - 3;
    }

    if (!startSearchServer) {
      totalSteps--;
    }
    if (!startSearchServer || !stopServicesWhenDone) {
      totalSteps--;
    }
    return totalSteps;
  }

  /**
   * Configures the search server, optionally resetting it first and starting and stopping it around the job.
   *
   * @param jobInfo - Job information that will be used to record progress of the job.
   * @param startSearchServer - Whether or not to start up the search server service.
   * @param stopServicesWhenDone - Whether or not to stop the started search server when done (ignored when resetting).
   * @param reset - Whether or not to stop the server and reset the search server before configuring it.
   * @throws Exception
   */
  public void run(AsyncJobType jobInfo, boolean startSearchServer, boolean stopServicesWhenDone, boolean reset) throws Exception {
    Integer customTimeout = jobInfo.getJobTimeout();
    if (customTimeout != null) {
      // A per-job timeout is given in seconds and replaces the configured default for this run,
      // e.g. 300 becomes 300000 ms.
      m_actualTimeout = customTimeout * 1000;
    } else {
      // Restoring the default here is needed because the field outlives a run, so an earlier
      // custom timeout would otherwise carry over.
      m_actualTimeout = (int) m_timeoutService.getConfigureSearchServerJobTimeout().toMillis();
    }

    // Boolean.parseBoolean gives false for null or any text other than "true" (case ignored), so a
    // missing property leaves SSL off.
    if (Boolean.parseBoolean(m_configuration.getProperty("features.SolrSSL"))) {
      m_solrUsername = m_configuration.getProperty("searchserver.client.username");
      m_solrPassword = m_configuration.getProperty("searchserver.client.password");
    }

    // The flag is stored as well as tested because buildSolrZkClient reads it later to decide on
    // digest credentials.
    if ((m_useSolrZkACLs = Boolean.parseBoolean(
          m_configuration.getProperty("features.SolrZkACL")))) {
      m_solrZkACLUsername = m_configuration.getProperty("searchserver.zookeeper.username");
      m_previousSolrZkACLPassword = m_configuration.getProperty(
          "previous.searchserver.zookeeper.password");
      m_currentSolrZkACLPassword = m_configuration.getProperty("searchserver.zookeeper.password");
      m_pendingSolrZkACLPassword = m_configuration.getProperty(
          "pending.searchserver.zookeeper.password");
    }

    // Enumerate all services on all nodes, and select the search server ones.
    final TopologyDeployment currentTopology = TopologyDeployment.enumerateServicesOnNodes(m_topologyService);
    // Keeps only the nodes that run a search server; the full topology is kept separately to find
    // the backup/restore services on those nodes.
    final TopologyDeployment searchServerTopology = currentTopology.filterByServiceName(
        ServiceConfiguration.SEARCHSERVER.getServiceName());

    // Cleared per run so identities collected by a previous run do not leak into this one's stop
    // step.
    m_backupRestoreFilter = (s, si) -> false;
    // The stop steps in finally run whether or not an earlier step throws, so services started
    // here are disabled again on failure.
    try {
      if (reset) {
        // Stop the server and get steps from that job.
        m_stopJob.run(jobInfo);

        // The backup/restore services must be running before the reset step, because
        // resetSearchServer reaches each node through them over Thrift.
        m_stepRunner.runStep(
            jobInfo,
            ConfigureSearchServerSteps.StartBackupRestoreServices,
            ImmutableList.of(),
            () -> startBackupRestoreServices(currentTopology, searchServerTopology));

        // The reset uses only search-server nodes; the filter built in the previous step is what
        // later stops the backup/restore services.
        m_stepRunner.runStep(
            jobInfo,
            ConfigureSearchServerSteps.ResetSearchServer,
            ImmutableList.of(),
            () -> resetSearchServer(searchServerTopology));
      }

      if (startSearchServer) {
        m_stepRunner.runStep(
            jobInfo,
            ConfigureSearchServerSteps.StartSearchServer,
            ImmutableList.of(),
            () -> {
              LOGGER.info("starting search server");
              try {
                // Enables the matching instances and then waits, through the status watcher, on
                // the same filter. Checked exceptions are rethrown wrapped in RuntimeException,
                // and unchecked ones are rethrown as they are.
                m_topologyService.enableServiceInstances(SEARCHSERVER_SERVICE_FILTER);
                m_serviceStatusWatcher
                    .getBuilder()
                    .withServiceFilter(SEARCHSERVER_SERVICE_FILTER)
                    .waitForServices();
              } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
              }
            });
      }
      // Runs for every combination of flags; configureSearchServer wraps checked exceptions in the
      // same way.
      m_stepRunner.runStep(
          jobInfo,
          ConfigureSearchServerSteps.ConfigureSearchServer,
          ImmutableList.of(),
          this::configureSearchServer);

    } finally {
      // Stop services that are started at the beginning of the job (can be disabled by the boolean parameters).
      if (startSearchServer && stopServicesWhenDone && !reset) {
        m_stepRunner.runStep(
            jobInfo,
            ConfigureSearchServerSteps.StopSearchServer,
            ImmutableList.of(),
            () -> stopServices(SEARCHSERVER_SERVICE_FILTER));
      }

      if (reset) {
        // Uses whatever the filter holds by now. If the start step failed before adding any
        // identity, the filter matches nothing.
        m_stepRunner.runStep(
            jobInfo,
            ConfigureSearchServerSteps.StopBackupRestoreServices,
            ImmutableList.of(),
            () -> stopServices(m_backupRestoreFilter));
      }
    }
  }

  private void stopServices(BiPredicate<String, ServiceIdentity> servicesToStopFilter) throws Exception {
    // Disables first, then waits on the status watcher with the same filter, so the step returns
    // only after the watcher has seen those services.
    m_topologyService.disableServiceInstances(servicesToStopFilter);
    m_serviceStatusWatcher
        .getBuilder()
        .withServiceFilter(servicesToStopFilter)
        .waitForServices();
  }

  private void startBackupRestoreServices(TopologyDeployment currentTopology, TopologyDeployment searchServerTopology) throws Exception {
    // Enable strictly the backup/restore utilities running on every node that will run a search server so we can reset it.
    for (NodeIdentifier nodeId : searchServerTopology.getNodeIdentifiers()) {
      // Scans every service on each search-server node in the full topology, because the filtered
      // topology holds only the search server services.
      for (ControllerRequestedService service : currentTopology.getServicesOnNode(nodeId.getId())) {
        if (service.getServiceIdentity().getBaseName().equals(BACKUPRESTORE.getServiceName())) {
          // Each lambda captures one service's identity, so the combined filter matches exactly
          // the backup/restore instances found on these nodes.
          m_backupRestoreFilter = m_backupRestoreFilter.or(
              (s, si) -> service.getServiceIdentity().equals(si));
        }
      }
    }
    // Started as maintenance instances through a separate call from the one that enables the
    // search server.
    m_topologyService.enableMaintenanceInstances(m_backupRestoreFilter);
    m_serviceStatusWatcher
        .getBuilder()
        .withServiceFilter(m_backupRestoreFilter)
        .waitForServices();
  }

  private void resetSearchServer(TopologyDeployment searchServerTopology) throws Exception {
    ImmutableMultimap<String, ServiceIdentity> serviceIds = searchServerTopology.getServiceIdentities();

    for (NodeIdentifier nodeId : searchServerTopology.getNodeIdentifiers()) {
      LOGGER.info("resetting searchserver on {}", nodeId);
      // One transport per node, closed by try-with-resources before the next node is reset.
      try (TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(m_servicePortsService, m_nodeInfoService, nodeId, m_configuration)) {
        // Resets the first search server identity registered for this node; any further identities
        // on the same node are not passed.
        String serviceId = serviceIds.get(nodeId.getId()).asList().get(0).toString();
        BackupRestore.Client backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(transport));
        backupRestoreClient.resetSearchServer(serviceId);
      }
    }

    LOGGER.info("deleting collections data from zookeeper");
    // Runs only after every node has been reset. The ZooKeeper client is closed when the cleanup
    // finishes.
    try (SolrZkClient solrZkClient = buildSolrZkClient()) {
      // Only the collections data under the chroot is removed.
      solrZkClient.clean(m_configuration.getProperty("searchserver.zookeeper.chroot") + "/collections");
    }
  }

  /**
   * Builds a new client on each call, used by both resetSearchServer and isSolrCloud. Its client
   * timeout is m_actualTimeout in milliseconds, so run must have set that and the ACL fields
   * first.
   */
  SecureSolrZkClient buildSolrZkClient() {
    // Set the ZooKeeper TLS system properties before creating the client.
    ZooKeeperSecurityService.setZooKeeperTLSSystemProperties(m_configuration);
    String zkServerAddress = getZkServerAddress();
    final SecureSolrZkClient.Builder builder = new SecureSolrZkClient.Builder()
        .withZkServerAddress(zkServerAddress)
        .withClientTimeout(m_actualTimeout);

    if (m_useSolrZkACLs) {
      builder.withDigestCredentials(m_solrZkACLUsername, m_previousSolrZkACLPassword,
          m_currentSolrZkACLPassword, m_pendingSolrZkACLPassword);
    }
    return builder.build();
  }

  // Orchestrates the collections when running SolrCloud, otherwise creates the
  // cores on the standalone search server if none exist yet.
  @VisibleForTesting
  void configureSearchServer() {
    try {
      // Maps node id to canonical address; an empty map makes the standalone path throw "no search
      // servers found".
      Map<String, String> searchServers = getSearchServerHosts();
      // The truststore is set up before any Solr client is created on either path.
      if (isHttps()) {
        SolrClientSslUtil.setupClientForSSL(m_configuration.getProperty("searchserver.ssl.truststore"),
            m_configuration.getProperty("searchserver.truststore.password"));
      }
      if (isSolrCloud()) {
        // The chroot is appended directly to the host list, so hosts "zk1:2181,zk2:2181" with
        // chroot "/solr" become "zk1:2181,zk2:2181/solr".
        String solrZk = getZkServerAddress() + m_configuration.getProperty("searchserver.zookeeper.chroot");
        try (SolrOrchestrator orchestrator = new SolrOrchestrator(
               solrZk, m_solrUsername, m_solrPassword, m_solrZkACLUsername, m_previousSolrZkACLPassword,
               m_currentSolrZkACLPassword, m_pendingSolrZkACLPassword, m_actualTimeout, m_objectMapper,
               ImmutableSet.copyOf(searchServers.values()), ImmutableSet.of(),
               Boolean.parseBoolean(m_configuration.getProperty("searchserver.orchestrator.rebalanceleaders")))) {
          // The orchestrator receives the distinct host addresses as one set and an empty set as
          // the next argument; it is closed by try-with-resources.
          orchestrator.orchestrate();
        }
      } else {
        // Talks to a single standalone server, and the client is closed once the cores are
        // handled.
        try (SolrClient client = getStandaloneClient(searchServers)) {
          createStandaloneCores(client);
        }
      }
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private String getZkServerAddress() {
    return m_configuration.getProperty("coordinationservice.hosts");
  }

  private void createStandaloneCores(SolrClient client) throws Exception {
    CoreAdminRequest request = new CoreAdminRequest();
    request.setAction(CoreAdminParams.CoreAdminAction.STATUS);
    CoreAdminResponse response = request.process(client);
    // Cores are created only when STATUS reports none; if at least one core exists, none are
    // created.
    if (response.getCoreStatus().size() == 0) {
      // create a core for each of the configured core names
      LOGGER.info("creating standalone cores: {}", ConfigConstants.SOLR_CORES);
      for (String core : ConfigConstants.SOLR_CORES) {
        // A non-zero status from core creation is only logged, so the loop goes on to the
        // remaining cores and the job does not fail.
        logOnFailure(CoreAdminRequest.createCore(core, core, client));
      }
    } else {
      LOGGER.info("cores already exist");
    }
  }

  private SolrClient getStandaloneClient(Map<String, String> searchServers) {
    // findAny over a HashMap picks one node with no defined order when several are present.
    Optional<Entry<String, String>> searchServerNode = searchServers
        .entrySet()
        .stream()
        .findAny();
    
    if (searchServerNode.isPresent()) {
      // Looks up the "primary" port of search server instance 0 on the chosen node.
      Optional<PortType> port = m_servicePortsService.getPortType(
          searchServerNode.get().getKey(),
          SEARCHSERVER.getServiceName(),
          0,
          "primary");
      
      if (port.isPresent()) {
        SecureHttpSolrClient.Builder builder = new SecureHttpSolrClient.Builder();
        builder.withHost(searchServerNode.get().getValue());
        builder.withPort(port.get().getPort());

        // The username, password and SSL are applied only when isHttps is true; otherwise the
        // client is built with host and port alone.
        if (isHttps()) {
          builder.withUsername(m_solrUsername)
                 .withPassword(m_solrPassword)
                 .withSSL(true);
        }
        return builder.build();
      } else {
        throw new IllegalStateException("no port found for search server on " + searchServerNode.get());
      }
    } else {
      throw new IllegalStateException("no search servers found");
    }
  }

  @VisibleForTesting
  Map<String, String> getSearchServerHosts() throws Exception {
    Map<String, String> result = new HashMap<>();
    Map<String, Host> serverNodes = m_serverNodeStore.getServerNodes();
    for (Entry<String, Host> entry : serverNodes.entrySet()) {
      String node = entry.getKey();
      String topologyVersion = entry.getValue().getTopologyVersion();
      Optional<VersionedTopology> versionedTopology = m_topologyStore.getTopology(topologyVersion);
      if (versionedTopology.isPresent()) {    
        ClusterNode clusterNode = versionedTopology.get().getClusterNode(node);
        if (clusterNode != null) {
          Optional<ControllerRequestedService> searchServerInstance = clusterNode
              .getServices()
              .stream()
              .filter(service -> SEARCHSERVER.getServiceName().equalsIgnoreCase(service.getName()))
              .findAny();
          if (searchServerInstance.isPresent()) {
            // The value stored is the node's canonical address, which the standalone client uses
            // as its host.
            result.put(node, entry.getValue().getCanonicalAddress());
          }
        }
      }
    }
    LOGGER.info("search server hosts: {}", result);
    return result;
  }

  private boolean isHttps() {
    // The SSL feature flag is parsed again from configuration on every call rather than taken from
    // a field.
    return SolrClientSslUtil.isHttps(true, Boolean.parseBoolean(m_configuration.getProperty("features.SolrSSL")));
  }

  @VisibleForTesting
  boolean isSolrCloud() throws Exception {
    try (SolrZkClient solrZkClient = buildSolrZkClient()) {
      return solrZkClient.exists(m_configuration.getProperty("searchserver.zookeeper.chroot"), true);
    }
  }

  private void logOnFailure(SolrResponseBase response) {
    // Any status other than 0 is treated as a failure and logged together with the full response.
    if (response.getStatus() != 0) {
      LOGGER.warn("solr operation failed: {}", response);
    }
  }
}
