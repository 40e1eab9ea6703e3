/*
 * Defines a server stop job's two steps, with disabling all services declared before stopping
 * them. Each constant returns through IJobStep the message and error keys passed to its
 * constructor, and its keys sit under job.stop_server.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum StopServerSteps implements IJobStep {

    DisableAllServices("job.stop_server.step.disable_all_services", "job.stop_server.step.disable_all_services.error"),
    StopAllServices("job.stop_server.step.stop_all_services", "job.stop_server.step.stop_all_services.error");

    private String m_messageKey;
    private String m_errorKey;

    private StopServerSteps(String key, String errorKey) {
        m_messageKey = key;
        m_errorKey = errorKey;
    }

    @Override
    public String messageKey() { return m_messageKey; }

    @Override
    public String errorKey() { return m_errorKey; }
}
