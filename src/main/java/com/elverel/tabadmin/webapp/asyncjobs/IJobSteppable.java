package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

/**
 * Implemented by jobs that can report how many steps they will take.
 */
public interface IJobSteppable
{
    /**
     * Computes the total number of steps that a job will perform for the given job metadata.
     */
    int getTotalSteps(AsyncJobType job) throws Exception;
}
