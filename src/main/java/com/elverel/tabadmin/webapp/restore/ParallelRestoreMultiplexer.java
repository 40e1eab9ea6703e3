/*
 * Runs the begin, commit and rollback phases of a restore by calling the backuprestore Thrift
 * service on every node of a topology deployment, once per service placed on that node. All three
 * phases share the run loop and differ only in the CallGenerator passed, whose mode and client
 * method pick the RPC. For each node, run opens one transport and client and asks the generator
 * for one task per service. Each task resolves the backup file path for that node, makes the call
 * and records filestore timings. Node failures are gathered and turned into a single
 * RuntimeException after every node has been visited.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.base.Throwables;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.backuprestore.RestoreTelemetryHelper;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore actions implementation that calls the backuprestore service on each node
 * for the restore begin/commit/rollback of every service on that node.
 */
public abstract class ParallelRestoreMultiplexer extends AbstractRestoreActions {

  /**
   * One generator per phase, built once here and reused by every run.
   */
  private final CallGenerator m_beginCallGenerator;
  private final CallGenerator m_commitCallGenerator;
  private final CallGenerator m_rollbackCallGenerator;
  private static final Logger LOGGER = LoggerFactory.getLogger(ParallelRestoreMultiplexer.class);
  private final TimeoutService m_timeoutService;
  /**
   * The node this code runs on; it stands in for external nodes and decides whether tasks pass an
   * absolute path or a bare file name.
   */
  private final String m_localUniqueHostIdentifier;
  private final IConfiguration m_configuration;

  protected ParallelRestoreMultiplexer(IJobStep beginStepId,
                                       IJobStep commitStepId,
                                       IJobStep rollbackStepId,
                                       ServicePortsHelper serverPortsHelper,
                                       RestoreMultiNode restoreMultiNode,
                                       NodeInfoProvider nodeInfoProvider,
                                       TimeoutService timeoutService,
                                       IConfiguration configuration) {
    super(beginStepId, commitStepId, rollbackStepId, serverPortsHelper, restoreMultiNode);
    m_localUniqueHostIdentifier = nodeInfoProvider.getUniqueNodeIdentifier();
    m_beginCallGenerator = new CallGenerator(CallGeneratorMode.BEGIN, BackupRestore.Client::restoreBegin);
    m_commitCallGenerator = new CallGenerator(CallGeneratorMode.COMMIT, BackupRestore.Client::restoreCommit);
    m_rollbackCallGenerator = new CallGenerator(CallGeneratorMode.ROLLBACK, BackupRestore.Client::restoreRollback);
    m_timeoutService = timeoutService;
    m_configuration = configuration;
  }

