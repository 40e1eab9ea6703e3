package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Defines common behaviors shared by all jobs.  New job types should extend this abstract class.
 */
public abstract class JobType implements IJobSteppable {

    /**
     * Shared runner that subclasses use to wrap each step so progress and failures are recorded.
     */
    protected final JobStepRunner m_stepRunner;

    public JobType(JobStepRunner stepRunner) {
        m_stepRunner = stepRunner;
    }

    /**
     * Gets the type of the job required to serialize and deserialize a specific kind of job
     *
     * @return the type of the job
     */
    public abstract String getType();

    /**
     * Runs the job.
     *
     * @param jobInfo instance of {@link AsyncJobType} holding the job's args.
     */
    public abstract void run(AsyncJobType jobInfo) throws Exception;

    /**
     * Define conversion from list of objects to serializable string.
     *
     * @param args job parameters
     * @return string which can be persisted.
     */
    public abstract String serializeInput(List<Object> args) throws Exception;

    /**
     * Gets the total number of steps of the job.
     *
     * @param jobInfo the job
     * @return number of steps
     */
    @Override
    public abstract int getTotalSteps(AsyncJobType jobInfo) throws Exception;

    /**
     * Timeout is derived only from the serialized args string held by the job.
     */
    public Duration getDefaultTimeout(AsyncJobType jobInfo) {
        return getDefaultTimeout(jobInfo.getArgs());
    }

    public abstract Duration getDefaultTimeout(String args);

    /**
     * Jobs are not cancellable while running unless a subclass overrides this.
     */
    public boolean isCancellationSupportedWhileRunning() {
        return false;
    }

    /** Reverses serializeInput().  Implement in subclass if scheduling is supported. */
    public List<Object> transformToScheduleArgs(String serializedJobArgs) throws Exception {
        return Collections.emptyList();
    }
}
