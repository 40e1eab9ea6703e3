/*
 * Names the three steps of the job that builds the directory structure for external file storage,
 * each with a message key and an error key exposed through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * The list of steps for the job that creates the directory
 * structure for external file storage.
 */
public enum CreateDirectoryStructureForExternalStorageJobSteps implements IJobStep {
    /**
     * StartServices and StopServices use the shared job.externalstorage keys, the same strings
     * DisableExternalStorageJobSteps uses for its own StartServices and StopServices.
     */
    StartServices(
        "job.externalstorage.step.start_services",
        "job.externalstorage.step.start_services.error"
    ),
    CreateDirectoryStructure(
        "job.enableexternalstorage.step.create_directory_structure",
        "job.enableexternalstorage.step.create_directory_structure.error"
    ),
    StopServices(
        "job.externalstorage.step.stop_services",
        "job.externalstorage.step.stop_services.error"
    );

    @Override
    public String messageKey() {
        return m_messageKey;
    }

    @Override
    public String errorKey() {
        return m_errorKey;
    }

    private CreateDirectoryStructureForExternalStorageJobSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
