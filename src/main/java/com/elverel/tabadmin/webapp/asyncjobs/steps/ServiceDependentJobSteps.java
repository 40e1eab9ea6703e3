/*
 * Provides two steps, starting and stopping required services, each carrying a message key and an
 * error key that come back unchanged from IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ServiceDependentJobSteps implements IJobStep {
    StartRequiredServices("job.service_dependent_job.step.start_required_services", "job.service_dependent_job.step.start_required_services.error"),
    /**
     * StopRequiredServices follows StartRequiredServices in declaration order, so its ordinal is
     * one.
     */
    StopRequiredServices("job.service_dependent_job.step.stop_required_services", "job.service_dependent_job.step.stop_required_services.error"),
    ;
    private ServiceDependentJobSteps(String messageKey, String errorKey) {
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
