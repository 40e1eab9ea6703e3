/*
 * Backs up the master Postgres instance by calling the backuprestore service on the node that
 * hosts the DatabaseMaintenance service beside that instance, and estimates the disk space such a
 * backup needs. Both the backup and the estimate resolve the target node through getPreferredNode
 * and the instance through getPreferredInstance. Each of those rebuilds a Postgres topology from
 * the cluster topology. A Thrift binary-protocol client is then opened over a transport from
 * BackupActionService, which try-with-resources closes. If the backuprestore instance runs on this
 * node, the produced files are moved into staging here; otherwise agent file transfer delivers
 * them to the callback address.
 */
package com.elverel.tabadmin.webapp.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.backuprestore.endpoint.BackupRestoreWarning;
import com.elverel.backuprestore.endpoint.CallbackInfo;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateBackupSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupTelemetryHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyBuilder;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackupPostgres extends AbstractBackupAction {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupPostgres.class);

  private final BackupActionService m_backupActionService;
  private final PostgresTopologyHelper m_pghelper;
  private final ServiceEnvironment m_controllerEnvironment;
  private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
  private final IConfiguration m_configuration;
  private final ObjectMapper m_mapper;
  private final RestoreMultiNode m_restoreMultiNode;
  private final NetworkAddressProvider m_netAddressProvider;
  private final NodeInfoService m_nodeInfoService;
  /**
   * Built from the node info provider's unique id. It is compared with the preferred node to
   * decide whether files must be moved locally, and it is used as the reference point for
   * repository-location telemetry.
   */
  private final NodeIdentifier m_localNodeId;
  /**
   * Holder passed in by the constructor, so the code that built this action can read back the
   * backup start timestamp written during backup.
   */
  private BackupPostgresResult m_backupPostgresResult;

  protected BackupPostgres(BackupActionService backupActionService,
      PostgresTopologyHelper postgresHelper,
      ServiceEnvironment serviceEnvironment,
      ObjectMapper mapper,
      RestoreMultiNode restoreMultiNode,
      NetworkAddressProvider netAddressProvider,
      NodeInfoService nodeInfoService,
      IConfiguration configuration,
      ExternalPostgresConfiguration externalPostgresConfiguration,
      NodeInfoProvider nodeInfoProvider,
      BackupPostgresResult backupPostgresResult) {
    super(GenerateBackupSteps.BackupPostgres);
    m_backupActionService = backupActionService;
    m_pghelper = postgresHelper;
    m_controllerEnvironment = serviceEnvironment;
    m_mapper = mapper;
    m_restoreMultiNode = restoreMultiNode;
    m_netAddressProvider = netAddressProvider;
    m_nodeInfoService = nodeInfoService;
    m_configuration = configuration;
    m_externalPostgresConfiguration = externalPostgresConfiguration;
    m_backupPostgresResult = backupPostgresResult;
    m_localNodeId = new NodeIdentifier(nodeInfoProvider.getUniqueNodeIdentifier());
  }

  @Override
  protected void backup(TopologyDeployment clusterTopology,
                        GenerateBackupJobParam params,
                        List<String> messageData) {
    // Captured before the topology lookups, so the recorded duration covers node resolution as
    // well as the remote call.
    Instant startTime = Instant.now();
    // These lookups sit outside the try, so a topology error such as the IllegalStateException
    // from getDatabaseMaintenanceTopology propagates without being added to messageData and
    // without telemetry being recorded.
    NodeIdentifier preferredPostgresNode = getPreferredNode(clusterTopology);
    ServiceIdentity postgresId = getPreferredInstance(clusterTopology);

    try (TTransport transport =
             m_backupActionService.openBackupRestoreTTransport(preferredPostgresNode)) {
      BackupRestore.Client backupRestoreClient = new BackupRestore.Client(
          new TBinaryProtocol(transport));

      // The parameters are serialized to JSON once, and the same string is sent to the remote call
      // and used in the log lines and the failure message.
      String paramsStr = m_mapper.writeValueAsString(params);
      LOGGER.info("Starting 'backup' call on {} for service {} with params {}",
          preferredPostgresNode, postgresId, paramsStr);
      int localPort = m_restoreMultiNode.getLocalFileTransferPort();
      // Gives the remote backuprestore service this machine's address and RestoreMultiNode's
      // file-transfer port, so it can push the backup files back when it is not colocated.
      CallbackInfo callbackInfo = new CallbackInfo(m_netAddressProvider.getLocalMachineAddress(),
          localPort);
      LOGGER.debug("Callback host: '{}'", callbackInfo.getMachineAddress());
      // Wall-clock epoch milliseconds taken just before the remote call, separate from startTime,
      // which only feeds telemetry.
      m_backupPostgresResult.setPgsqlBackupStartTimestamp(System.currentTimeMillis());
      // Sends the instance identity, the JSON params and this controller's own identity as
      // strings, plus the callback target.
      boolean backupSuccess = backupRestoreClient.backup(postgresId.toString(),
          paramsStr,
          m_controllerEnvironment.getIdentity().toString(),
          callbackInfo);
      // A false return becomes a RuntimeException; the generic catch below then records its
      // message and rethrows it unchanged, since it is unchecked.
      if (!backupSuccess) {
        throw new RuntimeException("The 'backup' call on on " + preferredPostgresNode
            + " for service " + postgresId + " with params " + paramsStr
            + " returned false.");
      }
      // The backup only lands in this machine's backuprestore temp directory when the chosen node
      // is this node, so only then is the move to staging needed.
      if (preferredPostgresNode.equals(m_localNodeId)) {
        LOGGER.debug("Backuprestore instance is colocated. Copying files from backuprestore "
            + "temp dir");
        m_backupActionService.moveServiceBackupFromBackupRestoreToStagingDirectory(postgresId,
            clusterTopology);
      } else {
        LOGGER.debug("Backuprestore instance not colocated. Copying already handled by agent "
            + "file transfer.");
      }

    } catch (BackupRestoreWarning e) {
      // The message is appended to messageData for the job's output before rethrowing;
      // throwIfUnchecked rethrows runtime exceptions and errors as they are, and anything checked
      // is wrapped in a RuntimeException.
      messageData.add(e.getMessage());
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    } catch (Exception e) {
      messageData.add(e.getMessage());
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    } finally {
      // Runs whether the call succeeded or failed, but an exception thrown by the telemetry code
      // here replaces any exception from the try block.
      recordRepositoryBackupTelemetry(startTime, clusterTopology);
      LOGGER.info("Finished 'backup' call on {} for service {}", preferredPostgresNode,
          postgresId);
    }
  }

  /**
   * The Postgres node is returned on its own because there is only one.
   */
  @Override
  public Set<String> getNodesToBackup(TopologyDeployment clusterTopology) {
    // A set of one node id string, because getPreferredNode yields exactly one node or throws.
    return ImmutableSet.of(getPreferredNode(clusterTopology).getId());
  }

  /**
   * Returns a NodeIdentifier to backup postgres
   */
  NodeIdentifier getPreferredNode(TopologyDeployment clusterTopology) {
    // getOnlyElement throws if the DatabaseMaintenance topology holds zero or several node
    // identifiers, so this returns the single node on which that service runs beside the master
    // instance.
    return Iterables.getOnlyElement(
        getDatabaseMaintenanceTopology(m_pghelper, clusterTopology).getNodeIdentifiers());
  }

  /**
   * Returns the ServiceIdentity of the master postgres instance
   */
  ServiceIdentity getPreferredInstance(TopologyDeployment clusterTopology) {
    // The master-only topology holds just the master Postgres instance, and its singleton identity
    // names the instance passed to the backup and estimate calls.
    return getMasterPostgresTopology(m_pghelper, clusterTopology).getSingletonServiceIdentity();
  }

  /**
   * Returns the appropriate database to backup
   */
  static TopologyDeployment getMasterPostgresTopology(PostgresTopologyHelper pgHelper,
                                                      TopologyDeployment clusterTopology) {
    // Contains only the master Postgres instance taken from the cluster topology.
    return new PostgresTopologyBuilder(clusterTopology, pgHelper)
        .withMasterPostgresInstance()
        .build();
  }

  /* Returns the DatabaseMaintenance service on the node of the master postgres instance;
     exactly one is expected. */
  @VisibleForTesting
  static TopologyDeployment getDatabaseMaintenanceTopology(
    PostgresTopologyHelper pgHelper,
    TopologyDeployment clusterTopology) {
    // Starts from the master instance and adds the CLUSTERCONTROLLER and DATABASEMAINTENANCE
    // services placed on the master's node; the filter below then keeps only DATABASEMAINTENANCE.
    TopologyDeployment pgsqlRelatedServices = new PostgresTopologyBuilder(clusterTopology, pgHelper)
        .withMasterPostgresInstance()
        .withServiceOnMasterPostgresNode(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
        .withServiceOnMasterPostgresNode
            (ServiceConfiguration.DATABASEMAINTENANCE.getServiceName()).build();
    TopologyDeployment databaseMaintenanceDeployment =
        pgsqlRelatedServices.filterByServiceName(ServiceConfiguration.DATABASEMAINTENANCE.getServiceName());

    // Zero means no DatabaseMaintenance service on the master's node, and more than one would make
    // the target ambiguous; either case throws, and the offending deployment is put in the
    // message.
    if (databaseMaintenanceDeployment.size() != 1) {
      throw new IllegalStateException("Expected exactly one DatabaseMaintenance service, but found "
          + databaseMaintenanceDeployment);
    }

    return databaseMaintenanceDeployment;
  }

  /**
   * Pgsql backup will require double the size of the data to backup on the pgsql node,
   * and the same again on the node the current controller is running on
   * @param clusterTopology
   * @return Pgsql estimate. The value is simply doubling the estimate.
   */
  @Override
  public Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology) {
    // The raw size reported by the remote service is kept separate from the per-node padding, so
    // each part can be logged.
    long fetchedEstimate = fetchBackupEstimate(clusterTopology);
    LOGGER.debug("Size of data to backup for pgsql: {}", fetchedEstimate);

    Map<NodeIdentifier, Long> finalEstimate = finalizeBackupEstimate(clusterTopology, fetchedEstimate);
    LOGGER.debug("Padded required space for pgsql backup: {}", finalEstimate);
    return finalEstimate;
  }

  /**
   * Fetch estimate of size of data to backup for pgsql
   */
  private long fetchBackupEstimate(TopologyDeployment clusterTopology) {
    LOGGER.trace("Running estimateSingletonBackupSize of action [{}]", getClass().getSimpleName());
    // Same node and instance resolution as backup, so the estimate describes the data that backup
    // would produce.
    NodeIdentifier preferredNodeId = getPreferredNode(clusterTopology);
    ServiceIdentity serviceIdentity = getPreferredInstance(clusterTopology);
    long fetchedEstimate;
    try (TTransport transport =
             m_backupActionService.openBackupRestoreTTransport(preferredNodeId)) {
      BackupRestore.Client backupRestoreClient = new BackupRestore.Client(
          new TBinaryProtocol(transport));

      //Actually connect to backuprestore service and fetch the estimate
      fetchedEstimate = backupRestoreClient.backupEstimate(serviceIdentity.toString());
    } catch (Exception ex){
      // Transport and Thrift failures are checked exceptions, so they are wrapped as
      // RuntimeException while unchecked ones pass through unchanged.
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }

    LOGGER.trace("Done running estimateBackupSize for action: [{}]. Result = {}",
        getClass().getSimpleName(), fetchedEstimate);

    return fetchedEstimate;
  }

  /**
   * Prepare final estimate of size of data to backup by padding with double the estimate
   */
  private Map<NodeIdentifier, Long> finalizeBackupEstimate(
      TopologyDeployment clusterTopology,
      long fetchedEstimate) {
    // The node running this controller needs space too, because the files end up in staging here.
    NodeIdentifier currentNodeId = m_backupActionService.getCurrentNodeId();
    NodeIdentifier pgsqlNodeId = getPreferredNode(clusterTopology);

    Map<NodeIdentifier, Long> finalEstimate = new HashMap<>();

    // Adds to an existing entry instead of overwriting it, so repeated calls for one node
    // accumulate, which matters when both node ids are the same.
    BiConsumer<NodeIdentifier, Long> addEstimate =
        (nodeId, estimate) -> {
          if (finalEstimate.containsKey(nodeId)) {
            finalEstimate.put(nodeId, finalEstimate.get(nodeId) + estimate);
          }
          else {
            finalEstimate.put(nodeId, estimate);
          }
        };

    // Example with a fetched estimate of 10: on one node the result is {node: 20}; on two nodes it
    // is {pgsql: 20, current: 20}, because each node gets the data size plus one copy of padding.
    if (currentNodeId.equals(pgsqlNodeId)) {
      // same node: the size of the data being backed up + 1x padding
      addEstimate.accept(currentNodeId, fetchedEstimate);
      addEstimate.accept(currentNodeId, fetchedEstimate);
    }
    else {
      // each node should handle the size of the data being backed up + 1x padding
      addEstimate.accept(pgsqlNodeId, fetchedEstimate);
      addEstimate.accept(pgsqlNodeId, fetchedEstimate);
      addEstimate.accept(currentNodeId, fetchedEstimate);
      addEstimate.accept(currentNodeId, fetchedEstimate);
    }
    return finalEstimate;
  }


  /**
   * Records repository backup telemetry:
   *  Location of the repository relative to this node
   *  Time to backup repository
   */
  private void recordRepositoryBackupTelemetry(Instant startTime,
                                               TopologyDeployment clusterTopology) {
    TopologyDeployment masterPgTopology = getMasterPostgresTopology(m_pghelper, clusterTopology);
    // Takes the first node of the master topology; get() throws NoSuchElementException if that
    // topology has no node.
    NodeIdentifier masterPgNode = masterPgTopology.getNodeIdentifiers().stream()
        .findFirst().get();
    // Records where the repository sits relative to this node by passing both the local node id
    // and the master node id.
    BackupTelemetryHelper.setRepositoryLocation(m_localNodeId, masterPgNode);

    BackupTelemetryHelper.setRepositoryBackupDuration(Duration.between(startTime, Instant.now()));
  }

  /**
   * Holds the start time of the pgsql backup
   */
  public static class BackupPostgresResult {
    /**
     * Epoch milliseconds set by backup; it stays 0 until setPgsqlBackupStartTimestamp is called.
     */
    private long m_pgsqlBackupStartTimestamp;

    public void setPgsqlBackupStartTimestamp(long pgsqlBackupStartTimestamp) {
      m_pgsqlBackupStartTimestamp = pgsqlBackupStartTimestamp;
    }

    public long getPgsqlBackupStartTimestamp() {
      return m_pgsqlBackupStartTimestamp;
    }
  }
}
