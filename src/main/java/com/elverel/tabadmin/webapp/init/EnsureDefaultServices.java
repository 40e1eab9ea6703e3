/*
 * Seeds the cluster topology with the services a node should run at initialization, then waits
 * until the cluster reflects it. Each public entry point builds a map from node identifier to
 * service name and instance count, and every one ends in ensureServices. ensureServices diffs that
 * map against the pending topology and adds only the missing services, each requested as DISABLED.
 * It then promotes the pending topology and waits on the status watcher, and finally triggers a
 * reconfigure and waits again for that configuration time. Which optional services are included is
 * decided by configuration flags read at call time.
 */
package com.elverel.tabadmin.webapp.init;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyDiffHelper;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.TopologyDefaultsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/**
 * Standard service to run on a node in the original TSM config before the addition of TSM
 * (what used to be considered the global cluster).
 */
public class EnsureDefaultServices {
  private static Logger s_logger = LoggerFactory.getLogger(EnsureDefaultServices.class);

  private final TopologyService m_topologyService;
  private final ConfigurationService m_configurationService;
  private final NodeInfoService m_nodeInfoService;
  private final ServiceStatusWatcher m_serviceStatusWatcher;
  private final IConfiguration m_configuration;
  private final ConfigurationVersionHelper m_configurationVersionHelper;
  private final TopologyDiffHelper m_topologyDiffHelper;
  /**
   * Decides whether pgsql is deployed at all: when it is enabled, the database-related defaults
   * are empty.
   */
  private final ExternalPostgresConfiguration m_externalPostgresConfiguration;

  /**
   * Read once at construction; every use as a topology key lowercases it first, so it matches the
   * keys built from the node id lists.
   */
  private final String m_localNodeId;
  /**
   * Stamped as the version of every service instance this class requests.
   */
  private final String m_serviceVersion;



  /**
   * Kept apart from the business services so pgsql can be dropped when an external database is
   * configured, and so smart defaults never change its placement.
   */
  private static final Set<String> DATABASE_RELATED_SERVICES =
    ImmutableSet.of(ServiceConfiguration.PGSQL.getServiceName());

  /**
   * Baseline services placed on the local node by initializeAllServices, one instance each, before
   * the flag-driven and smart-default additions.
   */
  private static final Set<String> BUSINESS_SERVICES = ImmutableSet.of (
    ServiceConfiguration.BACKGROUNDER.getServiceName(),
    ServiceConfiguration.CACHESERVER.getServiceName(),
    ServiceConfiguration.HYPER.getServiceName(),
    ServiceConfiguration.DATASERVER.getServiceName(),
    ServiceConfiguration.FILESTORE.getServiceName(),
    ServiceConfiguration.GATEWAY.getServiceName(),
    ServiceConfiguration.SEARCHSERVER.getServiceName(),
    ServiceConfiguration.VIZPORTAL.getServiceName(),
    ServiceConfiguration.VIZQLSERVER.getServiceName(),
    ServiceConfiguration.SAMLSERVICE.getServiceName()
    );

  public static final ImmutableSet<String> TSM_SERVICES = ImmutableSet.of (
    ServiceConfiguration.TABADMINAGENT.getServiceName(),
    ServiceConfiguration.TABADMINCONTROLLER.getServiceName(),
    "tabsvc",
    ServiceConfiguration.LICENSESERVICE.getServiceName(),
    ServiceConfiguration.CLUSTERCONTROLLER.getServiceName(),
    ServiceConfiguration.ZOOKEEPER.getServiceName()
    );

  /**
   * Only the node id and version are pulled out of the provider and environment; the other
   * collaborators are kept and used later.
   */
  @Autowired
  public EnsureDefaultServices(
    TopologyService topologyService,
    ConfigurationService configurationService,
    NodeInfoService nodeInfoService,
    NodeInfoProvider nodeInfoProvider,
    ServiceEnvironment environment,
    ServiceStatusWatcher watcher,
    IConfiguration configuration,
    ConfigurationVersionHelper configurationVersionHelper,
    TopologyDiffHelper topologyDiffHelper,
    ExternalPostgresConfiguration externalPostgresConfiguration) {
    m_topologyService = topologyService;
    m_configurationService = configurationService;
    m_nodeInfoService = nodeInfoService;
    m_localNodeId = nodeInfoProvider.getUniqueNodeIdentifier();
    m_serviceVersion = environment.getVersion();
    m_serviceStatusWatcher = watcher;
    m_configuration = configuration;
    m_configurationVersionHelper = configurationVersionHelper;
    m_topologyDiffHelper = topologyDiffHelper;
    m_externalPostgresConfiguration = externalPostgresConfiguration;
  }

