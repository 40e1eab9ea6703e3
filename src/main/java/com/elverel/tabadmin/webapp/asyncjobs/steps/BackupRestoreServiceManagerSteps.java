/*
 * Names the three steps of the backup and restore service job (start, stop, connect), each
 * constant holding a message key and an error key exposed through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * The different steps to run backup and restore service job
 */
public enum BackupRestoreServiceManagerSteps  implements IJobStep {

    StartService(
        "job.backup_restore_service.start_service",
        "job.backup_restore_service.start_service.error"
    ),
    StopService(
        "job.backup_restore_service.stop_service",
        "job.backup_restore_service.stop_service.error"
    ),
    /**
     * Uses job.backup_restore_service keys, distinct from the keys of the same-named constant in
     * BackupRestorePgsqlInteractionsSteps.
     */
    ConnectToBackupRestoreService(
        "job.backup_restore_service.connect_to_service",
        "job.backup_restore_service.connect_to_service.error"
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
     * Stores the pair given in each constant's declaration; the fields are assigned nowhere else.
     */
    private BackupRestoreServiceManagerSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
