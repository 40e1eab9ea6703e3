/*
 * Runs a job that replaces the standalone gateway group configuration and applies it, restoring
 * the earlier group if either step fails. run parses the job arguments, refuses to go on without
 * the management bundle license, checks for pending changes, and takes a snapshot of the currently
 * requested gateway group before changing anything. Updating and applying go through helpers
 * inherited from AbstractIndependentGatewayJob. On failure, the snapshot is written back with
 * updateGateways and applied again between two marker steps, and the first exception is rethrown.
 * getTotalSteps leaves the two rollback markers out of the expected count.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.UpdateIndependentGatewaysJobSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayGroupType;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateIndependentGatewaysJob extends AbstractIndependentGatewayJob {

  private static Logger s_logger = LoggerFactory.getLogger(UpdateIndependentGatewaysJob.class);

  public UpdateIndependentGatewaysJob(
      JobStepRunner stepRunner,
      TimeoutService timeoutService,
      ObjectMapper mapper,
      TopologyService topologyService,
      ReconfigureJob reconfigureJob,
      ServiceStatusWatcher serviceStatusWatcher,
      ProductKeyService productKeyService,
      VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
      ConfigurationService configurationService,
      NodeInfoService nodeInfoService,
      ServiceEnvironment serviceEnvironment,
      TopologyStore topologyStore,
      ServerNodeStore serverNodeStore,
      TopologyValidator topologyValidator,
      DeploymentHelper deploymentHelper) {
    super(
        stepRunner,
        timeoutService,
        mapper,
        topologyService,
        reconfigureJob,
        serviceStatusWatcher,
        productKeyService,
        verifyNoPendingConfigurationChanges,
        configurationService,
        nodeInfoService,
        serviceEnvironment,
        topologyStore,
        serverNodeStore,
        topologyValidator,
        deploymentHelper);
  }

  @Override
  public String getType() {
    return JobDefinitions.UpdateIndependentGatewaysJob.toString();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // Parsing comes first, so malformed arguments fail before the license check and before any
    // step is run.
    UpdateIndependentGatewaysJobParam params =
        m_mapper.readValue(jobInfo.getArgs(), UpdateIndependentGatewaysJobParam.class);

    // The license is checked before any step runs, so an unlicensed server fails the job without
    // progress steps.
    if (!m_productKeyService.isLicensedForITManagementBundle()) {
      throw new InsufficientLicenseException(
          CommonErrorCode.UNLICENSED_SERVER,
          "The server is not licensed for the Server Management Add-on, "
          + "which includes support for standalone gateway.");
    }
    m_stepRunner.runStep(
        jobInfo,
        UpdateIndependentGatewaysJobSteps.VerifyNoPendingChanges,
        ImmutableList.of(),
        () -> {
          verifyNoPendingChanges();
        });

    // Snapshot of the group as currently requested, taken before UpdateGateways changes it;
    // rollback restores exactly this value. It is read outside the try, so a failure here ends the
    // job with no rollback.
    StandaloneGatewayGroupType group =
        m_mapper.readValue(
            m_configurationService.getRequestedConfiguration()
                .getString("gateway.sg.gateways"),
            StandaloneGatewayGroupType.class);
    try {
      // Created empty and given only to the forward apply step; rollback applies with
      // Optional.empty() instead.
      TopologyDeployment standaloneGatewayDeployment = new TopologyDeployment();
      m_stepRunner.runStep(
          jobInfo,
          UpdateIndependentGatewaysJobSteps.UpdateGateways,
          ImmutableList.of(),
          () -> {
            // The new group comes from the job arguments, not from the snapshot read above.
            updateGateways(params.getStandaloneGatewayGroup());
          });

      m_stepRunner.runStep(
          jobInfo,
          UpdateIndependentGatewaysJobSteps.ApplyChanges,
          ImmutableList.of(),
          () -> {
            applyPendingChanges(
                jobInfo,
                Optional.of(standaloneGatewayDeployment));
      });
    } catch (Exception e) {
      // StartRollback and FinishRollback do no work of their own; they only mark progress on
      // either side of the rollback.
      m_stepRunner.runStep(
          jobInfo,
          UpdateIndependentGatewaysJobSteps.StartRollback,
          ImmutableList.of(),
          () -> {});
      // If rollback itself throws, FinishRollback is skipped and that exception propagates in
      // place of e.
      rollback(jobInfo, group);
      m_stepRunner.runStep(
          jobInfo,
          UpdateIndependentGatewaysJobSteps.FinishRollback,
          ImmutableList.of(),
          () -> {});
      // Rethrowing keeps the job marked failed even when the rollback succeeded.
      throw e;
    }
  }

  /*
   * ROLLBACK PROCEDURE
   *
   * 1. The group argument is the original StandaloneGatewayGroupType
   *    that was in effect before we attempted the update.
   * 2. Restore the standalone gateway back to its original state (prior to this
   *    job being run) and then apply the changes to the cluster.
   */
  @VisibleForTesting
  void rollback(
      AsyncJobType jobInfo,
      StandaloneGatewayGroupType group) throws Exception {
    getLogger().info("In rollback()");
    // Restore standalone gateway to its original configuration
    updateGateways(group);
    // Apply the changes
    applyPendingChanges(jobInfo, Optional.empty());
  }

  public String serializeInput(List<Object> args) throws Exception {
    // A null list throws NullPointerException here rather than IllegalArgumentException.
    if (args.size() != 1) {
      throw new IllegalArgumentException("Only one argument expected");
    }
    Object arg1 = args.get(0);
    // instanceof is false for null, so a single null argument is also rejected here.
    if (!(arg1 instanceof UpdateIndependentGatewaysJobParam)) {
      throw new IllegalArgumentException("Argument must be a UpdateIndependentGatewayJobParam");
    }
    UpdateIndependentGatewaysJobParam param = (UpdateIndependentGatewaysJobParam) arg1;
    return m_mapper.writeValueAsString(param);
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
    // Subtracts the two rollback marker steps, which run only on failure, and adds the reconfigure
    // job's count; with the five steps used in run and a reconfigure count of 4, the total is 5 -
    // 2 + 4 = 7.
    return UpdateIndependentGatewaysJobSteps.values().length - 2 + /* steps for rollback */
        m_reconfigureJob.getTotalSteps(jobInfo);
  }

  /**
   * The argument string is ignored; the limit comes from TimeoutService.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getIndependentGatewaysJobTimeout();
  }

  @Override
  Logger getLogger() {
    return s_logger;
  }
}
