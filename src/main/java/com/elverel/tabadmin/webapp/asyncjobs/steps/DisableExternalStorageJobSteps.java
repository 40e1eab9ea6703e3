/*
 * Enumerates the nine steps of moving devices from external file storage back to internal storage,
 * including two rollback steps. Each constant pairs a message key with an error key that the
 * IJobStep methods return.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * The list of steps for the job that migrates devices from
 * external file storage to internal storage.
 */
public enum DisableExternalStorageJobSteps implements IJobStep {
    VerifyNoPendingChanges(
        "job.disableexternalstorage.step.verify_no_pending_changes",
        "job.disableexternalstorage.step.verify_no_pending_changes.error"
    ),
    VerifyTargetFilestoreNodes(
        "job.disableexternalstorage.step.verify_target_filestore_nodes",
        "job.disableexternalstorage.step.verify_target_filestore_nodes"
    ),
    ConfigureForInternalStorage(
        "job.disableexternalstorage.step.configure_for_internal_storage",
        "job.disableexternalstorage.step.configure_for_internal_storage.error"
    ),
    AddFilestores(
        "job.disableexternalstorage.step.add_filestores",
        "job.disableexternalstorage.step.add_filestores.error"
    ),
    /**
     * Shares the job.externalstorage start and stop keys with
     * CreateDirectoryStructureForExternalStorageJobSteps, so both jobs report the same keys for
     * these steps.
     */
    StartServices(
        "job.externalstorage.step.start_services",
        "job.externalstorage.step.start_services.error"
    ),
    CopyExistingData(
        "job.disableexternalstorage.step.copy_existing_data",
        "job.disableexternalstorage.step.copy_existing_data.error"
    ),
    StopServices(
        "job.externalstorage.step.stop_services",
        "job.externalstorage.step.stop_services.error"
    ),
    /**
     * StartRollback and FinishRollback take their keys from the job.enableexternalstorage prefix
     * rather than job.disableexternalstorage.
     */
    StartRollback(
        "job.enableexternalstorage.step.start_rollback",
        "job.enableexternalstorage.step.start_rollback.error"
    ),
    FinishRollback(
        "job.enableexternalstorage.step.finish_rollback",
        "job.enableexternalstorage.step.finish_rollback.error"
    );


    @Override
    public String messageKey() {
        return m_messageKey;
    }

    @Override
    public String errorKey() {
        return m_errorKey;
    }

    /**
     * Sets each constant's key pair once; the fields are private and written nowhere else.
     */
    private DisableExternalStorageJobSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
