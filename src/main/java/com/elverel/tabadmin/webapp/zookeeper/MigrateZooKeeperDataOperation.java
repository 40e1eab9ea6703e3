package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.DigestAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.NoAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Migrate data from the old ZK ensemble to the new one.
 * This is done by migrating tabadmin/solr/postgres namespace and their data
 * from old ensemble to the new one.
 */
@Component
public class MigrateZooKeeperDataOperation {
  private static final Logger S_LOGGER =
      LoggerFactory.getLogger(MigrateZooKeeperDataOperation.class);

  private final TabadminZNodeLayout m_layout;
  private final ZooKeeperSupportService m_zkSupportService;
  private final ZooKeeperEnsembleInfoProvider m_zkEnsembleInfoProvider;
  private final ServiceEnvironment m_serviceEnvironment;
  private final IConfiguration m_configuration;

  @Autowired
  public MigrateZooKeeperDataOperation(TabadminZNodeLayout layout,
      ZooKeeperSupportService zkSupportService,
      ZooKeeperEnsembleInfoProvider zkEnsembleInfoProvider,
      ServiceEnvironment serviceEnvironment,
      IConfiguration configuration) {
    m_layout = layout;
    m_zkSupportService = zkSupportService;
    m_zkEnsembleInfoProvider = zkEnsembleInfoProvider;
    m_serviceEnvironment = serviceEnvironment;
    m_configuration = configuration;
  }

  /**
   * Copies data from the current production ensemble to the target. A target equal to production
   * is skipped, since source and target would be the same ensemble.
   */
  public void run(int ensembleIdToMigrateTo) throws Exception {
    Preconditions.checkArgument(
        m_zkEnsembleInfoProvider.isEnsembleIdValid(ensembleIdToMigrateTo),
        "Invalid ensemble id = " + ensembleIdToMigrateTo);

    int productionEnsembleId = m_zkEnsembleInfoProvider.getProductionEnsembleId();
    if (productionEnsembleId == ensembleIdToMigrateTo) {
      S_LOGGER.info(
          "Skip data migration because the target ensemble id = {} "
              + "matches the production ensemble id",
          ensembleIdToMigrateTo);
      return;
    }

    String sourceConnStr = m_zkSupportService.getConnStringByEnsembleId(productionEnsembleId);
    String targetConnStr = m_zkSupportService.getConnStringByEnsembleId(ensembleIdToMigrateTo);
    S_LOGGER.info("Connection string for source Coordination Service ensemble {}", sourceConnStr);
    S_LOGGER.info("Connection string for target Coordination Service ensemble {}", targetConnStr);

    // Operations run in sequence in the set's insertion order: tabadmin first, then Solr, then
    // Postgres when present. A failure stops the loop and leaves later namespaces unmigrated.
    for (ZooKeeperZNodeMigrateOperation operation : getMigrationOperations(sourceConnStr,
        targetConnStr)) {
      operation.run();
    }

    S_LOGGER.info("Finished migrating data to Coordination Service ensemble '{}'", targetConnStr);
  }

  /**
   * The tabadmin operation is always included; Solr and Postgres operations are added only when
   * their builders return one.
   */
  Set<ZooKeeperZNodeMigrateOperation> getMigrationOperations(String sourceConnectionString,
      String targetConnectionString) throws Exception {

    ImmutableSet.Builder<ZooKeeperZNodeMigrateOperation> operationBuilder =
        new ImmutableSet.Builder<ZooKeeperZNodeMigrateOperation>()
            .add(tsmZNodeMigrateOperation(sourceConnectionString, targetConnectionString));

    Optional<ZooKeeperZNodeMigrateOperation> optionalOp =
        solrZNodeMigrateOperation(sourceConnectionString, targetConnectionString);
    if (optionalOp.isPresent()) {
      operationBuilder.add(optionalOp.get());
    }

    optionalOp = postgresZNodeMigrateOperation(sourceConnectionString, targetConnectionString);
    if (optionalOp.isPresent()) {
      operationBuilder.add(optionalOp.get());
    }

    return operationBuilder.build();
  }

