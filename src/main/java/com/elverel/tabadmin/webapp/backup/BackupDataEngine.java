package com.elverel.tabadmin.webapp.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.backuprestore.endpoint.CallbackInfo;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.backup.BackupEstimationSosHelper;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateBackupSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupTelemetryHelper;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backup step for DataEngine data. It runs only against the preferred filestore node, and the
 * files come back to this node either by a local move or by agent file transfer.
 */
public final class BackupDataEngine extends AbstractBackupAction {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupDataEngine.class);
  private final BackupActionService m_backupActionService;
  private final ServiceEnvironment m_controllerEnvironment;
  private final ObjectMapper m_mapper;
  private final RestoreMultiNode m_restoreMultiNode;
  private final NetworkAddressProvider m_netProvider;
  private final FilestoreHost m_preferredFilestoreHost;
  private final BackupEstimationSosHelper m_backupEstimationSosHelper;
  private final NodeIdentifier m_localNodeId;

  protected BackupDataEngine(BackupActionService backupActionService,
                             ServiceEnvironment controllerServiceEnvironment,
                             ObjectMapper mapper, RestoreMultiNode restoreMultiNode,
                             FilestoreHost preferredFilestoreHost,
                             BackupEstimationSosHelper backupEstimationSosHelper,
                             NodeInfoProvider nodeInfoProvider) {
    super(GenerateBackupSteps.BackupDataEngine);
    m_backupActionService = backupActionService;
    m_controllerEnvironment = controllerServiceEnvironment;
    m_mapper = mapper;
    m_restoreMultiNode = restoreMultiNode;
    m_netProvider = new NetworkAddressProvider();
    m_preferredFilestoreHost = preferredFilestoreHost;
    m_backupEstimationSosHelper = backupEstimationSosHelper;
    m_localNodeId = new NodeIdentifier(nodeInfoProvider.getUniqueNodeIdentifier());
  }

  @Override
  public Set<String> getNodesToBackup(TopologyDeployment clusterTopology) {
    try {
      Set<String> result = new HashSet<>(1);
      result.add(m_preferredFilestoreHost.getNodeId());
      return result;
    } catch (Exception e) {
      LOGGER.error("Exception while getting the preferred DataEngine host", e);
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void backup(
      TopologyDeployment clusterTopology,
      GenerateBackupJobParam params,
      List<String> messageData) {
    // The start time is taken before any remote work. The finally block then records the duration
    // for telemetry even when the call fails.
    Instant startTime = Instant.now();
    // only one node has a dataengine snapshot
    NodeIdentifier preferredNodeId = m_preferredFilestoreHost.getNodeIdentifier();
    // The remote call addresses the filestore service instance on the preferred node, not a
    // DataEngine service identity.
    ServiceIdentity filestoreId = m_backupActionService.getServiceIdentity(
        ServiceConfiguration.FILESTORE, clusterTopology, preferredNodeId);
    BackupTelemetryHelper.setFilestoreLocation(m_localNodeId, preferredNodeId);
    String paramsStr;
    try (
        TTransport transport = m_backupActionService.openBackupRestoreTTransport(preferredNodeId)
    ) {
      paramsStr = m_mapper.writeValueAsString(params);
      BackupRestore.Client backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(transport));
      // When backupDataEngine completes on the DE, it triggers a file copy back to this node
      // (the node running the backup job). Get the local address and port to which files will be
      // transferred and pass that info to the remote node to tell it which address and port it
      // should connect to.
      int localPort = m_restoreMultiNode.getLocalFileTransferPort();
      CallbackInfo callbackInfo =
        new CallbackInfo(m_netProvider.getLocalMachineAddress(), localPort);
      LOGGER.debug("Starting 'backupDataEngine' call on {}", preferredNodeId);
      // A false return is treated as a failure and thrown. The exception message then ends up in
      // messageData through the catch below.
      if (!backupRestoreClient.backupDataEngine(filestoreId.toString(), paramsStr,
          isForceSyncRequired(clusterTopology), m_preferredFilestoreHost.getFilestoreHostname(),
          callbackInfo)) {
        throw new RuntimeException("The 'backupDataEngine' call on "
            + preferredNodeId
            + " returned false.");
      }

      // When colocated, the remote side has left its output in this node's backup/restore area, so
      // it must be moved into staging here. When not colocated, the callback address given above
      // has already brought the files in.
      if (m_preferredFilestoreHost.isColocated()) {
        LOGGER.debug("Filestore is colocated. Copying files.");
        m_backupActionService.moveServiceBackupFromBackupRestoreToStagingDirectory(filestoreId,
            clusterTopology);
      } else {
        LOGGER.debug("Filestore is not colocated. File copying already handled by agent file "
            + "transfer.");
      }
    } catch (Exception e) {
      messageData.add(e.getMessage());
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    } finally {
      BackupTelemetryHelper.setDataEngineBackupDuration(Duration.between(startTime, Instant.now()));
      LOGGER.debug("Finished 'backupDataEngine' call on node {}", preferredNodeId);
    }
  }

  /**
   * Asks the preferred filestore node for the raw source size. It uses the same filestore
   * identity, force-sync flag and hostname as the real backup, so the estimate matches what the
   * backup will process.
   */
  private long fetchBackupEstimate(TopologyDeployment clusterTopology) {
    LOGGER.debug("Start - Running estimate backup size for DataEngine.");
    // only one node has a dataengine snapshot
    NodeIdentifier preferredNodeId = m_preferredFilestoreHost.getNodeIdentifier();
    ServiceIdentity filestoreId = m_backupActionService.getServiceIdentity(
        ServiceConfiguration.FILESTORE, clusterTopology, preferredNodeId);
    boolean isForceSyncRequired = isForceSyncRequired(clusterTopology);
    try (TTransport transport = m_backupActionService.openBackupRestoreTTransport(preferredNodeId)) {
      BackupRestore.Client backupRestoreClient =
          new BackupRestore.Client(new TBinaryProtocol(transport));
      long fetchedEstimate = backupRestoreClient.backupDataEngineEstimate(filestoreId.toString(),
          isForceSyncRequired, m_preferredFilestoreHost.getFilestoreHostname());
      LOGGER.debug("Done - Running estimate backup size for DataEngine. Result = {}",
          fetchedEstimate);
      return fetchedEstimate;
    } catch (Exception ex) {
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Turns the single fetched size into per-node requirements. When the filestore is remote, this
   * node is charged twice and the filestore node once. Example: a 10 GB estimate gives the
   * filestore node 10 GB and this node 20 GB. When the filestore is local, this node is charged 10
   * GB.
   */
  private Map<NodeIdentifier, Long> finalizeBackupEstimate(long fetchedEstimate) {
    NodeIdentifier filestoreNodeId = m_preferredFilestoreHost.getNodeIdentifier();
    NodeIdentifier currentNodeId = m_backupActionService.getCurrentNodeId();
    Map<NodeIdentifier, Long> finalEstimate = new HashMap<>();

    // A Lambda function to add the given estimation to the estimates map. If more than
    // one estimate exists for a given node, they are accumulated.
    BiConsumer<NodeIdentifier, Long> addEstimate = (nodeId, estimateBytes) -> {
      // Accumulating, instead of overwriting, is what lets the two charges to currentNodeId in the
      // else branch add up to twice the estimate.
      if (finalEstimate.containsKey(nodeId))
          finalEstimate.put(nodeId, finalEstimate.get(nodeId) + estimateBytes);
      else
          finalEstimate.put(nodeId, estimateBytes);
    };

    if (currentNodeId.equals(filestoreNodeId)) {
      // Estimate for cases:
      // 16+ case: Data Engine and filestore are colocated
      // All in one cases: DataEngine has its own node and filestore is colocated
      // Dedicated DataEngine case - we still need to account for our total space.
      // This is because there are certain situations where we copy the data twice
      // (e.g. local backup roll-over).
      addEstimate.accept(currentNodeId, fetchedEstimate);
    } else {
      // Estimate for cases:
      // Two nodes case: Controller has its own node and DataEngine+Filestore colocated
      // 4-nodes+ case: non colocated data engine and filestore (did not include separate controller at this point)
      addEstimate.accept(filestoreNodeId, fetchedEstimate);

      // Dedicated DataEngine case - we still need to account for our total space.
      // This is because there are certain situations where we copy the data twice
      // (e.g. local backup roll-over).
      addEstimate.accept(currentNodeId, fetchedEstimate);

      // Account for temp space needed for the incoming dataengine files.
      // This is currently not needed in other node configurations since dataengine is zipped
      // on the backup node and builds the final zip there.
      addEstimate.accept(currentNodeId, fetchedEstimate);
    }

    return finalEstimate;
  }

  @Override
  public Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology) {
    // Fails the whole estimate, not just this part, when object storage is not internal only.
    // Callers summing every action's estimate get an exception, not a partial figure.
    if (!m_backupEstimationSosHelper.isSosInternalOnly()) {
      // we don't currently have a way to calculate the backup size for blobstore for external
      // providers (e.g., Azure, S3). We would have to calculate the size of the objects on cloud,
      // probably using some reference. Missing this would lead to incorrect estimates which
      // we don't want in backup and/or restore.
      throw new RuntimeException("Estimating backup size when using external SOS providers is "
          + "currently not supported.");
    }

    long fetchedEstimate = fetchBackupEstimate(clusterTopology);
    LOGGER.debug("Backup source data size estimate for dataengine = {}", fetchedEstimate);

    Map<NodeIdentifier, Long> finalEstimate = finalizeBackupEstimate(fetchedEstimate);
    LOGGER.debug("Padded estimate for dataengine = {}", finalEstimate);

    return finalEstimate;
  }

  /**
   * A forced sync is requested whenever more than one filestore instance is deployed, so copies on
   * several nodes must be brought in line before the snapshot.
   */
  private boolean isForceSyncRequired(TopologyDeployment clusterTopology) {
      TopologyDeployment fileStoreTopology = clusterTopology.filterByServiceName(ServiceConfiguration.FILESTORE.getServiceName());
      return fileStoreTopology.size() > 1;
  }
}
