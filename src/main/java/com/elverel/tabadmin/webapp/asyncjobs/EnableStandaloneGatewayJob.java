/*
 * Turns on a standalone gateway as a background job and undoes its own changes on failure. run
 * decodes the parameters, checks the license and verifies nothing is pending. In order, it then
 * adds the gateway to the pending topology, puts the requested gateway group into the pending
 * configuration, and applies the pending changes. If any of those three steps throws, it records a
 * start marker step, removes the gateway from pending topology and configuration, applies that
 * topology, records a finish marker and rethrows. The injected services and shared helpers come
 * from AbstractIndependentGatewayJob; this class supplies the sequence, its step enum, the logger
 * and the timeout.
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
import com.elverel.tabadmin.webapp.asyncjobs.steps.EnableStandaloneGatewayJobSteps;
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

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EnableStandaloneGatewayJob extends AbstractIndependentGatewayJob {

  private static Logger s_logger = LoggerFactory.getLogger(EnableStandaloneGatewayJob.class);

  @Autowired
  public EnableStandaloneGatewayJob(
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
  Logger getLogger() {
    return s_logger;
  }

  @Override
  public String getType() {
    return JobDefinitions.EnableStandaloneGatewayJob.toString();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // Read before the license check, so bad JSON fails the job ahead of the licensing error.
    EnableStandaloneGatewayJobParam params =
        m_mapper.readValue(
            jobInfo.getArgs(),
            EnableStandaloneGatewayJobParam.class);

    // Checked before any step runs, so an unlicensed server fails with no step recorded and no
    // rollback.
    if (!m_productKeyService.isLicensedForITManagementBundle()) {
      throw new InsufficientLicenseException(
          CommonErrorCode.UNLICENSED_SERVER,
          "The server is not licensed for the Server Management Add-on, which includes support for "
          + "standalone gateway.");
    }

    // Sits outside the try block, so a failure here ends the job without running the rollback
    // steps.
    m_stepRunner.runStep(
        jobInfo,
        EnableStandaloneGatewayJobSteps.VerifyNoPendingChanges,
        ImmutableList.of(),
        () -> verifyNoPendingChanges());
    try {
      // The same deployment instance is handed to both the add step and the apply step, so what
      // the add step records is what gets applied.
      TopologyDeployment standaloneGatewayDeployment = new TopologyDeployment();
      m_stepRunner.runStep(
          jobInfo,
          EnableStandaloneGatewayJobSteps.AddStandaloneGateway,
          ImmutableList.of(),
          () -> addStandaloneGatewayToPending(standaloneGatewayDeployment));
      // Runs only after the gateway has been added to the pending topology, and takes the group
      // from the decoded parameters.
      m_stepRunner.runStep(
          jobInfo,
          EnableStandaloneGatewayJobSteps.ConfigureStandaloneGateway,
          ImmutableList.of(),
          () -> configurePendingConfigurationForEnable(params.getStandaloneGatewayGroup()));
      m_stepRunner.runStep(
          jobInfo,
          EnableStandaloneGatewayJobSteps.ApplyPendingChanges,
          ImmutableList.of(),
          () -> applyPendingChanges(jobInfo, Optional.of(standaloneGatewayDeployment)));
    } catch (Exception e) {
      // An empty step that only marks in the job's progress that rollback has begun.
      m_stepRunner.runStep(
          jobInfo,
          EnableStandaloneGatewayJobSteps.StartRollback,
          ImmutableList.of(),
          () -> {});
      // Rollback the items that may have been updated.
      rollback(jobInfo, params);
      // Like StartRollback, an empty marker step, recorded once rollback returns. If rollback
      // itself throws, that exception leaves run in place of e and this marker is never recorded.
      m_stepRunner.runStep(
          jobInfo,
          EnableStandaloneGatewayJobSteps.FinishRollback,
          ImmutableList.of(),
          () -> {});
      // We are done with the rollback. So re-throw the original exception.
      throw e;
    }
  }

  /**
   * Rollback the steps
   * - 2. add standalone gateway to pending
   * - 3. configure standalone gateway in pending configuration
   */
  @VisibleForTesting
  protected void rollback(AsyncJobType jobInfo, EnableStandaloneGatewayJobParam params)
      throws Exception {
    // Undoes the forward path by removing the gateway from the pending topology and clearing its
    // pending configuration. It then applies the resulting topology through the same
    // applyPendingChanges that the forward path uses.
    s_logger.info("In rollback()");
    // Step 2: remove standalone gateway from pending
    TopologyDeployment pendingTopology = removeStandaloneGatewayFromPending(true);
    // Step 3: remove standalone gateway from pending configuration
    configurePendingConfigurationForDisable();
    // Step 4: apply rollback pending topology change
    applyPendingChanges(jobInfo, Optional.of(pendingTopology));
  }

  public String serializeInput(List<Object> args) throws Exception {
    // A null list throws NullPointerException on size(). A list of any other length, or one whose
    // element is not an EnableStandaloneGatewayJobParam, gets IllegalArgumentException.
    if (args.size() != 1) {
      throw new IllegalArgumentException("Only one argument expected");
    }
    Object arg1 = args.get(0);
    if (!(arg1 instanceof EnableStandaloneGatewayJobParam)) {
      throw new IllegalArgumentException("Argument must be a EnableStandaloneGatewayJobParam");
    }
    EnableStandaloneGatewayJobParam param = (EnableStandaloneGatewayJobParam) arg1;
    return m_mapper.writeValueAsString(param);
  }

  /**
   * The marker steps run only on failure. For example, six enum values and ten reconfigure steps
   * give 6 - 2 + 10 = 14.
   */
  @Override
  public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
    // The two rollback steps are not counted
    return EnableStandaloneGatewayJobSteps.values().length
        - 2
        + m_reconfigureJob.getTotalSteps(jobInfo);
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getIndependentGatewaysJobTimeout();
  }
}
