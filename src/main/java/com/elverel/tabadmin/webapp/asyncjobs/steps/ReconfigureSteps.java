/*
 * Defines the three steps of a reconfigure job, each returning the message key and error key it
 * was built with.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ReconfigureSteps implements IJobStep {
    /**
     * These keys use the generic job.step prefix, so they sit outside the job.reconfigure
     * namespace that the other two steps use.
     */
    ConfigureServices("job.step.update_node_configuration", "job.step.update_node_configuration.error"),
    TriggerReconfigure("job.reconfigure.step.trigger_reconfigure", "job.reconfigure.step.trigger_reconfigure.error"),
    WaitForConfigure("job.reconfigure.step.wait_for_configure", "job.reconfigure.step.wait_for_configure.error"),
    ;

    private ReconfigureSteps(String messageKey, String errorKey) {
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
