/*
 * Base class for the metadata-service jobs. It holds the injected services and provides the shared
 * step bodies that subclasses pass to the step runner. These bodies check that services are
 * running, disable and enable a fixed set of service containers, and recreate the relationship
 * database. Enabling and disabling both change the topology first, then block on the status
 * watcher for the same filtered services. Every job in this family gets a ten-minute default
 * timeout, whatever its arguments.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.DatabaseMaintenanceClientProxy;
import com.elverel.tabadmin.webapp.repository.DbMaintenanceConnectionInfo;
import com.elverel.tabadmin.webapp.repository.PgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class MetadataServicesJob extends JobType {
  /**
   * These are service base names. They are matched against ServiceIdentity.getBaseName on any host
   * when checking whether a service is running.
   */
  static final Set<String>  REQUIRED_SERVICES =
    ImmutableSet.of(ServiceConfiguration.PGSQL.getServiceName(),
      ServiceConfiguration.VIZPORTAL.getServiceName());

  /**
   * The containers stopped before the metadata database is recreated and started again afterwards.
   * Instances are matched by base name on every host.
   */
  static final Set<String>  METADATA_SERVICES_CONTAINERS =
    ImmutableSet.of(ServiceConfiguration.NONINTERACTIVE.getServiceName(),
      ServiceConfiguration.CONTENTPROVIDER.getServiceName(), ServiceConfiguration.EXTCONTENTPROVIDER.getServiceName(),
      ServiceConfiguration.FLOWPROVIDER.getServiceName(), ServiceConfiguration.LENSPROVIDER.getServiceName(),
      ServiceConfiguration.INTERACTIVE.getServiceName(), ServiceConfiguration.RELATIONSHIPINGESTOR.getServiceName(),
      ServiceConfiguration.RELATIONSHIPSERVICE.getServiceName());

  /**
   * Returned by getDefaultTimeout for every job of this family.
   */
  private static final Duration             DEFAULT_TIMEOUT     =
    Duration.ofMinutes(10);

  private static final Logger               LOGGER              =
    LoggerFactory.getLogger(MetadataServicesJob.class);

  protected final NodeInfoService           m_nodeInfoService;

  protected final ObjectMapper              m_objectMapper;

  protected final PostgresTopologyHelper    m_postgresTopologyHelper;

  protected final ServerNodeStore           m_serverNodeStore;

  protected final ServicePortsService       m_servicePortsService;

  protected final ServiceStatusWatcher      m_statusWatcher;

  protected final TimeoutService            m_timeoutService;

  protected final TopologyService           m_topologyService;

  protected final TopologyStore             m_topologyStore;

  /**
   * Package-private, so subclasses in this package can build gRPC proxy clients for the global
   * settings service.
   */
  final MetadataServiceGrpcClientFactory m_grpcClientFactory;

  /**
   * Ctor
   *
   * @param jobStepRunner {@link JobStepRunner} to run steps of the job
   */
  @Autowired
  public MetadataServicesJob(JobStepRunner jobStepRunner, NodeInfoService nodeInfoService, ObjectMapper objectMapper,
    PostgresTopologyHelper postgresTopologyHelper, @Qualifier("MetadataServiceGrpcClientFactory")
      MetadataServiceGrpcClientFactory grpcClientFactory, ServerNodeStore serverNodeStore,
    ServicePortsService servicePortsService, ServiceStatusWatcher statusWatcher, TimeoutService timeoutService,
    TopologyService topologyService, TopologyStore topologyStore) {
    super(jobStepRunner);

    m_nodeInfoService = nodeInfoService;
    m_objectMapper = objectMapper;
    m_postgresTopologyHelper = postgresTopologyHelper;
    m_serverNodeStore = serverNodeStore;
    m_servicePortsService = servicePortsService;
    m_statusWatcher = statusWatcher;
    m_timeoutService = timeoutService;
    m_topologyService = topologyService;
    m_topologyStore = topologyStore;

    m_grpcClientFactory = grpcClientFactory;
  }

  /**
   * The serialized arguments are not looked at; every job of this family gets the same ten
   * minutes.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
    return DEFAULT_TIMEOUT;
  }

  Set<String> getRunningServices(Set<String> servicesToFind) {
    // The result is always a subset of the input, and an empty input gives an empty set.
    return servicesToFind.stream().filter(this::isServiceRunning).collect(Collectors.toSet());
  }

  private boolean isServiceRunning(String serviceName) {
    // A null name counts as not running. The watcher returns lists of matching instances, which
    // are summed across hosts. So one running instance on any node is enough, for example 0 on one
    // host and 1 on another gives 1 > 0.
    return serviceName != null && m_statusWatcher.getServicesRunning((host, serviceIdentity) -> {
      return serviceName.equals(serviceIdentity.getBaseName());
    }).values().stream().mapToLong(List::size).sum() > 0;
  }

  Set<String> getMissingRequiredServices(Set<String> requiredServices) {
    Set<String> runningServices = getRunningServices(requiredServices);
    // Sets.difference gives a live view of required names that are not running. For example,
    // required {pgsql, vizportal} with only pgsql running yields {vizportal}.
    return Sets.difference(requiredServices, runningServices);
  }

  void ensureRequiredServicesAreRunning() {
    LOGGER.info("Ensure following services are running: {}", REQUIRED_SERVICES);
    Set<String> missingServices = getMissingRequiredServices(REQUIRED_SERVICES);
    // Any missing required service stops the job before any service is disabled or the database is
    // touched. The missing names are joined with ", " in the message.
    if (!missingServices.isEmpty()) {
      throw new IllegalStateException(
        String.format("Required services {%s} not found running. "
          + "Ensure server has started successfully before running this job.", String.join(", ", missingServices)));
    }
  }

  void disableMetadataRelatedServiceContainers() throws Exception {
    LOGGER.info("Disabling following metadata store api related services: {}", METADATA_SERVICES_CONTAINERS);
    disableServices(METADATA_SERVICES_CONTAINERS);
  }

  /**
   * Disable services that only have containers. Since we validated that the required services are already running,
   * no host argument is necessary.
   *
   * @param servicesToDisable
   * @throws Exception
   */
  void disableServices(Set<String> servicesToDisable) throws Exception {
    // An empty set returns at once, without changing the topology or waiting on the watcher.
    if (servicesToDisable.isEmpty()) {
      LOGGER.info("Call to disable services with no services to disable.");
      return;
    }

    LOGGER.info("Stopping services: {}", servicesToDisable);
    // The host argument is ignored, so every instance with a matching base name is selected, on
    // all nodes.
    BiPredicate<String, ServiceIdentity> serviceFilter =
      (host, serviceIdentity) -> servicesToDisable.contains(serviceIdentity.getBaseName());

    m_topologyService.disableServiceInstances(serviceFilter);

    // After the topology change, the call blocks on the status watcher, using the same filter,
    // until it finishes waiting for those services.
    m_statusWatcher.getBuilder()
      .withServiceFilter(serviceFilter)
      .waitForServices();
  }

  /**
   * A new PgsqlInteractions is built on each call. It gets this job's info and the shared step
   * runner, which is why getTotalSteps in the enable job adds its step ids.
   */
  private PgsqlInteractions getPgsqlInteractions(AsyncJobType jobInfo) {
    return new PgsqlInteractions(jobInfo, m_stepRunner, m_postgresTopologyHelper, m_topologyStore, m_serverNodeStore,
      m_servicePortsService, m_nodeInfoService, m_topologyService, m_statusWatcher, m_timeoutService);
  }

  void enableMetadataRelatedServiceContainers() throws Exception {
    LOGGER.info("Enabling following metadata store api related services: {}", METADATA_SERVICES_CONTAINERS);
    enableServices(METADATA_SERVICES_CONTAINERS);
  }

  /**
   * Enable services that only have containers. Since we validated that the required services are already running,
   * no host argument is necessary.
   *
   * @param servicesToEnable
   * @throws Exception
   */
  void enableServices(Set<String> servicesToEnable) throws Exception {
    if (servicesToEnable.isEmpty()) {
      LOGGER.info("Call to enable services with no services to enable.");
      return;
    }

    LOGGER.info("Starting services: {}", servicesToEnable);
    BiPredicate<String, ServiceIdentity> serviceFilter =
      (host, serviceIdentity) -> servicesToEnable.contains(serviceIdentity.getBaseName());

    // Mirrors disableServices: change the topology for every matching instance on all hosts, then
    // wait through the status watcher with the same filter.
    m_topologyService.enableServiceInstances(serviceFilter);

    m_statusWatcher.getBuilder()
      .withServiceFilter(serviceFilter)
      .waitForServices();
  }

  void recreateMetadataDB(AsyncJobType jobInfo) throws Exception {
    LOGGER.info("Re-creating metadata data store.");
    // Both resources are closed by try-with-resources, the maintenance connection first and
    // PgsqlInteractions last, even when recreation throws.
    try (PgsqlInteractions pgsqlInteractions = getPgsqlInteractions(jobInfo)) {
      LOGGER.debug("Starting DB maintenance service.");
      // The maintenance service is started before a connection to it is requested. The client is
      // then taken from the master's maintenance service.
      pgsqlInteractions.startDbMaintenanceService();

      LOGGER.debug("Opening connection to DB maintenance service.");
      try (DbMaintenanceConnectionInfo connectionInfo = pgsqlInteractions.getMasterDbMaintenanceServiceClient()) {
        DatabaseMaintenanceClientProxy client = connectionInfo.getClient();
        String pgsqlServiceIdentity = connectionInfo.getPgsqlIdentity();
        LOGGER.debug("Re-creating relationship database");
        // The pgsql identity comes from the same connection info as the client, so the recreate
        // call targets the instance that client is connected to.
        client.recreateRelationshipDatabase(pgsqlServiceIdentity);
      }
    }
  }
}
