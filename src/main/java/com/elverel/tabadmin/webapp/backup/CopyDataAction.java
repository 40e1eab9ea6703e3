/*
 * Copies data from a source path to a target path through the backuprestore service on the
 * preferred filestore host, reported as one job step. runBackupStep hands copyData to
 * JobStepRunner together with an errorData list that copyData fills with the failure message. It
 * then rethrows checked failures as unchecked exceptions. copyData finds the filestore service
 * identity on that host's node and passes it, with both paths as strings, to copyDataEngineData. A
 * false return counts as failure.
 */
package com.elverel.tabadmin.webapp.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

public class CopyDataAction {

  private final BackupActionService m_backupActionService;
  private final FilestoreHost m_preferredFilestoreHost;
  private final Path m_source;
  private final Path m_target;
  private final TopologyDeployment m_clusterTopology;
  private final ObjectMapper m_mapper;

  protected CopyDataAction(BackupActionService backupActionService,
      FilestoreHost preferredFilestoreHost,
      Path source, Path target, TopologyDeployment clusterTopology, ObjectMapper mapper) {
    m_backupActionService = backupActionService;
    m_preferredFilestoreHost = preferredFilestoreHost;
    m_source = source;
    m_target = target;
    m_clusterTopology = clusterTopology;
    m_mapper = mapper;
  }

  /**
   * Runs the data copy as the given job step.
   * @param stepRunner - JobStepRunner to actual run the step
   * @param jobInfo - AsyncJobType to perform the step in
   * @param jobStep - IJobStep for the actual step
   */
  public void runBackupStep(JobStepRunner stepRunner, AsyncJobType jobInfo, IJobStep jobStep) {
    // Shared between the step runner and copyData, so a failure message added during the copy is
    // available to the runner's step reporting.
    List<String> errorData = new ArrayList<>();
    try {
      stepRunner.runStep(jobInfo, jobStep, errorData,
          (IRunnableThatThrows) () -> copyData(errorData));
    } catch (Exception e) {
      // runStep declares Exception; unchecked ones pass through unchanged and checked ones are
      // wrapped.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private void copyData(List<String> errorData) {
    NodeIdentifier filestoreNodeId = m_preferredFilestoreHost.getNodeIdentifier();
    // The filestore service on the chosen host's node is identified from the cluster topology, and
    // its identity tells the remote call which service's data to copy.
    ServiceIdentity filestoreService = m_backupActionService
        .getServiceIdentity(ServiceConfiguration.FILESTORE, m_clusterTopology, filestoreNodeId);
    try (TTransport transport =
             m_backupActionService.openBackupRestoreTTransport(filestoreNodeId)) {
      BackupRestore.Client backupRestoreClient = new BackupRestore.Client(
          new TBinaryProtocol(transport));

      boolean copySuccess = backupRestoreClient.copyDataEngineData(m_source.toString(),
          m_target.toString(), filestoreService.toString());
      // The remote call signals failure by returning false, so it is turned into an exception that
      // the catch below records.
      if (!copySuccess) {
        throw new RuntimeException("The 'copyDataEngineData' call on " + filestoreNodeId
            + " returned false.");
      }
    } catch (Exception e) {
      // Every failure, including the false-return case, leaves its message in errorData before
      // being rethrown as an unchecked exception.
      errorData.add(e.getMessage());
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
}
