package com.elverel.tabadmin.asyncjobs;

import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

/**
 * Interface for implementing a Job.
 *
 */
public interface IJobType {
    /**
     * Gets the type name for this job.
     */
    public String getType();
    
    /**
     * Runs the job.  Updates the job with progress, success information.
     * @param job
     */
    public void run(AsyncJobType job) throws InterruptedException;
}
