/*
 * Holds two reset-server steps, one whose message mentions deleting sessions and one without, each
 * with message and error keys.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ResetServerJobSteps implements IJobStep {
    /**
     * Both constants share the error key job.reset_server.step.trigger_reset.error and differ only
     * in their message keys.
     */
    ResetWithDelete("job.reset_server.step.trigger_reset_and_delete_sessions", "job.reset_server.step.trigger_reset.error"),
    ResetWithoutDelete("job.reset_server.step.trigger_reset", "job.reset_server.step.trigger_reset.error"),
    ;

    private ResetServerJobSteps(String messageKey, String errorKey) {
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

    private String m_messageKey;
    private String m_errorKey;
}