  /**
   * Returns a {@link ZooKeeperZNodeMigrateOperation} object which performs
   * migration on all Tabadmin related zknodes.
   *
   * @param sourceConnectionString connection string for source zk ensemble
   * @param targetConnectionString connection string for target zk ensemble
   * @return a {@link ZooKeeperZNodeMigrateOperation} object
   * @throws Exception throws an exception when failing to create a
   * {@link ZooKeeperZNodeMigrateOperation} object
   */
  ZooKeeperZNodeMigrateOperation tsmZNodeMigrateOperation(
      String sourceConnectionString,
      String targetConnectionString) throws Exception {
    // Tabadmin znodes are read and written without an auth provider.
    String zkRootPath = m_layout.getClusterRootPath();
    Set<String> excluded = getTsmZNodeExcludedPaths();
    ZooKeeperConnection sourceConnection =
        getZookeeperConnection(sourceConnectionString, Optional.empty());
    ZooKeeperConnection targetConnection =
        getZookeeperConnection(targetConnectionString, Optional.empty());
    ZooKeeperMigrationMetadata migrationMetaData = new ZooKeeperMigrationMetadata(
        zkRootPath,
        excluded,
        sourceConnection,
        targetConnection);

    return new ZooKeeperZNodeMigrateOperation(
        m_serviceEnvironment,
        m_zkSupportService,
        migrationMetaData);
  }

  // Tabadmin zknodes that are not migrated.
  Set<String> getTsmZNodeExcludedPaths() {
    return ImmutableSet.of(
        m_layout.getAsyncJobsPath(),
        m_layout.getLocksRootPath());
  }

  /**
   * Returns a {@link ZooKeeperZNodeMigrateOperation} object which performs
   * Solr migration operations, if the Solr znode exists in the source ensemble.
   *
   * @param sourceConnectionString connection string for source zk ensemble
   * @param targetConnectionString connection string for target zk ensemble
   * @return an optional {@link ZooKeeperZNodeMigrateOperation} object
   * @throws Exception throws an exception when failing to create a
   * {@link ZooKeeperZNodeMigrateOperation} object
   */
  Optional<ZooKeeperZNodeMigrateOperation> solrZNodeMigrateOperation(
      String sourceConnectionString,
      String targetConnectionString) throws Exception {
    String zkRootPath = m_configuration.getProperty("searchserver.zookeeper.chroot");
    Set<String> excludes = Collections.emptySet();
    // Solr znodes use no auth unless features.SolrZkACL is set, and that setting defaults to true,
    // so digest credentials are the default.
    Optional<IZkAuthProvider> authOpt = Optional.of(new NoAuthProvider());
    Boolean useACLs = m_configuration.getProperty(
        "features.SolrZkACL", Boolean.class, Boolean.TRUE);

    S_LOGGER.info("Creating solrZNodeMigrateOperation; use ACLs? {}", useACLs);

    if (useACLs) {
      String username = m_configuration.getProperty("searchserver.zookeeper.username");
      String password = m_configuration.getProperty("searchserver.zookeeper.password");
      authOpt = Optional.of(new DigestAuthProvider(username, password));
      S_LOGGER.info("Creating solrZNodeMigrateOperation with auth info (username {})", username);
    }

    // The source is probed first so a cluster with no Solr root path adds no operation and opens
    // no target connection.
    ZooKeeperConnection sourceConnection = getZookeeperConnection(sourceConnectionString, authOpt);

    if (isSolrZNodePresent(sourceConnection)) {
      ZooKeeperConnection targetConnection = getZookeeperConnection(targetConnectionString,
          authOpt);
      ZooKeeperMigrationMetadata migrationMetaData = new ZooKeeperMigrationMetadata(
          zkRootPath,
          excludes,
          sourceConnection,
          targetConnection);

      return Optional.of(new ZooKeeperZNodeMigrateOperation(
          m_serviceEnvironment,
          m_zkSupportService,
          migrationMetaData));
    }
    return Optional.empty();
  }

