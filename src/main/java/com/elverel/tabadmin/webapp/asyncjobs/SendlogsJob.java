/*
 * Runs a job that uploads server logs in one tracked step. The job's argument string is read back
 * into a SendlogsJobParam, and its file path, email and case number are handed to a LogUploader
 * that is built inside the step. serializeInput produces that string from a single
 * SendlogsJobParam when the job is queued. The step count comes from SendlogsSteps and the timeout
 * from TimeoutService.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SendlogsSteps;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.ziplogs.LogUploader;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendlogsJob extends JobType {
    private static Logger s_logger = LoggerFactory.getLogger(SendlogsJob.class);

    private final JobStepRunner m_stepRunner;
    private final ObjectMapper m_objectMapper;
    private final TimeoutService m_timeoutService;
    private final IConfiguration m_configuration;

    @Autowired
    public SendlogsJob(JobStepRunner stepRunner, ObjectMapper objectMapper,
                       TimeoutService timeoutService, IConfiguration configuration) {
        super(stepRunner);
        m_stepRunner = stepRunner;
        m_objectMapper = objectMapper;
        m_timeoutService = timeoutService;
        m_configuration = configuration;
    }

    @Override
    public String getType() {
        return JobDefinitions.SendlogsJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        SendlogsJobParam params = null;

        try {
            // A parse failure is logged with the raw argument string and rethrown, so no step
            // starts on bad input. Unchecked exceptions pass through unchanged, and checked ones
            // are wrapped in a RuntimeException.
            params = SendlogsJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
        } catch (Exception e) {
            s_logger.error("Could not deserialize sendlogs parameters: " + jobInfo.getArgs(), e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

        final String filePath = params.getFilePath();
        final String email = params.getEmail();
        final String caseNumber = params.getCaseNumber();

        // The uploader is created inside the step rather than before it, so both its construction
        // and the upload belong to the UploadLogs step.
        m_stepRunner.runStep(jobInfo, SendlogsSteps.UploadLogs, Collections.emptyList(), (IRunnableThatThrows) () -> {
            LogUploader logUploader = new LogUploader(m_configuration, email, caseNumber, filePath);
            logUploader.uploadServerLogs();
        });
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // Exactly one argument, of type SendlogsJobParam, is accepted. A null list, an empty or
        // two-element list, or a different type fails with IllegalArgumentException before any
        // JSON is written.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof SendlogsJobParam);
        return m_objectMapper.writeValueAsString(args.get(0));
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        return SendlogsSteps.values().length;
    }

    /**
     * The timeout does not depend on the serialized arguments.
     */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getSendlogsTimeout();
    }
}
