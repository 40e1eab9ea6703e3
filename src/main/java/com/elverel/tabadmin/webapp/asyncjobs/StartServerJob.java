/*
 * Starts every service instance in the cluster as a two-step asynchronous job. The first step
 * checks licenses against the enabled features and, for a self-managed external Postgres
 * repository, its version. Only if those checks pass does it enable every service instance through
 * the topology service. The second step waits on the ServiceStatusWatcher for user services and
 * forwards the watcher's progress counts to the job as delta notes. The callback is removed in a
 * finally block. The job takes no input, since serializeInput always throws, and it reports that
 * it can be cancelled while running.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.domain.exceptions.InvalidServiceVersionException;
import com.elverel.domain.exceptions.errorcodes.CommonErrorCode;
import com.elverel.domain.user.exceptions.InsufficientLicenseException;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StartServerSteps;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.security.KeyManagementDataActions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartServerJob extends JobType {
    private static Logger s_logger = LoggerFactory.getLogger(StartServerJob.class);
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final TimeoutService m_timeoutService;
    private final IConfiguration m_configuration;
    private final IProductKeyService m_productKeyService;
    private final KeyManagementDataActions m_keyManagementDataActions;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final ExternalRepositoryStateValidator m_externalRepositoryStateValidator;

    @Autowired
    public StartServerJob(TopologyService topologyService, ServiceStatusWatcher statusWatcher, JobStepRunner jobStepRunner, TimeoutService timeoutService, final IConfiguration configuration, IProductKeyService productKeyService, KeyManagementDataActions keyManagementDataActions, ExternalPostgresConfiguration externalPostgresConfiguration, ExternalRepositoryStateValidator externalRepositoryStateValidator) {
        super(jobStepRunner);
        this.m_topologyService = topologyService;
        this.m_statusWatcher = statusWatcher;
        this.m_timeoutService = timeoutService;
        this.m_configuration = configuration;
        this.m_productKeyService = productKeyService;
        this.m_keyManagementDataActions = keyManagementDataActions;
        this.m_externalPostgresConfiguration = externalPostgresConfiguration;
        this.m_externalRepositoryStateValidator = externalRepositoryStateValidator;
    }

    public int getTotalSteps(AsyncJobType jobInfo) {
        return StartServerSteps.values().length;
    }

    public String getType() {
        return JobDefinitions.StartServerJob.toString();
    }

    public void run(AsyncJobType jobInfo) throws Exception {
        s_logger.info("Starting server");
        // The license and repository checks run inside the step before enabling, so a failing
        // check throws from the step and no service instance is enabled.
        this.m_stepRunner.runStep(jobInfo, StartServerSteps.EnableAllServices, Collections.emptyList(), () -> {
            this.checkITManagementBundleLicenseAndFeatures();
            this.checkExternalServicesStatuses();
            // The predicate accepts every node and service pair, so all instances on all nodes are
            // enabled.
            this.m_topologyService.enableServiceInstances((nodeId, service) -> {
                return true;
            });
        });
        List<String> messageData = Collections.emptyList();
        // Registered before the wait so each watcher update reaches the StartAllServices step. For
        // example, counts 3 and 10 become the message arguments ["3", "10"].
        this.m_statusWatcher.setProgressUpdateCallback((servicesInCorrectStateCount, totalServicesCount) -> {
            this.m_stepRunner.updateStepProgress(jobInfo, StartServerSteps.StartAllServices.toString(), ProgressNoteStatusType.RunningDelta, "job.start_server.step.start_all_services.delta", Arrays.asList(servicesInCorrectStateCount.toString(), totalServicesCount.toString()));
        });

        try {
            this.m_stepRunner.runStep(jobInfo, StartServerSteps.StartAllServices, messageData, () -> {
                this.m_statusWatcher.getBuilder().withUserServicesOnly().waitForServices();
            });
        } finally {
            // Cleared in finally, even when the wait throws, so the callback that captures this
            // jobInfo does not stay on the watcher after the job.
            this.m_statusWatcher.setProgressUpdateCallback(null);
        }

    }

    /**
     * The job takes no arguments, so any attempt to serialize input throws
     * UnsupportedOperationException.
     */
    public String serializeInput(List<Object> args) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        return this.m_timeoutService.getStartServerTimeout();
    }

    public boolean isCancellationSupportedWhileRunning() {
        return true;
    }

    @VisibleForTesting
    protected void checkITManagementBundleLicenseAndFeatures() {
        this.checkKMSLicense();
        boolean itmbLicensed = this.m_productKeyService.isLicensedForITManagementBundle();
        s_logger.info("Server Management Add-on license: {}", itmbLicensed);
        List<String> enabledFeatures = new ArrayList<>();

        for (String feature : ConfigConstants.ITMB_FEATURES) {
            boolean featureEnabled = (Boolean)this.m_configuration.getProperty(feature, Boolean.TYPE, false);
            s_logger.info("checking Server Management Add-on feature {}:{}", feature, featureEnabled);
            if (featureEnabled) {
                enabledFeatures.add(feature);
            }
        }

        // The check fails only when the server is unlicensed and at least one feature is on. For
        // example, unlicensed with one feature set to true throws and lists that feature;
        // unlicensed with none enabled passes.
        if (!itmbLicensed && !enabledFeatures.isEmpty()) {
            throw new InsufficientLicenseException(CommonErrorCode.UNLICENSED_SERVER, String.format("The server is not licensed for Server Management Add-on, but these features are enabled: %s", enabledFeatures));
        }
    }

    private void checkKMSLicense() {
        boolean licensed = this.m_productKeyService.isLicensedForKeyManagement();
        boolean featureEnabled = this.m_keyManagementDataActions.isUsingALicensedKMSMode();
        s_logger.info("Has KMS License: {}, KMS is in a licensed mode: {}", licensed, featureEnabled);
        // Of the four combinations, only a licensed KMS mode without a KMS license throws; being
        // licensed without using such a mode passes.
        if (!licensed && featureEnabled) {
            throw new InsufficientLicenseException(CommonErrorCode.UNLICENSED_SERVER, "The server is not licensed for AWS KMS integration.");
        }
    }

    @VisibleForTesting
    protected void checkExternalServicesStatuses() throws Exception {
        // The version is checked only when external Postgres is enabled and not hosted. In every
        // other configuration no check is made.
        if (this.m_externalPostgresConfiguration.isEnabled() && !this.m_externalPostgresConfiguration.isHosted()) {
            try {
                this.m_externalRepositoryStateValidator.validateExpectedCurrentVersion();
            } catch (ExternalRepositoryStateValidator.InvalidRepositoryVersionException e) {
                // A version mismatch becomes an InvalidServiceVersionException carrying the
                // expected and actual versions. Other exceptions from the validator propagate
                // unchanged.
                throw new InvalidServiceVersionException(CommonErrorCode.INVALID_VERSION, String.format("The repository must be Postgres version %s. The external instance is using Postgres version %s.", e.getExpectedVersion(), e.getActualVersion()));
            }
        }

    }
}
