/*
 * Runs the post-upgrade async job in three steps through the shared step runner. It reads the JSON
 * job parameter and collects the node names from the service-install enumeration. It enables the
 * BackupRestore service on those nodes, then calls runPostUpgrade over Thrift on each node in
 * turn. In a finally block it disables whatever the enable step returned. An InterruptedException
 * is logged, and the thread's interrupt flag is set again only after that cleanup.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.PostUpgradeSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PostUpgradeJob extends JobType {
  private static Logger s_logger = LoggerFactory.getLogger(PostUpgradeJob.class);

  private final ObjectMapper m_objectMapper;
  private final RestoreServiceInstalls m_serviceInstalls;
  private final ServiceEnvironment m_serviceEnvironment;
  private final ServicePortsService m_serverPortsService;
  private final NodeInfoService m_nodeInfoService;
  private final TimeoutService m_timeoutService;
  private final IConfiguration m_configuration;

  @Autowired
  public PostUpgradeJob(
      JobStepRunner stepRunner,
      ObjectMapper objectMapper,
      RestoreServiceInstalls serviceInstalls,
      ServiceEnvironment serviceEnvironment,
      ServicePortsService serverPortsService,
      NodeInfoService nodeInfoService,
      TimeoutService timeoutService,
      IConfiguration configuration) {
    super(stepRunner);
    m_objectMapper = objectMapper;
    m_serviceInstalls = serviceInstalls;
    m_serviceEnvironment = serviceEnvironment;
    m_serverPortsService = serverPortsService;
    m_nodeInfoService = nodeInfoService;
    m_timeoutService = timeoutService;
    m_configuration = configuration;
  }
  
  @Override
  public String getType() {
    return JobDefinitions.PostUpgradeJob.toString();
  }
  
  /**
   * Requires exactly one argument, and it must be a PostUpgradeJobParam; anything else fails with
   * IllegalArgumentException. The value is written as a JSON string, which deserializeInput later
   * reads back.
   */
  public String serializeInput(List<Object> args) throws Exception {
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    Preconditions.checkArgument(args.get(0) instanceof PostUpgradeJobParam);
    
    return m_objectMapper.writeValueAsString(args.get(0));
  }

  /**
   * Null or empty input is rejected with IllegalArgumentException before Jackson parses it into a
   * PostUpgradeJobParam.
   */
  private PostUpgradeJobParam deserializeInput(String serialized) throws Exception {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());
    
    return m_objectMapper.readValue(serialized, PostUpgradeJobParam.class);
  }
  
  @Override
  public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
    // The count is the number of PostUpgradeSteps constants, whatever jobInfo holds, so each
    // constant is expected to be run once through runStep.
    return PostUpgradeSteps.values().length;
  }
  
  /**
   * The serialized arguments are ignored; the timeout comes from TimeoutService alone.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getPostUpgradeJobTimeout();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // Stays null until the enable step returns. The finally block uses that to skip disabling when
    // deserializing, the node lookup or enabling itself failed.
    TopologyDeployment enabledServices = null;
    boolean interrupted = false;

    try {
      PostUpgradeJobParam params = deserializeInput(jobInfo.getArgs());
      Set<String> nodeNames = this.getNodeNames();
      s_logger.info("Running post-upgrade on the following nodes: {}", String.join(", ", nodeNames));

      // Convert to NodeIdentifier since that's what the rest of the methods call for
      Set<NodeIdentifier> nodeIds = nodeNames.stream()
          .map(t -> new com.elverel.service.NodeIdentifier(t))
          .collect(Collectors.toSet());

      // Start the services we need to run this job
      enabledServices = this.enableServices(jobInfo, nodeNames);

      this.runPostUpgrade(jobInfo, params, nodeIds);

    } catch (InterruptedException ex) {
      s_logger.error("Caught interrupted exception.", ex);
      interrupted = true;
    
    } finally {
      // Disable any services we enabled in this job
      if (enabledServices != null) {
        // Runs whether runPostUpgrade returned or threw, and gets the same deployment object the
        // enable step built.
        this.disableServices(jobInfo, enabledServices);
      }

      if (interrupted) {
        // The flag is restored only after disableServices, so the cleanup step runs without the
        // interrupt flag set.
        Thread.currentThread().interrupt();
      }
    }
  }

  private Set<String> getNodeNames() {
    // One name per key of the services-per-node map, so only nodes listed in that enumeration are
    // included.
    return m_serviceInstalls.enumerateServicesOnNodes().getServicesPerNode().keySet();
  }

  private TopologyDeployment enableServices(AsyncJobType jobInfo, Set<String> nodeNames)
      throws Exception {
    // runStep returns Object for supplier steps, so the deployment is cast back. Each step passes
    // an empty list as its third argument.
    return (TopologyDeployment) m_stepRunner.runStep(
        jobInfo,
        PostUpgradeSteps.EnableServices,
        Collections.emptyList(),
        (ISupplierThatThrows) () -> this.enableServicesStep(nodeNames));
  }
  
  /**
   * Builds a deployment holding only the BackupRestore service, at the version reported by
   * ServiceEnvironment, on every given node, and enables it as maintenance services.
   */
  private TopologyDeployment enableServicesStep(Set<String> nodeNames) throws Exception {
    TopologyDeployment servicesToEnable = new TopologyDeployment();

    // Enable the BackupRestore service on all nodes on which the job is to be run.
    servicesToEnable.addServiceOnNodes(
        nodeNames, RestoreJobConstants.BACKUP_RESTORE_SERVICE, 0, m_serviceEnvironment.getVersion());

    // This enables the services we care about.
    m_serviceInstalls.enableMaintenanceServices(servicesToEnable);

    // Returned so the caller can later disable exactly these services.
    return servicesToEnable;
  }

  private void disableServices(AsyncJobType jobInfo, TopologyDeployment enabledServices)
      throws Exception {
    m_stepRunner.runStep(
        jobInfo,
        PostUpgradeSteps.DisableServices,
        Collections.emptyList(),
        (IRunnableThatThrows) () -> m_serviceInstalls.disableServices(enabledServices));
  }

  private void runPostUpgrade(
      AsyncJobType jobInfo,
      PostUpgradeJobParam params,
      Set<NodeIdentifier> nodeIds) throws Exception {
    m_stepRunner.runStep(
        jobInfo,
        PostUpgradeSteps.RunPostUpgrade,
        Collections.emptyList(),
        (IRunnableThatThrows) () -> this.runPostUpgradeOnNodesStep(
            nodeIds,
            params.isPreTsmUpgrade()));
  }

  /**
   * Nodes are handled one at a time in the set's iteration order. Collectors.toSet gives no
   * ordering guarantee. An exception on one node stops the loop, so later nodes are not processed.
   */
  private void runPostUpgradeOnNodesStep(Set<NodeIdentifier> nodeIds, boolean isPreTsmUpgrade)
      throws Exception {
    // Run each node serially.
    for (NodeIdentifier nodeId : nodeIds) {
      String nodeIdStr = nodeId.getId();
      TTransport transport = null;

      try {
        // Optional.get throws NoSuchElementException if the node has no info, which ends the loop
        // for this node and the rest.
        String hostAddress = m_nodeInfoService.getNodeInfo(nodeId).get().getAddress();
        int hostPort = BackupRestoreHelper.getBackupRestorePort(m_serverPortsService, nodeId);

        transport = BackupRestoreHelper.getBackupRestoreClientTransport(
            hostAddress, hostPort, m_configuration);
        BackupRestore.Client backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(
            transport));

        // A false result is only logged as a warning; the loop goes on to the next node.
        if (!backupRestoreClient.runPostUpgrade(isPreTsmUpgrade)) {
          s_logger.warn("One or more post-upgrade steps reported warnings on {}", nodeIdStr);
        }

      } finally {
        if (transport != null) {
          try {
            // Close failures are logged rather than thrown, so they don't replace an exception
            // from runPostUpgrade or stop the remaining nodes.
            transport.close();
          } catch (Exception e) {
            s_logger.warn("Failed to close Thrift transport while running post-upgrade on {}.",
                nodeIdStr);
          }
        }
      }
    }
  }
}
