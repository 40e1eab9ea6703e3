/*
 * Runs an asynchronous ZooKeeper ensemble toggle as a job with tracked steps. run first parses the
 * stored arguments, then runs the check step, hands the same job info to StopServerJob, and
 * finally tells SwitchZooKeeperOperation to switch to the ensemble id reported as next.
 * serializeInput and deserializeInput convert between the caller's single set of host identifiers
 * and the JSON string kept as the job's arguments. getTotalSteps adds the stop job's count to this
 * job's own, so progress covers both.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ToggleZookeeperSteps;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.zookeeper.SwitchZooKeeperOperation;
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

/**
 * Job handling the toggling of the ZooKeeper ensembles: stops the server, verifies
 * that there are no pending changes, then runs the ZK toggle.
 */
@Component
public class ToggleZooKeeperJob extends JobType {

  private final SwitchZooKeeperOperation m_switchOperation;
  private final ZooKeeperEnsembleInfoProvider m_ensembleInfoProvider;
  private final ZooKeeperSupportService m_zooKeeperSupportService;
  private final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigChanges;
  private final TopologyService m_topologyService;
  private final StopServerJob m_stopServerJob;
  private final ObjectMapper m_objectMapper;

  private final static Logger LOGGER = LoggerFactory.getLogger(ToggleZooKeeperJob.class);
  // Timeout for the Toggle ZK Ensemble job.
  private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(10);

  @Autowired
  public ToggleZooKeeperJob(
      SwitchZooKeeperOperation switchOperation,
      ZooKeeperEnsembleInfoProvider zkEnsembleInfoProvider,
      ZooKeeperSupportService zooKeeperSupportService,
      VerifyNoPendingConfigurationChanges verifyNoPendingConfigChanges,
      TopologyService topologyService,
      StopServerJob stopServerJob,
      JobStepRunner jobStepRunner,
      ObjectMapper objectMapper) {
    // The base JobType keeps this runner; run reaches it as m_stepRunner for each of its steps.
    super(jobStepRunner);

    m_ensembleInfoProvider = zkEnsembleInfoProvider;
    m_switchOperation = switchOperation;
    m_zooKeeperSupportService = zooKeeperSupportService;
    m_verifyNoPendingConfigChanges = verifyNoPendingConfigChanges;
    m_topologyService = topologyService;
    m_stopServerJob = stopServerJob;
    m_objectMapper = objectMapper;
  }

  @Override
  public String getType() {
    return JobDefinitions.ToggleZooKeeperJob.toString();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // Validates the job arguments
    deserializeInput(jobInfo.getArgs());

    m_stepRunner.runStep(
        jobInfo,
        ToggleZookeeperSteps.VerifyNoPendingChangesStep,
        Collections.emptyList(),
        () -> {
          // Both checks must pass before the toggle. An exception here ends the job before the
          // server is stopped, with the ensemble unchanged.
          m_verifyNoPendingConfigChanges.validateConfiguration();
          m_topologyService.validateNoPendingTopologyChanges();
        });

    // Stopping the server runs after the pending-change check, so a refused toggle leaves the
    // server running.
    m_stopServerJob.run(jobInfo);

    // Both ids are read only after the server has stopped, and only the target id is passed to the
    // switch.
    int targetEnsembleId = m_ensembleInfoProvider.getNextToggledEnsembleId();
    int currentEnsembleId = m_ensembleInfoProvider.getProductionEnsembleId();

    // Holds the current id, then the target id, as the main step's message data; a move from
    // ensemble 1 to 2 gives ["1", "2"].
    List<String> messageData = new ArrayList<String>() {
        {
          add(String.valueOf(currentEnsembleId));
          add(String.valueOf(targetEnsembleId));
        }
      };

    m_stepRunner.runStep(
      jobInfo,
      ToggleZookeeperSteps.ToggleZooKeeperMainStep,
      messageData,
      () -> {
          // If the switch throws, nothing in this method restarts the server, so it stays stopped
          // after a failed toggle.
          m_switchOperation.run(targetEnsembleId);
    });
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Counts every value of the step enum, not just the two run uses; with a two-value enum and a
    // stop job reporting three steps, the total is 2 + 3 = 5.
    int toggleZkSteps = ToggleZookeeperSteps.values().length;

    int serverShutdownSteps = m_stopServerJob.getTotalSteps(jobInfo);
    return toggleZkSteps + serverShutdownSteps;
  }

  /**
   * The serialized arguments are ignored, so every toggle job gets the fixed ten-minute limit.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
    return DEFAULT_TIMEOUT;
  }

  /**
   * Expects exactly one argument that is a Set; a null list, another count or another type fails
   * Preconditions with IllegalArgumentException. The cast is unchecked, so the element types are
   * not verified before Jackson writes them.
   */
  public String serializeInput(List<Object> args) throws Exception {
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);

    Preconditions.checkArgument(args.get(0) instanceof Set<?>);

    @SuppressWarnings("unchecked")
    Set<HostIdentifier> ignoreNodeStatus = (Set<HostIdentifier>) args.get(0);
    ToggleZooKeeperJobParam params = new ToggleZooKeeperJobParam(ignoreNodeStatus);
    return m_objectMapper.writeValueAsString(params);
  }

  /**
   * Unchecked exceptions from Jackson pass through unchanged, while checked ones, such as an
   * IOException on malformed JSON, are wrapped in RuntimeException so the method declares none.
   */
  public ToggleZooKeeperJobParam deserializeInput(String serialized) {
    try {
      return m_objectMapper.readValue(serialized, ToggleZooKeeperJobParam.class);
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

}
