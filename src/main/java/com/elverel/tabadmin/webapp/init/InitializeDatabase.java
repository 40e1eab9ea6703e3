/*
 * Performs the database part of an async job: either a full first-time setup through the database
 * maintenance service, or an incremental upgrade of an existing instance. Each stage runs through
 * m_stepRunner.runStep under an InitializeDatabaseSteps value, and getTotalSteps reports how many
 * such steps the chosen path will run. The full path connects over Thrift to the maintenance
 * service on the target node. It builds, prepares and stops a temporary database, makes it the
 * default instance unless external Postgres is enabled, and then ensures the next active
 * repository. The incremental path hands a maintenance client obtained from PgsqlInteractions to
 * UpgradeRepositoryRunner.
 */
package com.elverel.tabadmin.webapp.init;

import com.elverel.db.maintenance.endpoint.TSignatureFileNotFoundException;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.EnsureNextActiveRepositoryJob;
import com.elverel.tabadmin.webapp.asyncjobs.IJobSteppable;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.steps.InitializeDatabaseSteps;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.DatabaseMaintenanceClientProxy;
import com.elverel.tabadmin.webapp.repository.DbMaintenanceConnectionInfo;
import com.elverel.tabadmin.webapp.repository.PgsqlInteractions;
import com.elverel.tabadmin.webapp.repository.UpgradeRepositoryRunner;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;

import java.time.Duration;
import java.util.Collections;