  /**
   * Returns a {@link ZooKeeperZNodeMigrateOperation} object which performs
   * Postgres migration operations, if the Postgres znode exists in the source
   * ensemble and neither standalone mode nor an external repository is used.
   *
   * @param sourceConnectionString connection string for source zk ensemble
   * @param targetConnectionString connection string for target zk ensemble
   * @return an optional {@link ZooKeeperZNodeMigrateOperation} object
   * @throws Exception throws an exception when failing to create a
   * {@link ZooKeeperZNodeMigrateOperation} object
   */
  Optional<ZooKeeperZNodeMigrateOperation> postgresZNodeMigrateOperation(
      String sourceConnectionString,
      String targetConnectionString) throws Exception {
    // This is a required property, so a missing value fails the whole migration rather than
    // skipping Postgres.
    if (m_configuration.getRequiredProperty(
        "mode.standalone.enabled",
        Boolean.class)) {
      S_LOGGER.info("Skipping postgresZNodeMigrateOperation as we are in standalone mode");
      return Optional.empty();
    }

    // With an external repository the local Postgres znode is not migrated.
    if (ExternalPostgresConfiguration.configurationEnablesExternalPgsql(m_configuration)) {
      S_LOGGER.debug("Skipping postgresZNodeMigrateOperation as we are using an external repository");
      return Optional.empty();
    }

    S_LOGGER.info("Creating postgresZNodeMigrateOperation");
    String zkRootPath = "/postgres";
    Set<String> excludePaths = Collections.emptySet();

    // Postgres znodes always use digest auth with the cluster controller credentials.
    String username = m_configuration.getProperty("clustercontroller.zookeeper.username");
    String password = m_configuration.getProperty("clustercontroller.zookeeper.password");
    Optional<IZkAuthProvider> authOpt = Optional.of(new DigestAuthProvider(username, password));

    S_LOGGER.info("Creating postgresZNodeMigrateOperation with auth info (username {})", username);
    ZooKeeperConnection sourceConnection =
        getZookeeperConnection(sourceConnectionString, authOpt);
    if (isPostgresZNodePresent(sourceConnection)) {
      ZooKeeperConnection targetConnection =
          getZookeeperConnection(targetConnectionString, authOpt);
      ZooKeeperMigrationMetadata migrationMetaData = new ZooKeeperMigrationMetadata(
          zkRootPath,
          excludePaths,
          sourceConnection,
          targetConnection);

      return Optional.of(new ZooKeeperZNodeMigrateOperation(
          m_serviceEnvironment,
          m_zkSupportService,
          migrationMetaData));
    }
    return Optional.empty();
  }

  /**
   * Verifies that the Solr ZNode exists in the zookeeper ensemble
   * associated with the {@code sourceConnection}.
   */
  boolean isSolrZNodePresent(final ZooKeeperConnection sourceConnection) throws Exception {
    String zkRootPath = m_configuration.getProperty("searchserver.zookeeper.chroot");
    // The client is closed when the check ends, so the connection passed to the migration
    // operation must provide a fresh client from getClient on later use.
    try (final CuratorFramework client = sourceConnection.getClient()) {
      client.start();
      return client.checkExists().forPath(zkRootPath) != null;
    }
  }

  /**
   * Verifies that the Postgres ZNode exists in the zookeeper ensemble
   * associated with the {@code sourceConnection}.
   */
  boolean isPostgresZNodePresent(final ZooKeeperConnection sourceConnection) throws Exception {
    try (final CuratorFramework client = sourceConnection.getClient()) {
      client.start();
      return client.checkExists().forPath("/postgres") != null;
    }
  }

  /**
   * Connection settings come from the shared configuration with only the connection string
   * replaced; without an auth provider the default from that configuration is kept.
   */
  private ZooKeeperConnection getZookeeperConnection(String connString,
      Optional<IZkAuthProvider> optAuthProvider) {
    // Get connection info
    ZooKeeperConnectionInfoProvider ciProvider = new ZooKeeperConnectionInfoProvider(
        m_configuration,
        connString);
    optAuthProvider.ifPresent((authProvider) -> {
      ciProvider.setAuthProvider(authProvider);
    });

    // Create connection
    return new ZooKeeperConnection(ciProvider.getConnectionInfo());
  }
}
