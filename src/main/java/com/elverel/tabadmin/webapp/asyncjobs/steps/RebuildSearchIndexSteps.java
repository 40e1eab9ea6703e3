/*
 * Names the steps of a search-index rebuild, from enabling required services, through connecting
 * to vizportal maintenance and running indexing on vizportal, to disabling services again. Each
 * step is a pair of message and error keys exposed through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum RebuildSearchIndexSteps implements IJobStep {
    EnableRequiredServices("job.rebuild_search_index.step.enable_required_services", "job.rebuild_search_index.step.enable_required_services.error"),
    ConnectToVizportalMaintenance("job.rebuild_search_index.step.connect_to_vizportal_maintenance", "job.rebuild_search_index.step.connect_to_vizportal_maintenance.error"),
    RunIndexingOnVizportal("job.rebuild_search_index.step.run_indexing_on_vizportal", "job.rebuild_search_index.step.run_indexing_on_vizportal.error"),
    DisableServices("job.rebuild_search_index.step.disable_services", "job.rebuild_search_index.step.disable_services.error"),
    ;

    /**
     * Stores both keys without checking them; as with any enum constructor it is private, so only
     * the constants above create instances.
     */
    private RebuildSearchIndexSteps(String messageKey, String errorKey) {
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
