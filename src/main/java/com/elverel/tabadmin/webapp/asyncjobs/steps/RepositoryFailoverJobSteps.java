/*
 * Defines the two repository failover steps, sending the failover command and waiting for it to
 * finish, each carrying the message and error keys that IJobStep exposes.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum RepositoryFailoverJobSteps implements IJobStep {
    SendFailoverCommand("job.repository_failover.step.initiate_failover", "job.repository_failover.step.initiate_failover.error"),
    WaitForFailoverToFinish("job.repository_failover.step.wait_for_failover", "job.repository_failover.step.wait_for_failover.error"),
    ;
    private RepositoryFailoverJobSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }
    @Override
    public String messageKey() {
        return m_messageKey;
    }
    @Override
    public String errorKey() {
        return m_errorKey;
    }

    /**
     * Set once in the constructor and not reassigned by any code here, so each constant's keys
     * stay fixed.
     */
    private String m_messageKey;
    private String m_errorKey;
}
