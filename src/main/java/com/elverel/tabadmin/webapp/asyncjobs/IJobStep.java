package com.elverel.tabadmin.webapp.asyncjobs;

/**
 * A step of a job, used for status reporting.
 */
public interface IJobStep {
    /**
     * @return The name of the job step.
     */
    public String name();

    /**
     * @return Key for the user friendly message of the step.
     */
    public String messageKey();

    /**
     * @return Key for the message shown when the step fails.
     */
    public String errorKey();
}
