/*
 * Enables JMX on the cluster as a background job. run decodes a JSON parameter object and writes
 * the JMX settings it carries into the pending configuration. It then runs the reconfigure job's
 * steps, queues a controller restart trigger and promotes the pending configuration. Only two
 * steps go through the step runner, so getTotalSteps adds the reconfigure job's own count to this
 * job's step enum. serializeInput and deserializeInput share one ObjectMapper, so the stored
 * arguments round-trip as an EnableJmxJobParam.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.asyncjobs.steps.EnableJmxSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job that enables JMX. It takes a single EnableJmxJobParam as input.
 */
@Component
public class EnableJmxJob extends JobType {

    private static Logger s_logger = LoggerFactory.getLogger(EnableJmxJob.class);


    private final TimeoutService m_timeoutService;
    private final ObjectMapper m_objectMapper;
    private final ConfigurationService m_configurationService;
    /**
     * Used twice: to apply the new settings inside the ReconfigureServices step, and to size the
     * job in getTotalSteps.
     */
    private final ReconfigureJob m_reconfigureJob;
    private final TSMTelemetryReporter m_telemetryReporter;

    @Autowired
    public EnableJmxJob(JobStepRunner stepRunner,
            TimeoutService timeoutService,
            ObjectMapper objectMapper,
            ConfigurationService configurationService,
            ReconfigureJob reconfigureJob,
            TSMTelemetryReporter telemetryReporter) {
        super(stepRunner);
        m_timeoutService = timeoutService;
        m_objectMapper = objectMapper;
        m_configurationService = configurationService;
        m_reconfigureJob = reconfigureJob;
        m_telemetryReporter = telemetryReporter;
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Decoding comes first, so malformed or empty arguments fail the job before telemetry is
        // sent or any step runs.
        final EnableJmxJobParam jobParam = deserializeInput(jobInfo.getArgs());

        reportJobsEventSafe(jobInfo, jobParam);

        m_stepRunner.runStep(jobInfo, EnableJmxSteps.UpdateConfiguration, Collections.emptyList(), () -> {
            // A fresh settings object that carries only the five keys set below, so this merge
            // stages JMX values alone.
            IConfigurationSettings newConfigValues = ConfigurationSettingsImpl.newConfigurationSettings();

            // Enable jmx externally
            newConfigValues.putBoolean("service.jmx_enabled", true);
            // Enable authentication?
            newConfigValues.putBoolean("jmx.security.enabled", jobParam.getSecure());
            // what kind of access does someone authenticated get
            newConfigValues.putString("jmx.user.access", jobParam.getAccess());
            // Do they want SSL turned on?
            newConfigValues.putBoolean("jmx.ssl.enabled", jobParam.getUseSsl());
            // If they do, Should we enable client auth?
            newConfigValues.putBoolean("jmx.ssl.require_client_auth",
                    jobParam.getUseClientAuth());

            // This step only stages values in the pending configuration. The next step is the one
            // that runs the reconfigure job on them, which is why the two steps run in this order.
            m_configurationService.mergePendingConfiguration(newConfigValues);
        });

        m_stepRunner.runStep(jobInfo, EnableJmxSteps.ReconfigureServices, Collections.emptyList(), () -> {
            m_reconfigureJob.runUpdateConfiguration(jobInfo);
        });

        // Runs outside the step runner, so it records no step and is not counted in getTotalSteps.
        restartController();
    }

    private void restartController() throws Exception {
        IConfigurationSettings patch = new ConfigurationSettingsImpl();
        // The value is the current local time, so it differs from whatever an earlier run stored
        // under this key.
        patch.put(
                "tabadmincontroller.restart.trigger?service_name=tabadmincontroller",
                LocalDateTime.now().toString());
        m_configurationService.mergePendingConfiguration(patch);
        // apply the pending configuration changes.
        m_configurationService.promotePendingSetRequestedAndUpdateNodes();
    }

    public String serializeInput(List<Object> args) throws Exception {
        // Preconditions.checkArgument throws IllegalArgumentException. The list must hold exactly
        // one EnableJmxJobParam, so an empty list, a list of two or a wrong type fails before any
        // JSON is written.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof EnableJmxJobParam);
        return m_objectMapper.writeValueAsString(args.get(0));
    }

    @Override
    public String getType() {
        return JobDefinitions.EnableJmxJob.toString();
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Sums this job's step enum and the reconfigure job's steps. For example, three enum
        // values and eight reconfigure steps give 11; restartController adds nothing.
        return EnableJmxSteps.values().length + m_reconfigureJob.getTotalSteps(jobInfo);
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getUpdateJmxTimeout();
    }

    private EnableJmxJobParam deserializeInput(String serialized) throws IOException {
        // Null and empty strings are rejected with IllegalArgumentException before Jackson sees
        // them.
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());
        return m_objectMapper.readValue(serialized, EnableJmxJobParam.class);
    }

    private void reportJobsEventSafe(AsyncJobType job, EnableJmxJobParam params) {
        // send an OnPrem only telemetry event for EnableJmxJob.
        try {
            // Any exception from building or sending the event is logged as a warning and
            // swallowed, so a telemetry problem never fails the job.
            m_telemetryReporter
                .reportEventOnPremOnly(TSMEventGenerator.generateJmxJobEvent(job, params));
        } catch (Exception ex) {
            s_logger.warn("Error writing to TSMTelemetryReporter", ex);
        }
    }
}
