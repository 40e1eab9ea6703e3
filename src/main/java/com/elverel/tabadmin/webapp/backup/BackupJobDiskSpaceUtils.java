package com.elverel.tabadmin.webapp.backup;

import com.google.common.base.Preconditions;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.backuprestore.endpoint.DiskSpace;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that size a backup per node and compare that size with each node's usable disk
 * space.
 */
public class BackupJobDiskSpaceUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupJobDiskSpaceUtils.class);

  /**
   * 15.0% Margin of safety for available disk space.
   */
  static final float SAFETY_MARGIN = 0.15f;

  /**
   * Calculate disk space requirements for backup on all participating nodes. Be aware, this
   * operation could take some wall clock time to complete, hence caution should be taken when
   * exposing it to external callers.
   *
   * @param backupActions Backup actions.
   * @param topologyDeployment The topology deployment that backup will occur on.
   * @return Requirement per node.
   */
  public static Map<NodeIdentifier, Long> estimateRequiredDiskSpace(
      Collection<IBackupAction> backupActions,
      TopologyDeployment topologyDeployment) {
    LOGGER.info("Start - Estimating required disk space for backup on all nodes.");
    // Per-node figures from all actions are summed. Long::sum merges duplicate node keys, so two
    // actions charging the same node add together. Nodes no action mentions are absent, not zero.
    Map<NodeIdentifier, Long> required =
        backupActions
            .stream()
            .map(action -> {
              String actionName = action.getClass().getSimpleName();
              LOGGER.info("Start - Estimating size for [{}]", actionName);
              Map<NodeIdentifier, Long> requiredSpace = action.estimateBackupSize(topologyDeployment);
              LOGGER.info("Done - Estimating size for [{}]. Result = {}", actionName, requiredSpace);
              return requiredSpace;
            })
            .flatMap(map -> map.entrySet().stream())
            .collect(Collectors.toMap(
                Map.Entry::getKey, Map.Entry::getValue, Long::sum));

    LOGGER.info("Done - Estimating required disk space for backup on all nodes. Result = {}",
        required);
    return required;
  }

  /*
   * This operation could take some wall clock time to complete, hence caution should be taken
   * when exposing it to external callers.
   */
  private static DiskSpace gatherSingleNodeDiskSpace(
      NodeIdentifier nodeId,
      ServicePortsService servicePortsService,
      NodeInfoService nodeInfoService,
      IConfiguration configuration) throws Exception {
    // nodeId is checked up front, so a null fails before any transport is opened.
    Preconditions.checkNotNull(nodeId);

    try (
        TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(
          servicePortsService,
          nodeInfoService,
          nodeId,
          configuration)
    ) {
      BackupRestore.Client backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(transport));

      LOGGER.debug("Starting 'getDiskSpaceAvailable' call on {}", nodeId.getId());
      DiskSpace nodeDiskSpace = backupRestoreClient.getDiskSpaceAvailable();

      LOGGER.info("Disk space available on {}: capacity = {}, available = {}", nodeId.getId(),
          nodeDiskSpace.getTotalDiskCapacity(), nodeDiskSpace.getUsableDiskCapacity());
      return nodeDiskSpace;
    } finally {
      LOGGER.debug("Finished 'getDiskSpaceAvailable' call on node {}", nodeId.getId());
    }
  }

  /*
   * This operation could take some wall clock time to complete, hence caution should be taken
   * when exposing it to external callers.
   */
  public static Map<NodeIdentifier, DiskSpace> gatherDiskSpace(
      Set<NodeIdentifier> nodesToBackup, ServicePortsService servicePortsService,
      NodeInfoService nodeInfoService,
      IConfiguration configuration
  ) throws Exception {
    LOGGER.debug("Gathering disk space for nodes {}", nodesToBackup);

    Map<NodeIdentifier, DiskSpace> allNodesDiskSpace = new HashMap<>();
    // Nodes are queried one after another on a fresh transport each time. The first failure aborts
    // the whole gather with no partial map returned.
    for (NodeIdentifier nodeId : nodesToBackup) {
      DiskSpace nodeDiskSpace =
          gatherSingleNodeDiskSpace(nodeId, servicePortsService, nodeInfoService, configuration);
      allNodesDiskSpace.put(nodeId, nodeDiskSpace);
    }
    LOGGER.debug("Done - Gathering disk space for nodes {}. Result {}", nodesToBackup,
        allNodesDiskSpace);

    return allNodesDiskSpace;
  }

  /**
   * Perform a simple check that tells us which nodes lack the potential required disk space
   * for backup, including a safety margin. Note that we currently can't guarantee that we have
   * enough space available for backup on any node. Usable disk space may change after this check
   * passed until the backup job actually runs.
   *
   * @param required Required disk space per node.
   * @param available Available disk space per node.
   * @return nodes lacking sufficient space for backup.
   */
  public static List<NodeIdentifier> filterNodesLackingSpace(
      Map<NodeIdentifier, Long> required,
      Map<NodeIdentifier, DiskSpace> available) {
    Preconditions.checkNotNull(required);
    Preconditions.checkNotNull(available);
    // An empty requirement map is rejected instead of reporting that no node lacks space.
    Preconditions.checkArgument(required.keySet().size() > 0);

    // Make sure we have space availability info for all requested nodes.
    required.keySet().stream()
        .filter(nodeId -> available.get(nodeId) == null)
        .findFirst()
        .ifPresent(nodeId -> {
          // Every required node must have availability data. A missing one throws instead of being
          // treated as lacking space or as having enough.
          throw new RuntimeException("No disk space availability information for " + nodeId);
        });

    List<NodeIdentifier> nodesLackingSpace = new ArrayList<>();
    for (NodeIdentifier nodeId : required.keySet()) {
      Long requiredSpaceWithoutSafetyMargin = required.get(nodeId);
      // Adds the 15% margin and truncates toward zero. Example: 1,000,000 required bytes becomes
      // 1,150,000. The float multiply loses precision for very large byte counts.
      Long requiredSpace = (long)(requiredSpaceWithoutSafetyMargin * (1 + SAFETY_MARGIN));
      Long availableSpace = available.get(nodeId).getUsableDiskCapacity();

      // Equal available and required space passes. Only strictly less is reported as lacking
      // space.
      if (availableSpace < requiredSpace) {
        LOGGER.warn("Node [{}] is lacking sufficient space for backup. "
            + "Available=[{}]bytes, Required=[{}]bytes", nodeId, availableSpace, requiredSpace);
        nodesLackingSpace.add(nodeId);
      }
    }

    return nodesLackingSpace;
  }
}
