/*
 * Runs an asynchronous job that moves the coordination service to a new set of hosts. It first
 * checks for pending configuration and topology changes. It then reads and validates the requested
 * hosts from the job's JSON arguments, stops the server through the stop-server job, and picks the
 * next toggled ensemble id. That one id drives three steps in order: deploy the new ensemble,
 * import data, and switch to it. Each step goes through the shared step runner with the id as
 * message data.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.topology.ServiceState;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ReconfigZooKeeperSteps;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.zookeeper.DeployZooKeeperOperation;
import com.elverel.tabadmin.webapp.zookeeper.MigrateZooKeeperDataOperation;
import com.elverel.tabadmin.webapp.zookeeper.SwitchZooKeeperOperation;
import com.elverel.tabadmin.webapp.zookeeper.ZooKeeperEnsembleInfoProvider;
import com.elverel.tabadmin.webapp.zookeeper.ZooKeeperSupportService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReconfigureZooKeeperJob extends JobType {

  /**
   * Returned by getDefaultTimeout whatever the job arguments are.
   */
  private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(45);
  /**
   * Only ensemble sizes of one, three or five pass the size check; for example, two or four hosts
   * are rejected.
   */
  private static final Set<Integer> VALID_NUMBER_OF_HOSTS = ImmutableSet.of(1, 3, 5);

  private final ServiceState m_serviceState;
  private final TopologyService m_topologyService;
  private final ZooKeeperEnsembleInfoProvider m_ensembleInfoProvider;
  private final ZooKeeperSupportService m_zooKeeperSupportService;
  private final DeployZooKeeperOperation m_deployOperation;
  private final MigrateZooKeeperDataOperation m_migrateOperation;
  private final SwitchZooKeeperOperation m_switchOperation;
  private final ObjectMapper m_objectMapper;
  private final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigChanges;
  private final StopServerJob m_stopServerJob;

  @Autowired
  public ReconfigureZooKeeperJob(ServiceState serviceState,
                                 ZooKeeperEnsembleInfoProvider zkEnsembleInfoProvider,
                                 ZooKeeperSupportService zooKeeperSupportService,
                                 DeployZooKeeperOperation deployOperation,
                                 MigrateZooKeeperDataOperation migrateOperation,
                                 SwitchZooKeeperOperation switchOperation,
                                 ObjectMapper objectMapper,
                                 VerifyNoPendingConfigurationChanges verifyNoPendingConfigChanges,
                                 TopologyService topologyService,
                                 StopServerJob stopServerJob,
                                 JobStepRunner jobStepRunner) {
    super(jobStepRunner);

    m_serviceState = serviceState;
    m_ensembleInfoProvider = zkEnsembleInfoProvider;
    m_zooKeeperSupportService = zooKeeperSupportService;
    m_deployOperation = deployOperation;
    m_migrateOperation = migrateOperation;
    m_switchOperation = switchOperation;
    m_objectMapper = objectMapper;
    m_verifyNoPendingConfigChanges = verifyNoPendingConfigChanges;
    m_topologyService = topologyService;
    m_stopServerJob = stopServerJob;
  }

  @Override
  public String getType() {
    return JobDefinitions.ReconfigureZooKeeperJob.toString();
  }

  @Override
  public void run(final AsyncJobType jobInfo) throws Exception {
    // Both checks run together as the first step, ahead of host validation and the server stop.
    m_stepRunner.runStep(jobInfo, ReconfigZooKeeperSteps.VerifyNoPendingChangesStep, Collections.emptyList(), (IRunnableThatThrows) () -> {
      m_verifyNoPendingConfigChanges.validateConfiguration();
      m_topologyService.validateNoPendingTopologyChanges();
    });

    // The requested hosts are checked before the server is stopped, so invalid hosts leave the
    // server running.
    final ReconfigureZooKeeperJobParam params = deserializeInput(jobInfo.getArgs());
    final Set<HostIdentifier> hostsToDeploy = getValidatedAndSanitizedHosts(jobInfo);

    // The stop job reports its own steps under the same jobInfo, which is why getTotalSteps adds
    // its step count.
    m_stopServerJob.run(jobInfo);
    // Fetched once, after the stop, and captured by all three step lambdas below, so deploy,
    // import and switch all act on the same ensemble id.
    final int targetEnsembleId = m_ensembleInfoProvider.getNextToggledEnsembleId();
    // A one-element list holding the target id as text, passed unchanged to each of the three
    // steps as message data.
    final List<String> messageData = new ArrayList<String>() {{ add(String.valueOf(targetEnsembleId)); }};

    m_stepRunner.runStep(jobInfo, ReconfigZooKeeperSteps.DeployNewEnsemble, messageData, (IRunnableThatThrows) () -> {
      // The ignore-node-status flag from the job arguments is passed straight through to the
      // deploy operation with the validated hosts.
      m_deployOperation.run(targetEnsembleId, hostsToDeploy, params.getIgnoreNodeStatus());
    });

    m_stepRunner.runStep(jobInfo, ReconfigZooKeeperSteps.ImportData, messageData, (IRunnableThatThrows) () -> {
      // Runs only after the deploy step has returned, against the same target ensemble id.
      m_migrateOperation.run(targetEnsembleId);
    });

    m_stepRunner.runStep(jobInfo, ReconfigZooKeeperSteps.SwitchToNewEnsemble, messageData, (IRunnableThatThrows) () -> {
      // Last step, reached only after the data import step.
      m_switchOperation.run(targetEnsembleId);
    });
  }

  /**
   * Checks that the job parameters name a valid number of hosts, that all of them belong to
   * the server, and that they differ from the current coordination service ensemble.
   */
  private Set<HostIdentifier> getValidatedAndSanitizedHosts(final AsyncJobType jobInfo)
    throws Exception {
    final ReconfigureZooKeeperJobParam params = deserializeInput(jobInfo.getArgs());
    Set<HostIdentifier> hostsToDeploy = params.getHosts();

    // A null hosts set fails with IllegalArgumentException before its size is read.
    Preconditions.checkArgument(hostsToDeploy != null, "hosts cannot be null");

    // Size counts distinct hosts in the set; a size of 0, 2 or 4 makes checkArgument throw
    // IllegalArgumentException with the message below.
    final int size = hostsToDeploy.size();
    Preconditions.checkArgument(
      VALID_NUMBER_OF_HOSTS.contains(size),
      String.format("Invalid number of hosts: %d. The number of hosts should be 1, 3, or 5", size));

    validateHosts(hostsToDeploy);

    // The set from the parameters is returned as it is, with no copying or reordering.
    return hostsToDeploy;
  }

  private void validateHosts(Set<HostIdentifier> hostsToCheck) throws Exception {
    Set<HostIdentifier> allValidHosts = m_serviceState.getAllHosts();
    // Sets.difference gives requested hosts missing from the server's hosts; for example,
    // requested {a, b, c} against server hosts {a, b} leaves {c} and the job throws.
    Set<HostIdentifier> invalidHosts = Sets.difference(hostsToCheck, allValidHosts);

    if(!invalidHosts.isEmpty()) {
      //Hosts provided includes hosts not yet part of Tableau Server
      throw new RuntimeException(
        String.format("Found hosts not recoginized as part of Tableau server: %s", invalidHosts));
    }

    Set<HostIdentifier> currentHosts = m_serviceState.getZookeepers();
    // Only an exact match is rejected: a requested set that overlaps the current ensemble but
    // differs by one host still passes.
    if(hostsToCheck.equals(currentHosts)) {
      //user provided hosts that are currently in service
      throw new RuntimeException("Specified nodes are already running coordination service.");
    }
  }

  private ReconfigureZooKeeperJobParam deserializeInput(String serialized) {
    try {
      return m_objectMapper.readValue(serialized, ReconfigureZooKeeperJobParam.class);
    }
    catch(Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Accepts exactly one argument, a ReconfigureZooKeeperJobParam, and writes it as the JSON that
   * deserializeInput reads back; any other count or type throws IllegalArgumentException.
   */
  public String serializeInput(List<Object> args)
    throws Exception {
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    Preconditions.checkArgument(args.get(0) instanceof ReconfigureZooKeeperJobParam);

    return m_objectMapper.writeValueAsString(args.get(0));
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Counts every ReconfigZooKeeperSteps value plus the stop job's steps for the same jobInfo,
    // matching both sets of steps that run reports.
    return ReconfigZooKeeperSteps.values().length
            + m_stopServerJob.getTotalSteps(jobInfo);
  }

  /**
   * The serialized arguments are ignored; every job of this type gets the 45-minute default.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
       return DEFAULT_TIMEOUT;
  }
}
