/*
 * Defines a server start job's two steps, with enabling all services declared before starting
 * them. Each constant returns through IJobStep the message and error keys passed to its
 * constructor, and its keys sit under job.start_server.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum StartServerSteps implements IJobStep {

    EnableAllServices("job.start_server.step.enable_all_services", "job.start_server.step.enable_all_services.error"),
    StartAllServices("job.start_server.step.start_all_services", "job.start_server.step.start_all_services.error");

    private String m_messageKey;
    private String m_errorKey;

    private StartServerSteps(String key, String errorKey) {
        m_messageKey = key;
        m_errorKey = errorKey;
    }

    @Override
    public String messageKey() { return m_messageKey; }

    @Override
    public String errorKey() { return m_errorKey; }
}
