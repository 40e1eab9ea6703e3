/*
 * Restarts the server by running the injected stop job and then the start job against the same job
 * record. The step total is the sum of both jobs' totals, so progress spans both halves, and the
 * job uses a dedicated restart timeout.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestartServerJob extends JobType {
    private static Logger s_logger = LoggerFactory.getLogger(RestartServerJob.class);

    private final StopServerJob m_stopServerJob;
    private final StartServerJob m_startServerJob;
    private final TimeoutService m_timeoutService;

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // For example, if stop has 3 steps and start has 4, this job reports 7.
        return m_startServerJob.getTotalSteps(jobInfo) + m_stopServerJob.getTotalSteps(jobInfo);
    }

    @Autowired
    public RestartServerJob(JobStepRunner stepRunner, StopServerJob stopServerJob, StartServerJob startServerJob,
                            TimeoutService timeoutService) {
        super(stepRunner);
        m_stopServerJob = stopServerJob;
        m_startServerJob = startServerJob;
        m_timeoutService = timeoutService;
    }

    @Override
    public String getType() {
        return JobDefinitions.RestartServerJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Stop must return before start is called; if stop throws, the exception propagates and
        // start never runs.
        m_stopServerJob.run(jobInfo);
        m_startServerJob.run(jobInfo);
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getRestartServerTimeout();
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // This always throws, so this job cannot serialize arguments through this path.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCancellationSupportedWhileRunning() {
        // Returning true lets a running restart be cancelled.
        return true;
    }
}
