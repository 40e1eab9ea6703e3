/*
 * Drives one backuprestore service on a chosen node through the steps of an async job. The
 * constructor builds a topology holding only that service on that node. enableServicesAndConnect
 * runs a step that enables the service and then a step that opens a Thrift transport to it, while
 * close runs a step that disables the service again. Every action goes through JobStepRunner, so
 * each one appears as a step of the given job. The opened transport is kept in m_transport for the
 * lifetime of the manager.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobConstants;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestoreServiceManagerSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.util.Collections;
import java.util.Set;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class passed between job steps to help them communicate to enabled backuprestore
 * services.  Implements AutoClosable so can be used within try-with-resources blocks.
 */
public class BackupRestoreServiceManager implements AutoCloseable {

  private static Logger s_logger = LoggerFactory.getLogger(BackupRestoreServiceManager.class);
  //Required components
  private final RestoreServiceInstalls m_serviceInstalls;
  private final ServiceEnvironment m_serviceEnvironment;
  private final JobStepRunner m_stepRunner;
  /**
   * Built once from the chosen node and reused by both the enable and the disable steps, so they
   * act on the same service instance.
   */
  private final TopologyDeployment m_backupRestoreDeployment;
  private final NodeIdentifier m_chosenNode;
  private final AsyncJobType m_jobInfo;
  private final ServicePortsService m_servicePortsService;
  private final NodeInfoService m_nodeInfoService;
  private final IConfiguration m_config;

  //Dynamic members
  private TTransport m_transport;


  public BackupRestoreServiceManager(
      RestoreServiceInstalls restoreServiceInstalls,
      ServiceEnvironment serviceEnvironment,
      JobStepRunner stepRunner,
      AsyncJobType jobInfo,
      NodeIdentifier chosenNode,
      ServicePortsService servicePortsService,
      NodeInfoService nodeInfoService,
      IConfiguration config) throws Exception {
    m_serviceInstalls = restoreServiceInstalls;
    m_serviceEnvironment = serviceEnvironment;
    m_stepRunner = stepRunner;
    m_chosenNode = chosenNode;
    // Must run after m_serviceEnvironment is assigned above, because getBackupRestoreDeployment
    // reads the version from it.
    m_backupRestoreDeployment = getBackupRestoreDeployment(chosenNode);
    m_jobInfo = jobInfo;
    m_servicePortsService = servicePortsService;
    m_nodeInfoService = nodeInfoService;
    m_config = config;
  }

  @Override
  public void close() throws Exception {
    // Disabling catches its own exceptions, so a failed stop is only logged and never masks an
    // exception from the try-with-resources body.
    disableMaintenanceServices();
  }

  /**
   * Enables BackupRestore service and returns a thrift client ready for use.
   * @throws Exception If step runner fails to run commands, or the connection to the
   * BackupRestoreService fails.
   */
  public BackupRestore.Client enableServicesAndConnect() throws Exception {
    //Start the service on the chosen node
    m_stepRunner.runStep(m_jobInfo,
        BackupRestoreServiceManagerSteps.StartService,
        ImmutableList.of(),
        (IRunnableThatThrows) () -> m_serviceInstalls.enableMaintenanceServices(m_backupRestoreDeployment));
    //Connect to service
    return connectInternal();
  }

  @VisibleForTesting
  void disableMaintenanceServices() {
    try {
      // Runs as a StopService job step with empty message data against the same one-service
      // deployment that was enabled.
      m_stepRunner.runStep(
          m_jobInfo,
          BackupRestoreServiceManagerSteps.StopService,
          ImmutableList.of(),
          (IRunnableThatThrows) () -> m_serviceInstalls.disableServices(m_backupRestoreDeployment));
    } catch (Exception ex) {
      //We should not throw exceptions in the case of failing to disable. Best effort to leave it
      //disabled.
      s_logger.warn("Disable step failed", ex);
    }
  }


  @VisibleForTesting
  TopologyDeployment getBackupRestoreDeployment(NodeIdentifier chosenNode) {
    // A fresh topology holding only the backuprestore service as instance 0 on the chosen node, at
    // the version of the current service environment.
    TopologyDeployment backupRestoreDeployment = new TopologyDeployment();
    Set<String> nodes = Collections.singleton(chosenNode.getId());
    backupRestoreDeployment.addServiceOnNodes(
        nodes,
        RestoreJobConstants.BACKUP_RESTORE_SERVICE,
        0,
        m_serviceEnvironment.getVersion());
    return backupRestoreDeployment;
  }

  private BackupRestore.Client connectInternal() throws Exception {
    // The transport is stored so it stays owned by this manager after the client is handed out.
    m_transport = connectToBackupRestoreService(m_jobInfo);
    return new BackupRestore.Client(new TBinaryProtocol(m_transport));
  }

  private TTransport connectToBackupRestoreService(AsyncJobType jobInfo) throws Exception {
    //Connect to service
    return (TTransport) m_stepRunner.runStep(
        jobInfo,
        BackupRestoreServiceManagerSteps.ConnectToBackupRestoreService,
        Collections.emptyList(),
        (ISupplierThatThrows) () -> {
          // The port is looked up per node from the service port configuration, and the address is
          // taken from node info, not from the local machine.
          int port = getBackupRestorePort(m_chosenNode);
          // Use the node's routable address.
          String routableAddress = m_nodeInfoService.getNodeInfo(m_chosenNode)
              .get()
              .getAddress();
          return BackupRestoreHelper
              .getBackupRestoreClientTransport(routableAddress, port, m_config);
        });
  }

  private int getBackupRestorePort(NodeIdentifier nodeId) {
    // Looks up the "primary" port of backuprestore instance 0 on the node; when no port is
    // configured it throws a RuntimeException naming the node.
    PortType portType = m_servicePortsService.getPortType(
        nodeId.getId(),
        ServiceConfiguration.BACKUPRESTORE.getServiceName(),
        0,
        "primary")
            .orElseThrow(
                () -> new RuntimeException(
                    String.format(
                        "Unable to retrieve backuprestore service port for node: %s", nodeId)));
    return portType.getPort();
  }
}
