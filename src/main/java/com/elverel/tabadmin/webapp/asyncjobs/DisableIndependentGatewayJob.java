/*
 * Disables the independent gateways as a series of job steps. First it verifies that there are no
 * pending changes and reads the current standalone gateway group from the requested configuration.
 * It then removes the gateway from the pending topology, sets the pending configuration for
 * disabling, and applies the pending changes. If any of those three steps throws, it puts the
 * gateway back into a new pending deployment, restores the cached group into the pending
 * configuration, applies both, and rethrows the original exception.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.DisableIndependentGatewayJobSteps;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DisableIndependentGatewayJob extends AbstractIndependentGatewayJob {
    /**
     * One logger for the whole class. It is returned by getLogger and also used directly in
     * rollback.
     */
    private static Logger s_logger = LoggerFactory.getLogger(DisableIndependentGatewayJob.class);

    @Autowired
    public DisableIndependentGatewayJob(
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
            DeploymentHelper deploymentHelper
    ) {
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
                deploymentHelper
        );
    }

    /**
     * Overrides the parent's logger hook, so any parent code that calls getLogger logs under this
     * class.
     */
    @Override
    Logger getLogger() {
        return s_logger;
    }

    @Override
    public String getType() {
        return JobDefinitions.DisableIndependentGatewaysJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {

        // This step runs outside the try block below, so if it fails the job stops before anything
        // changes and no rollback steps are reported.
        m_stepRunner.runStep(
                jobInfo,
                DisableIndependentGatewayJobSteps.VerifyNoPendingChanges,
                ImmutableList.of(),
                () -> {
                    verifyNoPendingChanges();
                });

        // Cache the current group type for rollback use
        StandaloneGatewayGroupType gatewayGroupType =
                m_mapper.readValue(
                        m_configurationService.getRequestedConfiguration().
                                getString("gateway.sg.gateways"),
                        StandaloneGatewayGroupType.class);

        // The gateway group is read before this point, so a missing or unparsable value fails the
        // job without a rollback. Only the three steps inside this block are covered.
        try {

            m_stepRunner.runStep(
                    jobInfo,
                    DisableIndependentGatewayJobSteps.RemoveGateway,
                    ImmutableList.of(),
                    () -> removeStandaloneGatewayFromPending(false));

            m_stepRunner.runStep(
                    jobInfo,
                    DisableIndependentGatewayJobSteps.Configure,
                    ImmutableList.of(),
                    () -> {
                        configurePendingConfigurationForDisable();
                    });

            // Applying runs last, so the pending topology and configuration changes made by the
            // two steps above are both in place when it runs. Optional.empty() passes no extra
            // deployment, unlike the call in rollback.
            m_stepRunner.runStep(
                    jobInfo,
                    DisableIndependentGatewayJobSteps.ApplyPendingChanges,
                    ImmutableList.of(),
                    () -> {
                        applyPendingChanges(jobInfo, Optional.empty());
                    });

        } catch (Exception e) {
            // Rollback markers run as steps with no action, only so progress is reported.
            m_stepRunner.runStep(
                    jobInfo,
                    DisableIndependentGatewayJobSteps.StartRollback,
                    ImmutableList.of(),
                    () -> {});

            // If rollback itself throws, that exception propagates instead of the original one,
            // and the FinishRollback step is never reported.
            rollback(jobInfo, gatewayGroupType);

            m_stepRunner.runStep(
                    jobInfo,
                    DisableIndependentGatewayJobSteps.FinishRollback,
                    ImmutableList.of(),
                    () -> {});

            // The original exception is rethrown after rollback, so the job still fails.
            throw e;
        }
    }

    @VisibleForTesting
    protected void rollback(AsyncJobType jobInfo, StandaloneGatewayGroupType standaloneGatewayGroupType) throws Exception {
        s_logger.info("In rollback()");

        // The gateway is added back to a fresh deployment, which is passed to applyPendingChanges
        // so it knows what to restore.
        TopologyDeployment pendingTopology = new TopologyDeployment();
        addStandaloneGatewayToPending(pendingTopology);
        // This uses the group type read before any change, so the pending configuration goes back
        // to what was requested when the job started.
        configurePendingConfigurationForEnable(standaloneGatewayGroupType);
        applyPendingChanges(jobInfo, Optional.of(pendingTopology));
    }

    public String serializeInput(List<Object> args) throws Exception {
        return null;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
        // Two steps, presumably StartRollback and FinishRollback, are not counted on a normal run;
        // the reconfigure job's steps are added because applyPendingChanges runs them.
        return DisableIndependentGatewayJobSteps.values().length - 2
                + m_reconfigureJob.getTotalSteps(jobInfo);
    }

    /**
     * The serialized arguments are ignored, so every run of this job gets the same timeout from
     * the timeout service.
     */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getIndependentGatewaysJobTimeout();
    }
}
