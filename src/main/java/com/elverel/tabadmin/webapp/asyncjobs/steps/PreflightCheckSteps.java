/*
 * Lists the two preflight-check steps; each constant stores a message key and an error key and
 * hands them back through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum PreflightCheckSteps implements IJobStep {
    /**
     * Error keys here end in _error with an underscore, unlike the .error suffix most sibling step
     * enums use.
     */
    PerformPreflightChecks("job.preflight_check.step.perform", "job.preflight_check.step.perform_error"),
    FinalizePreflightChecks("job.preflight_check.step.finalize", "job.preflight_check.step.finalize_error"),
    ;

    private PreflightCheckSteps(String messageKey, String errorKey) {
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
