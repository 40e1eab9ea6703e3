/*
 * Runs an async job that removes a ZooKeeper ensemble from the topology. It first checks that
 * nothing is pending, then stops the server through StopServerJob and picks an ensemble id from
 * ZooKeeperEnsembleInfoProvider. It then runs the cleanup operation for that id and finishes with
 * ReconfigureJob. Both nested jobs report progress through the same jobInfo. The one job argument,
 * a set of hosts whose node status is ignored, is written to JSON by serializeInput and read back
 * at the start of run.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.steps.CleanupZooKeeperSteps;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.zookeeper.CleanupZooKeeperOperation;
import com.elverel.tabadmin.webapp.zookeeper.ZooKeeperEnsembleInfoProvider;
import com.elverel.tabadmin.webapp.zookeeper.ZooKeeperSupportService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupZooKeeperJob extends JobType {

  private static final Logger LOGGER = LoggerFactory.getLogger(CleanupZooKeeperJob.class);

  private final CleanupZooKeeperOperation m_cleanupOperation;
  private final ZooKeeperEnsembleInfoProvider m_ensembleInfoProvider;
  private final ZooKeeperSupportService m_zooKeeperSupportService;
  private final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigChanges;
  private final TopologyService m_topologyService;
  private final ReconfigureJob m_reconfigureJob;
  private final ObjectMapper m_objectMapper;
  private final StopServerJob m_stopServerJob;


  @Autowired
  public CleanupZooKeeperJob(
      CleanupZooKeeperOperation cleanupOperation,
      ZooKeeperEnsembleInfoProvider zkEnsembleInfoProvider,
      ZooKeeperSupportService zooKeeperSupportService,
      VerifyNoPendingConfigurationChanges verifyNoPendingConfigChanges,
      TopologyService topologyService,
      JobStepRunner jobStepRunner,
      ReconfigureJob reconfigureJob,
      StopServerJob stopServerJob,
      ObjectMapper objectMapper) {
    super(jobStepRunner);
    m_ensembleInfoProvider = zkEnsembleInfoProvider;

    m_cleanupOperation = cleanupOperation;
    m_zooKeeperSupportService = zooKeeperSupportService;
    m_verifyNoPendingConfigChanges = verifyNoPendingConfigChanges;
    m_topologyService = topologyService;

    m_reconfigureJob = reconfigureJob;
    m_objectMapper = objectMapper;
    m_stopServerJob = stopServerJob;
  }

  @Override
  public String getType() {
    return JobDefinitions.CleanupZooKeeperJob.toString();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // Parsing happens before any step runs, so malformed args fail the job before the server is
    // touched; deserializeInput rethrows checked parse errors wrapped in RuntimeException.
    CleanupZooKeeperJobParam param = deserializeInput(jobInfo.getArgs());

    // Both checks run as one step; any pending configuration or topology change aborts the job
    // before the server is stopped and before the ensemble id is chosen.
    m_stepRunner.runStep(jobInfo, CleanupZooKeeperSteps.VerifyNoPendingChangesStep, Collections.emptyList(), () -> {
      m_verifyNoPendingConfigChanges.validateConfiguration();
      m_topologyService.validateNoPendingTopologyChanges();
    });

    // The server is stopped before the topology edit, so the ensemble is removed while services
    // are down.
    m_stopServerJob.run(jobInfo);

    // The id comes from the provider only after the server has been stopped, and the same final
    // value is used for both the step's argument list and the cleanup call.
    final int ensembleIdToCleanup = m_ensembleInfoProvider.getNextToggledEnsembleId();
    LOGGER.info("Removing zookeeper with ensemble id {}", ensembleIdToCleanup);

    // The step arguments carry the id as text, so an ensemble id of 2 is recorded as the
    // single-element list ["2"]; the anonymous ArrayList subclass fills it in an instance
    // initializer.
    m_stepRunner.runStep(jobInfo, CleanupZooKeeperSteps.RemoveZookeeperFromTopology, new ArrayList<String>() {
      {
        add(String.valueOf(ensembleIdToCleanup));
      }
    }, () -> {
      // The ignore set is the one given to serializeInput, passed through unchanged to the cleanup
      // operation.
      m_cleanupOperation.run(ensembleIdToCleanup, param.getIgnoreNodeStatus());
    });

    // Reconfiguration is the last part of the job and runs only after the topology edit step has
    // returned.
    m_reconfigureJob.run(jobInfo);
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // The total must match what run executes: this job's own step enum, plus every step of the
    // reconfigure and stop-server jobs. If run gains or loses a step or nested job, this sum has
    // to change with it.
    return CleanupZooKeeperSteps.values().length +
        m_reconfigureJob.getTotalSteps() + m_stopServerJob.getTotalSteps(jobInfo);
  }

  /**
   * The timeout is fixed and ignores the serialized arguments.
   */
  private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(45);

  public Duration getDefaultTimeout(String serializedJobArgs) {
    return DEFAULT_TIMEOUT;
  }

  public String serializeInput(List<Object> args) throws Exception {

    // Exactly one argument is accepted, and it must be a Set; anything else fails with
    // IllegalArgumentException before serialization.
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);

    Preconditions.checkArgument(args.get(0) instanceof Set<?>);

    @SuppressWarnings("unchecked")
    Set<HostIdentifier> ignoreNodeStatus = (Set<HostIdentifier>) args.get(0);
    CleanupZooKeeperJobParam params = new CleanupZooKeeperJobParam(ignoreNodeStatus);

    // This JSON is what deserializeInput parses back into CleanupZooKeeperJobParam when the job
    // runs.
    return m_objectMapper.writeValueAsString(params);
  }

  public CleanupZooKeeperJobParam deserializeInput(String serialized) {
    try {
      return m_objectMapper.readValue(serialized, CleanupZooKeeperJobParam.class);
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
}
