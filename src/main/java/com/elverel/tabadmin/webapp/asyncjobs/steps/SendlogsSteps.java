/*
 * Defines a single upload-logs step whose message key and error key are returned through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum SendlogsSteps implements IJobStep {
    /**
     * As the only constant, UploadLogs is also the sole element of values().
     */
    UploadLogs("job.send_logs.step.upload_logs", "job.send_logs.step.upload_logs.error"),
    ;

    private SendlogsSteps(String messageKey, String errorKey) {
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
