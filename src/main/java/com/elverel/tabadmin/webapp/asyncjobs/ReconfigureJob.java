/*
 * Reconfigures the cluster's services as an async job by turning JSON job arguments into a
 * ReconfigureJobParam and routing them through runInternal. That method either promotes the
 * pending configuration or just triggers a reconfigure, then waits on ServiceStatusWatcher using
 * the configuration mtime that step returns. When services are to be stopped, it first records
 * which services the topology has enabled, runs StopServerJob, reconfigures, and then re-enables
 * and waits only for those recorded services. The public run variants differ only in the two
 * boolean flags they pass, and all share the step runner, so their steps report progress to the
 * same job.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ReconfigureSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StartServerSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StopServerSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reconfigures the Tableau Server cluster by stopping services,
 * configuring services, and then starting services again.
 */
@Component
public class ReconfigureJob extends JobType {

  private final Duration m_defaultTimeout;
  private final ConfigurationService m_configurationService;
  private final ServiceStatusWatcher m_statusWatcher;
  private final TopologyService m_topologyService;
  private final StopServerJob m_stopServerJob;
  private final IConfiguration m_config;
  private final ObjectMapper m_objectMapper;

  /**
   * Construct ReconfigureJob
   *
   * @param jobStepRunner
   * @param configurationService
   * @param serviceStatusWatcher
   * @param timeoutService
   * @param topologyService
   * @param stopServerJob
   * @param config
   * @param objectMapper
   */
  @Autowired
  public ReconfigureJob(
      final JobStepRunner jobStepRunner,
      final ConfigurationService configurationService,
      final ServiceStatusWatcher serviceStatusWatcher,
      final TimeoutService timeoutService,
      final TopologyService topologyService,
      final StopServerJob stopServerJob,
      final IConfiguration config,
      final ObjectMapper objectMapper) {

    super(jobStepRunner);

    m_configurationService = configurationService;
    m_statusWatcher = serviceStatusWatcher;
    // Computed once at construction as the sum of the configuration and start-server timeouts, so
    // a 30 minute configuration timeout plus a 20 minute start timeout gives 50 minutes for every
    // job, whatever its arguments.
    m_defaultTimeout =
        timeoutService.getServiceConfigurationTimeout()
            .plus(timeoutService.getStartServerTimeout());
    m_topologyService = topologyService;
    m_stopServerJob = stopServerJob;
    m_config = config;
    m_objectMapper = objectMapper;
  }

  /** {@inheritDoc} */
  @Override
  public String getType() {
    return JobDefinitions.ReconfigureJob.toString();
  }

  /** {@inheritDoc} */
  @Override
  public void run(AsyncJobType jobInfo) throws Exception {

    // Only the two flags are taken here; runInternal deserializes the same arguments again to read
    // the set of nodes whose status is ignored.
    final ReconfigureJobParam input = deserializeInput(m_objectMapper, jobInfo.getArgs());

    runInternal(jobInfo, input.getUpdateConfiguration(), input.getStopServices());
  }

  public void runWithAlreadyStoppedServer(AsyncJobType jobInfo) throws Exception {

    runInternal(jobInfo, /* Only trigger reconfigure */ false, /* Don't stop service */ false);
  }

  public void runUpdateConfigurationWithAlreadyStoppedServer(AsyncJobType jobInfo) throws Exception {

    runInternal(jobInfo, /* Full reconfigure of services */ true, /* Don't stop service */ false);
  }

  public void runUpdateConfiguration(AsyncJobType jobInfo) throws Exception {

    runInternal(jobInfo, /* Full reconfigure of services */ true, /* Stop service */ true);
  }

  private void runInternal(AsyncJobType jobInfo, boolean updateConfiguration, boolean stopServices) throws Exception {

    final ReconfigureJobParam input = deserializeInput(m_objectMapper, jobInfo.getArgs());
    // Nodes in this set are left out of every status wait below, so a node that never reports
    // cannot hold up the job.
    final Set<HostIdentifier> ignoreNodeStatus = input.getIgnoreNodeStatus();

    if (!stopServices) {
      // Without stopping, services pick up the configuration while still running, and only the
      // configure wait follows; no enable or start steps are run.
      long mtime = updateConfigurationInternal(jobInfo, updateConfiguration);

      m_stepRunner.runStep(jobInfo, ReconfigureSteps.WaitForConfigure,
          Collections.emptyList(),
          () -> m_statusWatcher.getBuilder()
               .withMTime(mtime)
               .withServiceFilter((nodeId, service) -> !ignoreNodeStatus.contains(new HostIdentifier(nodeId)))
               .waitForServices()
      );

    } else {
      // get the set of services that were running before the stop operation.
      final BiPredicate<String, ServiceIdentity> startedServices = getStartedServiceFilter();

      m_stopServerJob.run(jobInfo);

      long mtime = updateConfigurationInternal(jobInfo, updateConfiguration);

      m_stepRunner.runStep(jobInfo, ReconfigureSteps.WaitForConfigure,
          Collections.emptyList(),
          () -> m_statusWatcher.getBuilder()
               .withMTime(mtime)
               .withServiceFilter((nodeId, service) -> !ignoreNodeStatus.contains(new HostIdentifier(nodeId)))
               .waitForServices()
      );

      // Services whose node and identity did not match the recorded predicate are left as they
      // are, so services that were disabled before the job stay disabled.
      m_stepRunner.runStep(jobInfo, StartServerSteps.EnableAllServices,
          Collections.emptyList(),
          () -> this.m_topologyService.enableMaintenanceInstances(startedServices)
      );

      // No mtime is given here, so this wait is not tied to the configuration version used by the
      // earlier wait.
      m_stepRunner.runStep(jobInfo, StartServerSteps.StartAllServices,
          Collections.emptyList(),
          () -> m_statusWatcher.getBuilder()
            .withServiceFilter((nodeId, service) -> !ignoreNodeStatus.contains(new HostIdentifier(nodeId)))
            .waitForServices()
      );
    }
  }