  /**
   * During initialization, if the node is running a TSM agent, but TSM topology is not set,
   * this initializes the topology with TSM on all nodes.  Other services are not added to the
   * config.
   */
  public VersionedTopology initializePreTsmCluster (List<String> nodeIds) {
    // Every node gets an empty service map, so processHost adds nothing for them. Only the
    // services that addServicesRequiredOnEachNode puts on every node get added.
    s_logger.info ("Initializing minimal topology on {}", nodeIds);

    Map<NodeIdentifier, Map<String, Integer>> topology = new HashMap<> ();
    for (String nodeId : nodeIds) {
      // Example: ["NodeA", "node2"] becomes keys "nodea" and "node2", each mapped to an empty map.
      topology.put (new NodeIdentifier (nodeId.toLowerCase()), new HashMap<>());
    }

    return ensureServices (topology);
  }

  /**
   * During initialization after all Pre TSM nodes have migrated themselves to TSM, we want to
   * ensure that all the default non-TSM services are installed on some node on the cluster.
   */
  public VersionedTopology initializeAllServicesForPreTsm (
    List<NodeIdentifier> pgsqlNodeIds,
    Map<NodeIdentifier, Map<String, Integer>> preTsmTopology)
  {
    // The database step runs first because it can create entries for pgsql nodes. The second step
    // only adds to the local node's existing entry.
    addDatabaseRelatedToPreTsmTopology (pgsqlNodeIds, preTsmTopology);
    addNonDatabaseRelatedToPreTsmTopology (preTsmTopology);

    return ensureServices (preTsmTopology);
  }

  private void addDatabaseRelatedToPreTsmTopology (
    List<NodeIdentifier> pgsqlNodeIds,
    Map<NodeIdentifier, Map<String, Integer>> preTsmTopology
    )
  {
    s_logger.info ("Initializing database related services on {}", pgsqlNodeIds);

    Map<String, Integer> databaseRelatedServices = getDefaultDatabaseRelated();
    for (NodeIdentifier nodeId : pgsqlNodeIds) {
      Map<String, Integer> nodeServices = preTsmTopology.get (nodeId);
      if (nodeServices == null) {
        // Each pgsql node that had no entry gets its own copy. A later put on one of those
        // nodes, such as the local node below, does not show up on the others.
        preTsmTopology.put (nodeId, new HashMap<> (databaseRelatedServices));
      } else {
        // putAll sets the count of pgsql to 1 on a node that already listed it with another count.
        nodeServices.putAll(databaseRelatedServices);
      }
    }
  }

  private void addNonDatabaseRelatedToPreTsmTopology (
    Map<NodeIdentifier, Map<String, Integer>> preTsmTopology
    )
  {
    // The map is expected to hold the local node already, either passed in or created by the
    // database step. This method adds to that entry and never creates one.
    Map<String, Integer> localNodeServices = preTsmTopology.get (new NodeIdentifier (m_localNodeId.toLowerCase()));

    // Only a subset of the flag-driven services is added here. The business services and the other
    // flags used in getDefaultNonDatabaseRelated are not placed by this path.
    if (isElasticServerEnabled()) {
      localNodeServices.put(ServiceConfiguration.ELASTICSERVER.getServiceName(), 1);
    }
    if (isNLPEnabled()) {
      localNodeServices.put(ServiceConfiguration.NLP.getServiceName(), 1);
    }
    if (isActiveMQEnabled()) {
      localNodeServices.put(ServiceConfiguration.ACTIVEMQ.getServiceName(), 1);
    }
    if (isTDSServiceEnabled()) {
      localNodeServices.put(ServiceConfiguration.TDSSERVICE.getServiceName(), 1);
    }
    if (isTDSNativeServiceEnabled()) {
      localNodeServices.put(ServiceConfiguration.TDSNATIVESERVICE.getServiceName(), 1);
    }
    if (isMetricsEnabled()) {
      localNodeServices.put(ServiceConfiguration.METRICS.getServiceName(), 1);
    }
    if (isIndexAndSearchServerEnabled()) {
      localNodeServices.put(ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName(), 1);
    }
  }

