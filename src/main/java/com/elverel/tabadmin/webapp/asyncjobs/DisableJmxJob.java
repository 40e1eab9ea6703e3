/*
 * Turns JMX off as an asynchronous job. It writes service.jmx_enabled=false into the pending
 * configuration, runs the reconfigure job's update so services pick up the change, and then
 * restarts the admin controller by writing a fresh trigger value and promoting the pending
 * configuration. The first two phases go through the step runner and are counted by getTotalSteps,
 * but the controller restart runs outside any step. A telemetry event is sent before any step, and
 * a failure there is only logged.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.asyncjobs.steps.DisableJmxSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Disable the JMX
 */
@Component
public class DisableJmxJob extends JobType {

    private static Logger s_logger = LoggerFactory.getLogger(DisableJmxJob.class);
    private final TimeoutService m_timeoutService;
    private final ConfigurationService m_configurationService;
    private final ReconfigureJob m_reconfigureJob;
    private final TSMTelemetryReporter m_telemetryReporter;

    @Autowired
    public DisableJmxJob(JobStepRunner stepRunner, TimeoutService timeoutService,
                         ConfigurationService configurationService, ReconfigureJob reconfigureJob,
                         TSMTelemetryReporter telemetryReporter) {
        super(stepRunner);
        m_timeoutService = timeoutService;
        m_configurationService = configurationService;
        m_reconfigureJob = reconfigureJob;
        m_telemetryReporter = telemetryReporter;
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        reportJobsEventSafe(jobInfo);
        m_stepRunner.runStep(jobInfo, DisableJmxSteps.UpdateConfiguration, Collections.emptyList(), () -> {
            // The settings object starts empty, so this single key is the only entry handed to the
            // merge.
            IConfigurationSettings newConfigValues = ConfigurationSettingsImpl.newConfigurationSettings();
            newConfigValues.putBoolean("service.jmx_enabled", false);
            m_configurationService.mergePendingConfiguration(newConfigValues);
        });
        // Runs after the merge step so that the reconfigure sees the pending JMX change; it
        // receives this job's jobInfo rather than a new one.
        m_stepRunner.runStep(jobInfo, DisableJmxSteps.ReconfigureServices, Collections.emptyList(), () -> m_reconfigureJob.runUpdateConfiguration(jobInfo));
        restartController();
    }

    private void restartController() throws Exception {
        IConfigurationSettings tabadminControllerConfig = new ConfigurationSettingsImpl();
        // The value is the current timestamp, so each run writes a value that differs from the one
        // written by any earlier run.
        tabadminControllerConfig.put("tabadmincontroller.restart.trigger?service_name=tabadmincontroller", LocalDateTime.now().toString());
        m_configurationService.mergePendingConfiguration(tabadminControllerConfig);
        // Promotion comes last, after the trigger entry has been merged, so the trigger is part of
        // what gets promoted.
        m_configurationService.promotePendingSetRequestedAndUpdateNodes();
    }

    public String serializeInput(List<Object> args) throws Exception {
        // Always throws, because this job takes no serialized input.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType() {
        return JobDefinitions.DisableJmxJob.toString();
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Counts every DisableJmxSteps constant plus the reconfigure job's steps, since run
        // executes both; restartController is not a step and adds nothing.
        return DisableJmxSteps.values().length + m_reconfigureJob.getTotalSteps(jobInfo);
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        // The serialized arguments are ignored, and the timeout always comes from the JMX-update
        // setting.
        return m_timeoutService.getUpdateJmxTimeout();
    }

    private void reportJobsEventSafe(AsyncJobType job) {
        try {
            // Passes null as the generator's second argument; any exception, including one from
            // the generator, is caught below and logged at warn level, so telemetry cannot abort
            // the job.
            m_telemetryReporter.reportEventOnPremOnly(TSMEventGenerator.generateJmxJobEvent(job, null));
        } catch (Exception ex) {
            s_logger.warn("Error writing to TSMTelemetryReporter", ex);
        }
    }

}