  /**
   * Returns the configuration mtime that the following WaitForConfigure step waits for; exactly
   * one of ConfigureServices or TriggerReconfigure runs per call.
   */
  private long updateConfigurationInternal(AsyncJobType jobInfo, boolean updateConfiguration) throws Exception {
    // Promote pending config to requested (all nodes) as a separate step
    if(updateConfiguration) {
      return m_stepRunner.runStep(jobInfo, ReconfigureSteps.ConfigureServices,
          Collections.emptyList(),
          () -> {
            // Promoting returns a version string, which is then mapped to its mtime so the watcher
            // can match services against that configuration.
            final String version = m_configurationService.promotePendingSetRequestedAndUpdateNodes();
            return m_configurationService.getConfigMtime(version);
          }
      );
    }

    return  m_stepRunner.runStep(jobInfo, ReconfigureSteps.TriggerReconfigure,
        Collections.emptyList(),
        m_configurationService::triggerReconfigure
    );
  }

  /**
   * This function finds every service that is currently enabled in the topology and returns a BiPredicate
   * that tells us whether a nodeId and serviceIdentity should be enabled and started again later.
   * 
   * @return A BiPredicate that will return true if serviceIdentity is on nodeId and was enabled before this operation,
   *     false if not.
   */
  private BiPredicate<String,ServiceIdentity> getStartedServiceFilter() {
    final TopologyDeployment topology = TopologyDeployment.enumerateServicesOnNodes(m_topologyService);
    // Starts as a predicate that is always false and grows by one OR clause per enabled service;
    // with node n1 running A enabled and B disabled, the result is true only for (n1, A), and an
    // empty topology gives a predicate that rejects everything.
    BiPredicate<String, ServiceIdentity> startedServices = (id, service) -> false;
    for (NodeIdentifier node : topology.getNodeIdentifiers())
      for (ControllerRequestedService service : topology.getServicesOnNode(node.getId())) {
        if (service.getRequestedDeploymentState().equals(ControllerRequestedService.ControllerRequestedServiceState.ENABLED)) {
          startedServices = startedServices.or((id, serviceIdentity) -> node.getId().equals(id) && service.getServiceIdentity().equals(serviceIdentity));
        }
      }
    return startedServices;
  }

  /** {@inheritDoc} */
  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Ignores the job arguments and always counts the stopping path, the largest total.
    return getTotalSteps();
  }

  /** Get the total number of steps for the job
   * @param stopServices
   */
  public int getTotalSteps(boolean stopServices) {
    if (!stopServices) {
      // One is taken off the configuration steps because only one of ConfigureServices and
      // TriggerReconfigure runs per job; the stopping path adds every start and stop step on top.
      return ReconfigureSteps.values().length -1;
    }
    return ReconfigureSteps.values().length - 1 + StartServerSteps.values().length + StopServerSteps.values().length;
  }

  /** Get the total number of steps for the job */
  public int getTotalSteps() {
    return getTotalSteps(true);
  }

  public String serializeInput(final List<Object> arguments) throws Exception {
    // Arguments for this job are never serialized through this method; any call fails.
    throw new UnsupportedOperationException();
  }

  public static ReconfigureJobParam deserializeInput(final ObjectMapper mapper, final String args) {
    Preconditions.checkNotNull(mapper, "mapper can't be null");

    // Null or empty arguments give a default parameter with an empty ignore set and the fixed
    // flags false and true instead of failing.
    if (Strings.isNullOrEmpty(args)) {
      return new ReconfigureJobParam(Collections.emptySet(), false, true);
    }
    try {
      return mapper.readValue(args, ReconfigureJobParam.class);
    } catch (Exception e) {
      // Unchecked exceptions from Jackson pass through unchanged, while checked ones are wrapped
      // so the method needs no throws clause.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_defaultTimeout;
  }
}