import net.jodah.failsafe.FailsafeException;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitializeDatabase implements IJobSteppable {

  /**
   * Passed to TSocketWithRetry as its retry count when connecting to the maintenance service.
   */
  private static final int DATABASE_MAINTENANCE_CONNECTION_RETRY_COUNT = 20;
  /**
   * Its seconds value is printed in the connection failure log message.
   */
  private static final Duration INFINITY_TIMEOUT = Duration.ofSeconds(2147483L);

  private static final Logger LOGGER = LoggerFactory.getLogger(InitializeDatabase.class);

  // region Dependencies

  private final JobStepRunner m_stepRunner;
  private final ServicePortsHelper m_serverPortsHelper;
  private final IConfiguration m_configuration;
  private final TimeoutService m_timeoutService;
  private final NodeInfoService m_nodeInfoService;
  private final EnsureNextActiveRepositoryJob m_ensureNextActiveRepository;
  private final UpgradeRepositoryRunner m_upgradeRepositoryRunner;
  private final PostgresTopologyHelper m_postgresTopologyHelper;
  private final TopologyStore m_topologyStore;
  private final ServerNodeStore m_serverNodeStore;
  private final ServicePortsService m_servicePortsService;
  private final TopologyService m_topologyService;
  private final ServiceStatusWatcher m_serviceStatusWatcher;
  private final ClusterPropertiesService m_clusterPropertiesService;
  private final ExternalPostgresConfiguration m_externalPostgresConfiguration;

  @Autowired
  public InitializeDatabase(
      JobStepRunner jobStepRunner,
      ServicePortsHelper servicePortsHelper,
      IConfiguration configuration,
      TimeoutService timeoutService,
      NodeInfoService nodeInfoService,
      EnsureNextActiveRepositoryJob ensureNextActiveRepository,
      UpgradeRepositoryRunner upgradeRepositoryRunner,
      PostgresTopologyHelper postgresTopologyHelper,
      TopologyStore topologyStore,
      ServerNodeStore serverNodeStore,
      ServicePortsService servicePortsService,
      TopologyService topologyService,
      ServiceStatusWatcher serviceStatusWatcher,
      ClusterPropertiesService clusterPropertiesService,
      ExternalPostgresConfiguration externalPostgresConfiguration) {
    this.m_stepRunner = jobStepRunner;
    this.m_serverPortsHelper = servicePortsHelper;
    this.m_configuration = configuration;
    this.m_timeoutService = timeoutService;
    this.m_nodeInfoService = nodeInfoService;
    this.m_ensureNextActiveRepository = ensureNextActiveRepository;
    this.m_upgradeRepositoryRunner = upgradeRepositoryRunner;
    this.m_postgresTopologyHelper = postgresTopologyHelper;
    this.m_topologyStore = topologyStore;
    this.m_serverNodeStore = serverNodeStore;
    this.m_servicePortsService = servicePortsService;
    this.m_topologyService = topologyService;
    this.m_serviceStatusWatcher = serviceStatusWatcher;
    this.m_clusterPropertiesService = clusterPropertiesService;
    this.m_externalPostgresConfiguration = externalPostgresConfiguration;
  }

  // endregion

  // region Public Methods
  /**
   * Return whether there is an existing pgsql instance
   */
  public boolean hasExistingPgsqlInstance() {
    // If the cluster has already been initialized, we don't need to do a complete database
    // initialization. Therefore, we do an incremental update and perform just upgrade step
    // instead of the entire list of work item steps.
    return m_clusterPropertiesService.
            getInitializationState().equals(InitializationStateType.Initialized);
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {

    // An enabled external instance counts as existing even when the cluster is not yet in the
    // Initialized state.
    boolean hasExternalPgsqlInstance = m_externalPostgresConfiguration.isEnabled();
    boolean hasExistingPgsqlInstance = hasExistingPgsqlInstance() || hasExternalPgsqlInstance;

    if (hasExistingPgsqlInstance) {
      // in the second or later run,
      // the pgsql interactions step and upgrade step must both be run
      // so do not count pgsql interactions steps here
      int upgradeRunnerSteps = m_upgradeRepositoryRunner.getTotalStepsWithoutPgsqlInteractions(jobInfo);
      // Example: if the runner reports 5 steps and external Postgres is enabled, the total is 6.
      // The extra step is the LocalizeDefaultProjects step that setupIncrementalDatabase runs only
      // in that case.
      return upgradeRunnerSteps + (hasExternalPgsqlInstance ? 1 : 0);
    }
    // The full path counts every InitializeDatabaseSteps value. This branch is reached only when
    // external Postgres is disabled, so MakeTemporaryDatabaseDefault does run here and is rightly
    // counted.
    return InitializeDatabaseSteps.values().length;
  }

  /**
   * Full setup path: runs the temporary database steps through the maintenance client, closes that
   * client, then runs the next-active-repository step. A TException from the client is logged and
   * rethrown, so the later step is skipped.
   */
  public void setupInitialDatabase(
      AsyncJobType jobInfo,
      NodeIdentifier nodeId,
      ServiceIdentity pgsqlId) throws Exception {
    LOGGER.info("Running async job {}. Initializing the database.", jobInfo.getId());

    // The port is resolved before any connection attempt, so a missing port fails the job before
    // any step runs.
    final int databaseMaintenancePort = getDatabaseMaintenancePort(nodeId);

    final String address = m_nodeInfoService.getNodeInfo(nodeId).get().getAddress();

    LOGGER.info("Connecting to the database maintenance app at host: {}, port: {}",
        address, databaseMaintenancePort);

    // Create a function for getting a connected transport that performs all configuration tasks and
    // validation necessary to confirm that the thrift object is open before returning the
    // transport.
    ISupplierThatThrows<TSocketWithRetry, Exception> connectedTransportSupplier = () -> {
      TSocketWithRetry transport = new TSocketWithRetry(address,
          databaseMaintenancePort, (int)m_timeoutService.getDatabaseMaintenanceSocketReadTimeout()
              .toMillis(), (int)m_timeoutService.getDatabaseMaintenanceConnectionTimeout()
              .toMillis(),DATABASE_MAINTENANCE_CONNECTION_RETRY_COUNT,
              m_timeoutService.getSocketConnectionRetryDelay());
      try {
        LOGGER.debug("Opening connection to the database maintenance app.");
        transport.open();
        return transport;
      }
      catch (TTransportException e) {
        LOGGER.error("Unable to connect to database maintenance app after {} secs",
            INFINITY_TIMEOUT.getSeconds(), e);
        throw e;
      }
    };

    // This will throw and skip over further job steps if begin fails.
    try (DatabaseMaintenanceClientProxy client =
             new DatabaseMaintenanceClientProxy(connectedTransportSupplier)) {

      LOGGER.debug("Creating database maintenance inter-process client.");

      setupDatabaseInstance(client, pgsqlId, jobInfo);
    } catch (TException e) {
      LOGGER.error("Failed to initialize temporary database as default", e);
      throw e;
    }
    // Uses only nodeId and not the maintenance client, which is already closed at this point.
    m_stepRunner.runStep(jobInfo, InitializeDatabaseSteps.InitializeNextActiveRepository,
                          Collections.<String>emptyList(),
                          () -> m_ensureNextActiveRepository.run(nodeId));

    LOGGER.info("Database initialization completed.");
  }

  /**
   * Looks up the primary port of the database maintenance service on the given node.
   */
  private int getDatabaseMaintenancePort(NodeIdentifier nodeId) throws Exception {
     return m_serverPortsHelper.getPrimaryPort(nodeId.getId(),
        ServiceConfiguration.DATABASEMAINTENANCE.getServiceName());
  }

  /**
   * The order matters. The first step returns dbPath, which every later call uses. The database is
   * started before roles and migrations and stopped before it can be made the default. Each step
   * goes through runStep, so the job's step progress follows this sequence.
   */
  private void setupDatabaseInstance(DatabaseMaintenanceClientProxy client, ServiceIdentity pgsqlId,
      AsyncJobType jobInfo) throws Exception {

    LOGGER.info("Initializing temporary database instance");

    String dbPath = m_stepRunner.runStep(
        jobInfo,
        InitializeDatabaseSteps.InitializeTemporaryDatabase,
        Collections.<String>emptyList(),
        client::initializeTemporaryDatabase);

    LOGGER.debug("Temporary database initialized on {}", dbPath);
    LOGGER.info("Starting temporary database instance on {}", dbPath);

    m_stepRunner.runStep(
        jobInfo,
        InitializeDatabaseSteps.StartTemporaryDatabase,
        Collections.<String>emptyList(),
        () -> client.startDatabase(dbPath));

    LOGGER.info("Creating roles and databases");

    m_stepRunner.runStep(
        jobInfo,
        InitializeDatabaseSteps.CreateRolesAndDatabases,
        Collections.<String>emptyList(),
        () -> client.createRolesAndDatabases(dbPath));

    LOGGER.info("Running migrations");

    m_stepRunner.runStep(
        jobInfo,
        InitializeDatabaseSteps.RunMigrations,
        Collections.<String>emptyList(),
        () -> {
          try {
            client.applyMigrations(dbPath);
          } catch (FailsafeException ex) {
            // Compares the exact class, so only TSignatureFileNotFoundException itself is
            // tolerated. Any other cause, including a subclass, is rethrown and fails the
            // migration step.
            if (ex.getCause().getClass() != TSignatureFileNotFoundException.class) {
              throw ex;
            }

            // A missing signature file is the only failure ignored during initialization
            LOGGER.warn("Signature file {} could not be found. Ignoring for init.",
              ((TSignatureFileNotFoundException)ex.getCause()).getFilename());
            }
        });

    LOGGER.info("Localizing default projects");

    m_stepRunner.runStep(
        jobInfo,
        InitializeDatabaseSteps.LocalizeDefaultProjects,
        Collections.<String>emptyList(),
        () -> client.localizeProjects(dbPath));

    LOGGER.info("Stopping temporary database instance");

    m_stepRunner.runStep(
        jobInfo,
        InitializeDatabaseSteps.StopTemporaryDatabase,
        Collections.<String>emptyList(),
        ()-> client.stopDatabase(dbPath));

    // With external Postgres enabled, the temporary instance is stopped but never promoted to
    // default.
    if(!m_externalPostgresConfiguration.isEnabled()) {
      LOGGER.info("Make the temporary database instance default.");

      m_stepRunner.runStep(
          jobInfo,
          InitializeDatabaseSteps.MakeTemporaryDatabaseDefault,
          Collections.<String>emptyList(),
          () -> client.makeDefaultDatabaseInstance(dbPath, pgsqlId.toString()));
    }
  }

  /**
   * Incremental path for an initialized or external instance. Resources close in reverse order:
   * the connection info first, then the PgsqlInteractions.
   */
  public void setupIncrementalDatabase(AsyncJobType jobInfo)
      throws Exception {
    try (
        PgsqlInteractions pgsqlInteractions = getPgsqlInteractions(jobInfo);
        DbMaintenanceConnectionInfo connectionInfo =
            pgsqlInteractions.getMasterDbMaintenanceServiceClient();
    ) {
      // The upgrade runs against the master instance's maintenance client, its pgsql identity and
      // its node, all taken from the same connection info.
      m_upgradeRepositoryRunner.run(
          jobInfo,
          connectionInfo.getClient(),
          connectionInfo.getPgsqlIdentity(),
          new NodeIdentifier(connectionInfo.getNodeId()));
      // Only for external Postgres. This is the one step getTotalSteps adds on top of the upgrade
      // runner's count.
      if (m_externalPostgresConfiguration.isEnabled()) {
        LOGGER.info("Localizing default projects");
        m_stepRunner.runStep(
            jobInfo,
            InitializeDatabaseSteps.LocalizeDefaultProjects,
            Collections.<String>emptyList(),
            () -> connectionInfo.getClient().localizeProjects(""));
        }
    }
  }

  /**
   * Creates a new PgsqlInteractions on every call. The caller owns it and must close it, as
   * setupIncrementalDatabase does.
   */
  private PgsqlInteractions getPgsqlInteractions(AsyncJobType jobInfo) {
    return new PgsqlInteractions(false, // Do not enable shutdown if existing pgsql instance, we do
                                       // not migrate full temporary db to master in this case
                                 jobInfo,
                                 m_stepRunner,
                                 m_postgresTopologyHelper,
                                 m_topologyStore,
                                 m_serverNodeStore,
                                 m_servicePortsService,
                                 m_nodeInfoService,
                                 m_topologyService,
                                 m_serviceStatusWatcher,
                                 m_timeoutService);
  }

  // endregion

}
