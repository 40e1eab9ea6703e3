/*
 * Lists the steps of a metadata-graph reset: enabling required services if needed, disabling
 * metadata services if needed, recreating the graph, then restoring metadata services and required
 * services. Each step supplies a message key and an error key through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ResetMetadataGraphSteps implements IJobStep {
    EnableRequiredServicesIfNeeded("job.reset_metadata_graph.step.enable_required_services", "job.reset_metadata_graph.step.enable_required_services.error"),
    DisableMetadataServicesIfNeeded("job.reset_metadata_graph.step.disable_metadata_services", "job.reset_metadata_graph.step.disable_metadata_services.error"),
    RecreateMetadataGraph("job.reset_metadata_graph.step.recreate_metadata_graph", "job.reset_metadata_graph.step.recreate_metadata_graph.error"),
    /**
     * The two Restore constants mirror the first two constants in reverse order, with metadata
     * services restored before required services.
     */
    RestoreMetadataServices("job.reset_metadata_graph.step.restore_metadata_services", "job.reset_metadata_graph.step.restore_metadata_services.error"),
    RestoreRequiredServices("job.reset_metadata_graph.step.restore_required_services", "job.reset_metadata_graph.step.restore_required_services.error"),
    ;
    private ResetMetadataGraphSteps(String messageKey, String errorKey) {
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