  /**
   * During initialization, if the node is running a TSM agent, but TSM topology is not set,
   * this initializes the topology with default services that appear in the config file right
   * now.
   */
  public VersionedTopology initializeAllServices (final Set<String> externalServices) {
    s_logger.info("Initializing all services on {}.", m_localNodeId);

    // Database and non-database defaults are merged into one map because this path puts everything
    // on the single local node.
    Map<String, Integer> allServices = new HashMap<>();
    allServices.putAll(getDefaultDatabaseRelated());
    allServices.putAll(getDefaultNonDatabaseRelated());

    Map<String, Integer> externalServiceMap = Maps.newHashMap();
    // Example: externalServices {"pgsql"} removes pgsql from the local node and yields {"pgsql":
    // 1} for the external entry, so the service is placed in one spot, not both.
    externalServices.forEach(serviceName -> {
      allServices.remove(serviceName);
      externalServiceMap.put(serviceName, 1);
    });

    Map<NodeIdentifier, Map<String, Integer>> topology = new HashMap<> ();
    topology.put (new NodeIdentifier (m_localNodeId.toLowerCase()), allServices);
    // The EXTERNAL entry is only added when something is external, so no external cluster node is
    // created otherwise.
    if (!externalServices.isEmpty()) {
      topology.put (NodeIdentifier.EXTERNAL, externalServiceMap);
    }
    return ensureServices (topology);
  }

  /**
   * This returns the services deployed during initialization for database related services
   *  (i.e. pgsql)
   */
  private Map<String, Integer> getDefaultDatabaseRelated () {
    // With an external database configured this yields an empty map, so no pgsql instance is
    // requested anywhere.
    final Set<String> services =
        m_externalPostgresConfiguration.isEnabled() ? ImmutableSet.of() : DATABASE_RELATED_SERVICES;
    // Every database-related service defaults to one instance.
    return services.stream().collect (
            Collectors.toMap (s -> s, s -> 1));
  }

  private Map<String, Integer> getDefaultNonDatabaseRelated () {
    // Starts from one instance of each business service. The checks below add or overwrite
    // entries, and the last write to a name wins.
    Map<String, Integer> businessServices = BUSINESS_SERVICES.stream().collect (
      Collectors.toMap (s -> s, s -> 1));

    if (isElasticServerEnabled()) {
      businessServices.put(ServiceConfiguration.ELASTICSERVER.getServiceName(), 1);
    }
    if (isNLPEnabled()) {
      businessServices.put(ServiceConfiguration.NLP.getServiceName(), 1);
    }
    if (isActiveMQEnabled()) {
      businessServices.put(ServiceConfiguration.ACTIVEMQ.getServiceName(), 1);
    }
    if (isMaestroServerEnabled()) {
      businessServices.put(ServiceConfiguration.FLOWPROCESSOR.getServiceName(), 1);
    }
    if (isFlowEditingEnabled()) {
      businessServices.put(ServiceConfiguration.FLOWMINERVA.getServiceName(), 1);
      businessServices.put(ServiceConfiguration.FLOWEDITOR.getServiceName(), 1);
    }
    if (isTDSNativeServiceEnabled()) {
      businessServices.put(ServiceConfiguration.TDSNATIVESERVICE.getServiceName(), 1);
    }
    if (isAnalyticsExtensionsEnabled()) {
      businessServices.put(ServiceConfiguration.ANALYTICSEXTENSIONS.getServiceName(), 1);
    }
    if (isCrassServiceEnabled()) {
      businessServices.put(ServiceConfiguration.CONTENTEXPLORATION.getServiceName(), 1);
    }
    if (isMetricsEnabled()) {
      businessServices.put(ServiceConfiguration.METRICS.getServiceName(), 1);
    }
    // Smart defaults overwrite counts of services added above with the computed instance counts,
    // e.g. a computed 2 replaces the 1 set for a name above. Database-related names are filtered
    // out so pgsql placement stays controlled by getDefaultDatabaseRelated.
    if (isSmartDefaultsEnabled()) {
      s_logger.debug("Applying smart defaults on server initialization.");
      TopologyDefaultsType topologyDefaults = m_nodeInfoService.createTopologySmartDefaults(m_localNodeId);
      topologyDefaults.getServiceDefaults().stream().filter(
        s -> !DATABASE_RELATED_SERVICES.contains(s.getName())).forEach(
        s -> businessServices.put(s.getName(), s.getInstanceCount()));
    }
    // This and every check below runs after smart defaults, so an enabled flag here resets that
    // service's count to 1 even if smart defaults chose more.
    if (isTDSServiceEnabled()) {
      businessServices.put(ServiceConfiguration.TDSSERVICE.getServiceName(), 1);
    }
    if (isSchedulingEnabled()) {
      businessServices.put(ServiceConfiguration.SCHEDULING.getServiceName(), 1);
    }
    if (isCollectionsEnabled()) {
      businessServices.put(ServiceConfiguration.COLLECTIONS.getServiceName(), 1);
    }
    if (isContentMetadataServiceEnabled()) {
      businessServices.put(ServiceConfiguration.CONTENTMETADATA.getServiceName(), 1);
    }
    if (isWorkbookPersistenceServiceEnabled()) {
      businessServices.put(ServiceConfiguration.WKBKPERSISTENCE.getServiceName(), 1);
    }
    if (isRemoteAgentServerEnabled()) {
      businessServices.put(ServiceConfiguration.REMOTEAGENTSERVER.getServiceName(), 1);
    }
    if (isEdgePoolRegistryEnabled()) {
      businessServices.put(ServiceConfiguration.EDGEPOOLREGISTRY.getServiceName(), 1);
    }
    if (isAllegroServiceEnabled()) {
      businessServices.put(ServiceConfiguration.ALLEGRO.getServiceName(), 1);
    }
    if (isVizDataServiceEnabled()) {
      businessServices.put(ServiceConfiguration.VIZDATASERVICE.getServiceName(), 1);
    }
    if (isPredictiveModelingServiceEnabled()) {
      businessServices.put(ServiceConfiguration.PREDICTIVEMODELING.getServiceName(), 1);
    }
    if (isIndexAndSearchServerEnabled()) {
      businessServices.put(ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName(), 1);
    }
    if (isStatsServiceEnabled()) {
      businessServices.put(ServiceConfiguration.STATSSERVICE.getServiceName(), 1);
    }
    return businessServices;
  }