  /**
   * Returns normally only when no node threw and every call returned true; otherwise it throws a
   * RuntimeException.
   */
  protected void run(TopologyDeployment servicesPerNode, RestoreJobParam jobParam, CallGenerator callGenerator) {

    List<CompletableFuture<Boolean>> completableFutureList = new ArrayList<>();
    List<TTransport> openTransports = new ArrayList<TTransport>();

    boolean nodeFailed = false;
    for (String nodeId : servicesPerNode.getNodes()) {
      // For external nodes the RPCs go to the local node's backuprestore service, while the
      // services are still looked up by the original nodeId below.
      String restoreNodeId = NodeIdentifier.isExternalNode(nodeId)
              ? m_localUniqueHostIdentifier : nodeId;
      try {
        // Call backup restore RPC on each service on this node
        int serverPort = getBackupRestorePort(restoreNodeId);
        String remoteAddress = m_restoreMultiNode.getMachineAddressFromNodeId(restoreNodeId);
        LOGGER.debug("backuprestore address:port on node {}: {}:{}{}",
                restoreNodeId, remoteAddress, serverPort,
                NodeIdentifier.isExternalNode(restoreNodeId) ? " (for external services)" : "");

        // Connects with the retry count and delay from the timeout service; if the connection or
        // the port lookup fails, only this node is marked failed.
        TTransport transport = BackupRestoreHelper.getBackupRestoreClientTransport(remoteAddress,
                serverPort, m_configuration, 0,
                m_timeoutService.getRestoreConnectionRetryCount(),
                m_timeoutService.getSocketConnectionRetryDelay());
        // All services on this node share this client, and the get() after each call keeps its
        // calls one at a time.
        openTransports.add(transport);
        BackupRestore.Client client = new BackupRestore.Client(new TBinaryProtocol(transport));

        for (ControllerRequestedService controllerRequestedService : servicesPerNode.getServicesOnNode(nodeId)) {
          String controllerRequestedServiceIdentity = controllerRequestedService.getServiceIdentity().toString();
          Supplier<Boolean> task = callGenerator.generateCall(client, controllerRequestedServiceIdentity,
                  jobParam, restoreNodeId);

          // The immediate get() below makes the calls sequential; the stored futures carry the
          // results to the checks after the loop.
          CompletableFuture<Boolean> completableFuture = CompletableFuture.supplyAsync(task);
          completableFutureList.add(completableFuture);

          // Wait for this call to finish before moving on to the next service
          completableFuture.get();

        }
      } catch (Exception e) {
        // A failed connection or a failed call (get() throws ExecutionException) ends the work on
        // this node only; its remaining services are skipped.
        LOGGER.error("Exception while running 'restore {}' on services on node {}{}",
                callGenerator.getRestoreMode(), restoreNodeId,
                NodeIdentifier.isExternalNode(restoreNodeId) ? " (for external services)" : "",
                e);
        // Do not rethrow here; the remaining nodes are still processed and the failure is reported afterwards
        nodeFailed = true;
      }
    }

    // Wait for RPC's to finish
    CompletableFuture<Void> allFutures = CompletableFuture.allOf(
            completableFutureList.toArray(new CompletableFuture[completableFutureList.size()]));
    try {
      // Normally every future has already completed inside the loop. If any call failed, its
      // ExecutionException surfaces here and is rethrown wrapped in a RuntimeException.
      allFutures.get();
    } catch(Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
    // Close all the backup restore transport connections
    openTransports.forEach(TTransport::close);

    boolean serviceReturnedFalse = false;
    // Stops at the first false result; the identity test works because a boxed boolean is always
    // the shared Boolean.TRUE or Boolean.FALSE.
    for (CompletableFuture<Boolean> boolFuture: completableFutureList) {
      try {
        Boolean serviceReturnedTrue = boolFuture.get();
        if (Boolean.TRUE != serviceReturnedTrue) {
          serviceReturnedFalse = true;
          break;
        }
      } catch (ExecutionException | InterruptedException e) {
        throw new RuntimeException(e);
      }
    }

    // Example: with three nodes, where one could not connect and two returned true, run still
    // throws, and the message names the phase, e.g. 'restore commit'.
    if (nodeFailed || serviceReturnedFalse) {
      throw new RuntimeException("Running 'restore " + callGenerator.getRestoreMode() + "' failed");
    }
  }

  @Override
  public void begin(TopologyDeployment servicesPerNode, RestoreJobParam jobParam) {
    run(servicesPerNode, jobParam, m_beginCallGenerator);
  }

  @Override
  public void commit(TopologyDeployment servicesPerNode, RestoreJobParam jobParam) {
    run(servicesPerNode, jobParam, m_commitCallGenerator);
  }

  @Override
  public void rollback(TopologyDeployment servicesPerNode, RestoreJobParam jobParam) {
    run(servicesPerNode, jobParam, m_rollbackCallGenerator);
  }

  /**
   * Factory to generate callable lambdas to call backup restore service 'restore' RPC's
   */
  public class CallGenerator {
    /**
     * The mode feeds logging and telemetry; the method is the client RPC that each task invokes.
     */
    private final CallGeneratorMode m_mode;
    private final IRestoreServiceMethod m_method;

    public CallGenerator(CallGeneratorMode mode, IRestoreServiceMethod method) {
      m_mode = mode;
      m_method = method;
    }

    public Supplier<Boolean> generateCall(BackupRestore.Client client,
                                          String serviceIdentity,
                                          RestoreJobParam jobParam,
                                          String restoreNodeId) {
      // Nothing runs until the supplier is called; it then returns the RPC's boolean, and any
      // exception makes the future complete exceptionally.
      return () -> {
        // Taken before the path is resolved, so the recorded duration includes that step.
        Instant start = Instant.now();
        String backupFile = getBackupFile(jobParam.getTsbakPath(), restoreNodeId);
        try {
          LOGGER.debug("Starting 'restore {}' call for service {} on node {}, backup '{}'", m_mode, serviceIdentity,
                  restoreNodeId, backupFile);
          boolean result = m_method.call(client, serviceIdentity, backupFile);
          LOGGER.debug("Result for 'restore {}' call for service {} on node {}, backup '{}': {}", m_mode, serviceIdentity,
                  restoreNodeId, backupFile, result);
          return result;
        } catch(Exception e) {
          LOGGER.warn("Exception while running 'restore " + m_mode + " " + serviceIdentity + "' on node " + restoreNodeId, e);
          // Unchecked exceptions pass through unchanged; checked ones such as TException are
          // wrapped, since a Supplier cannot throw them.
          Throwables.throwIfUnchecked(e);
          throw new RuntimeException(e);
        } finally {
          LOGGER.debug("Finished 'restore {}' call for service {} on node {}, backup '{}'", m_mode,
                  serviceIdentity, restoreNodeId, backupFile);
          // Runs in finally, so the duration is recorded whether the call returned or threw.
          recordTelemetry(serviceIdentity, start);
        }
      };
    }

    public CallGeneratorMode getRestoreMode() {
      return m_mode;
    }

    /**
     * Node ids are compared ignoring case. Example: for the path backups/site.tsbak, the local
     * node gets it made absolute against the working directory, while any other node gets just
     * site.tsbak.
     */
    private String getBackupFile(Path backupPath, String restoreNodeId) {
      String backupFile;

      if (m_localUniqueHostIdentifier.equalsIgnoreCase(restoreNodeId)) {
        // Local node: pass the absolute path of the backup file
        backupFile = backupPath.toAbsolutePath().toString();
        LOGGER.debug("Calling backuprestore service on local node {}, using absolute path: {}", restoreNodeId, backupFile);
        return backupFile;
      } else {
        // Remote node: pass only the file name, resolved relative to the remote service's data directory
        backupFile = backupPath.getFileName().toString();
        LOGGER.debug("Calling backuprestore service on remote node {} from local node {}," +
                        "using path relative to the remote node's backup restore service data directory: {}",
                restoreNodeId, m_localUniqueHostIdentifier, backupFile);

        return backupFile;
      }
    }

    /**
     * Only filestore services are timed, and only for begin and commit; rollback is never
     * recorded.
     */
    private void recordTelemetry(String serviceIdentity, Instant start) {
      String serviceName = ServiceIdentity.valueOf(serviceIdentity).getBaseName();
      if (serviceName.equals(ServiceConfiguration.FILESTORE.getServiceName())) {
        if (m_mode == CallGeneratorMode.BEGIN) {
          RestoreTelemetryHelper.setFilestoreBeginDuration(Duration.between(start, Instant.now()));
        } else if (m_mode == CallGeneratorMode.COMMIT) {
          RestoreTelemetryHelper.setFilestoreCommitDuration(Duration.between(start, Instant.now()));
        }
      }
    }

  }

  /**
   * The lower-case names make log lines and the final error read as 'restore begin', 'restore
   * commit' or 'restore rollback'.
   */
  enum CallGeneratorMode {
    BEGIN,
    COMMIT,
    ROLLBACK;

    @Override
    public String toString() {
      return name().toLowerCase();
    }
  }

  /**
   * Matches the shape of the BackupRestore.Client restore RPCs, so the constructor can pass them
   * as method references.
   */
  private interface IRestoreServiceMethod {
    boolean call(BackupRestore.Client client, String serviceIdentity, String backupFile) throws TException;
  }

}