  /**
   * Defaults to true when the key is absent. It reads the configuration version on the local host
   * rather than m_configuration, and checked failures are wrapped in a RuntimeException while
   * unchecked ones are rethrown unchanged.
   */
  private boolean isSmartDefaultsEnabled () {
    try {
      return m_configurationVersionHelper.getConfigurationVersionOnLocalHost().getBoolean("tabadmincontroller.init.smart_defaults.enable", true);
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Each feature check below follows the same pattern: the property defaults to false when absent,
   * and any failure to read it is wrapped in a RuntimeException naming the flag.
   */
  private boolean isMaestroServerEnabled() {
    try {
      return m_configuration.getProperty("features.MaestroServerV1", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read Maestro Server feature flag", e);
    }
  }

  private boolean isFlowEditingEnabled() {
    try {
      return m_configuration.getProperty("features.MaestroFlowEditingServerV1", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read Maestro flow editing Server feature flag", e);
    }
  }

  private boolean isElasticServerEnabled() {
    try {
      return m_configuration.getProperty("nlpservice_enabled", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read NLP feature flag", e);
    }
  }

  private boolean isNLPEnabled() {
    try {
      return m_configuration.getProperty("nlpservice_enabled", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read NLP feature flag", e);
    }
  }

  private boolean isIndexAndSearchServerEnabled() {
    try {
      return m_configuration.getProperty("features.OpenSearchEnabled", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read OpenSearchEnabled feature flag", e);
    }
  }

  private boolean isStatsServiceEnabled() {
    try {
      return m_configuration.getProperty("features.YaxcatAsAService", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read YaxcatAsAService feature flag", e);
    }
  }

  private boolean isActiveMQEnabled() {
    try {
      return m_configuration.getProperty("features.ActiveMQ", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read ActiveMQ feature flag", e);
    }
  }

  private boolean isTDSServiceEnabled() {
    try {
      return m_configuration.getProperty("features.TDSServiceDeploy", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read TDSService feature flag", e);
    }
  }

  private boolean isTDSNativeServiceEnabled() {
    try {
      return m_configuration.getProperty("features.TDSNativeServiceDeploy", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read tds native service feature flag", e);
    }
  }

  private boolean isAnalyticsExtensionsEnabled() {
    try {
      return m_configuration.getProperty("features.ExtSvcSiteLevelSettings", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read analytics extensions service feature flag", e);
    }
  }

  private boolean isCrassServiceEnabled() {
    try {
      return m_configuration.getProperty("features.DeployCRASS", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read content exploration service deploy feature flag", e);
    }
  }

  private boolean isMetricsEnabled () {
    // Metrics runs locally only when no external metrics gateway host is configured
    String metricsGatewayHost = m_configuration.getProperty ("metricsservices.gateway.host", String.class, "");
    // Unlike the other checks this has no try/catch, so an exception from getProperty propagates
    // unwrapped.
    return metricsGatewayHost.isEmpty();
  }

  private boolean isContentMetadataServiceEnabled() {
    try {
      return m_configuration.getProperty("features.DeployContentMetadata", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read content metadata service feature flag", e);
    }
  }

  private boolean isWorkbookPersistenceServiceEnabled() {
    try {
      return m_configuration.getProperty("features.WebAuthoringAutoSaveEnabled", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read workbook persistence service feature flag", e);
    }
  }

  private boolean isRemoteAgentServerEnabled() {
    try {
      return m_configuration.getProperty("saas.bridge.enabled", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read remote agent server feature flag", e);
    }
  }

  private boolean isEdgePoolRegistryEnabled() {
    try {
      return m_configuration.getProperty("vizportal.edgepoolregistry.server.enabled", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read edge pool registry feature flag", e);
    }
  }

  private boolean isSchedulingEnabled() {
    try {
      return m_configuration.getProperty("features.DeploySchedulingServiceWithTSM", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read scheduling service feature flag ", e);
    }
  }

  private boolean isCollectionsEnabled() {
    try {
      return m_configuration.getProperty("features.DeployCollections", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read collections service feature flag ", e);
    }
  }

  private boolean isAllegroServiceEnabled() {
    try {
      return m_configuration.getProperty("features.OnPremiseGovernance", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read allegro service feature flag ", e);
    }
  }

  private boolean isVizDataServiceEnabled() {
    try {
      return m_configuration.getProperty("features.VizDataServiceDeploy", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read vizdata service feature flag ", e);
    }
  }

  private boolean isPredictiveModelingServiceEnabled() {
    try {
      return m_configuration.getProperty("features.PredictiveModeling", Boolean.class, false);
    } catch (Exception e) {
      throw new RuntimeException("Failed to read Predictive Modeling service feature flag ", e);
    }
  }

  /**
   This adds certain services required on all nodes. Example CC.
   */
  private void addServicesRequiredOnEachNode(
    VersionedTopology currentTopology,
    TopologyDeployment servicesToAdd) {

    // Cluster controller plus every maintenance service; each non-external node must run at least
    // one instance of each.
    Collection<String> servicesRequiredOnEachNode = new ImmutableSet.Builder()
      .add(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
      .addAll(ServiceConfiguration.MAINTENANCE_SERVICES).build();

    // Iterates the node map after updateTopologyAndWait has inserted placeholders, so newly added
    // nodes are covered too. External nodes are skipped because nothing runs on them locally.
    currentTopology.getClusterNodes().values().stream()
      .map(Versioned::getObject)
      .filter(clusterNode -> !clusterNode.isExternal())
      .forEach(node -> {
        for (String serviceName : servicesRequiredOnEachNode) {
          // A service counts as present if any instance of that name exists. Only a missing one
          // gets a single instance, id 0.
          if (isMissingService(node, serviceName)) {
            List<ControllerRequestedService> requestedServices = createServices(
              serviceName,
              m_serviceVersion,
              1);
            s_logger.info ("Adding service {} to node {}",
              requestedServices.get(0).getServiceIdentity(),
              node.getHostName());
            // Keyed by host name, which for placeholder nodes equals the node id used by
            // processHost.
            servicesToAdd.addServices(node.getHostName(), requestedServices);
          }
        }
      });
  }

  private void processHost (
    NodeIdentifier nodeId,
    VersionedTopology currentTopology,
    Map<String, Integer> serviceDefaults,
    TopologyDeployment servicesToAdd
    ) {
    // Never null here: updateTopologyAndWait inserts a placeholder node for every key before
    // calling this.
    ClusterNode clusterNode = currentTopology.getClusterNode (nodeId.getId());
    // Copied so removing present services does not change the caller's defaults map.
    Set<String> missingServices = new HashSet<> (serviceDefaults.keySet());
    // Matching is by name only and counts are not compared. Example: defaults {a: 1, b: 2} on a
    // node already running one instance of a leaves {b}, which gets instances 0 and 1. A node with
    // one instance of b would get nothing added for b.
    for (ControllerRequestedService service : clusterNode.getServices()) {
      missingServices.remove (service.getName());
    }

    s_logger.info ("Adding missing services {} to node {}.", missingServices, nodeId);
    for (String basename : missingServices) {
      // Non-null because missingServices holds only keys of serviceDefaults.
      int count = serviceDefaults.get (basename);
      servicesToAdd.addServices (
        nodeId.getId(),
        createServices (basename, m_serviceVersion, count));
    }
  }

  private VersionedTopology ensureServices (Map<NodeIdentifier, Map<String, Integer>> serviceDefaults) {
    // The topology must be promoted and its services seen before the reconfigure, so the
    // reconfigure covers the newly added services.
    VersionedTopology newTopology = updateTopologyAndWait (serviceDefaults);

    triggerReconfigureAndWait();

    return newTopology;
  }

  private VersionedTopology updateTopologyAndWait (Map<NodeIdentifier, Map<String, Integer>> serviceDefaults) {
    try {
      TopologyDeployment servicesToAdd = new TopologyDeployment();
      // Each key is a node to ensure exists; its value holds the wanted services and counts for
      // that node.
      Set<NodeIdentifier> nodeIdsToInit =  serviceDefaults.keySet();

      VersionedTopology currentTopology = m_topologyService.getPendingTopology();
      for (NodeIdentifier nodeId : nodeIdsToInit) {
        // Nodes not yet in the pending topology get a placeholder built from the id as host name.
        // Without it, addServicesRequiredOnEachNode would skip the node and processHost would have
        // no node to read.
        if (currentTopology.getClusterNode (nodeId.getId()) == null) {
          currentTopology.getClusterNodes().put (
            nodeId.getId(),
            new Versioned (new ClusterNode.Builder().withHostName (nodeId.getId()).build()));
        }
      }

      // Runs before the per-node defaults. Both write into the same servicesToAdd, so cluster-wide
      // required services and node defaults go out in one addPendingServices call.
      addServicesRequiredOnEachNode(currentTopology, servicesToAdd);

      for (NodeIdentifier nodeId : nodeIdsToInit) {
        processHost (
          nodeId,
          currentTopology,
          serviceDefaults.get (nodeId),
          servicesToAdd);
      }

      s_logger.info("Services to add {}", servicesToAdd);

      // The pending topology is fetched again as the baseline for the diff, which is only logged.
      VersionedTopology currentTopo = m_topologyService.getPendingTopology();
      VersionedTopology newTopo = m_topologyService.addPendingServices(servicesToAdd);
      Map<String, NodeTopologyDiff> topoDiff = m_topologyDiffHelper.getTopologyDiff(currentTopo, newTopo);
      s_logger.debug("Applied topology {}", topoDiff);

      // Promotion makes the added services requested and pushes the update to the nodes; the wait
      // below depends on that having happened.
      m_topologyService.promotePendingSetRequestedAndUpdateNodes();

      s_logger.debug("Waiting for services in DISABLED state.");
      // Blocks until the watcher reports the services, which were all requested in the DISABLED
      // state.
      m_serviceStatusWatcher.getBuilder().waitForServices();

      return newTopo;
    } catch (Exception ex) {
      Throwables.throwIfUnchecked(ex);
      // Checked exceptions are wrapped so the public entry points need no throws clause; unchecked
      // ones pass through unchanged.
      throw new RuntimeException(ex);
    }
  }

  private void triggerReconfigureAndWait() {
    try {
      // The returned modification time is passed to the watcher so the wait is tied to this
      // reconfigure's configuration.
      long configMtime = m_configurationService.triggerReconfigure();
      m_serviceStatusWatcher.getBuilder().withMTime (configMtime).waitForServices();
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private static boolean isRequestedDisabled (ControllerRequestedService crs) {
    return crs.getRequestedDeploymentState() == ControllerRequestedService.ControllerRequestedServiceState.DISABLED;
  }
  /**
   * Determine whether a service is missing from a given cluster node.
   */
  private boolean isMissingService(ClusterNode node, String serviceName) {
    // True only when no instance of any id carries this exact name; the comparison is
    // case-sensitive.
    return node.getServices().stream().noneMatch(service -> serviceName.equals(service.getName()));
  }

  private List<ControllerRequestedService> createServices(String basename, String serviceVersion, int count) {
    List<ControllerRequestedService> requestedServices = new ArrayList<>();
    // Instance ids run from 0 to count - 1, e.g. count 3 yields instances 0, 1 and 2, each
    // DISABLED at serviceVersion. A count of 0 or less yields an empty list.
    for (int instanceId = 0; instanceId < count; instanceId++) {
      requestedServices.add(new ControllerRequestedService.Builder()
        .withName(basename)
        .withInstanceId(instanceId)
        .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.DISABLED)
        .withVersion(serviceVersion)
        .build());
    }
    return requestedServices;
  }
}
