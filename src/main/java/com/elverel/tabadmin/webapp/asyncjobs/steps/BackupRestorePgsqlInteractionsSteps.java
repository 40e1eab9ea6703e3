/*
 * Lists the steps for enabling, connecting to and disabling database services around
 * backup-restore work, as constants that each hold a message key and an error key returned through
 * the IJobStep accessors.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum BackupRestorePgsqlInteractionsSteps implements IJobStep {
    EnableServices(
        "job.initialize_database.step.enable_database_services",
        "job.initialize_database.step.enable_database_services.error"
    ),
    /**
     * Shares its error key with EnableServices, so a failure while waiting reports the same error
     * key as a failure to enable.
     */
    WaitForServicesToEnable(
        "job.step.wait_for_database_services_to_enable",
        "job.initialize_database.step.enable_database_services.error"
    ),
    ConnectToBackupRestoreService(
        "job.step.connect_to_backup_restore_service",
        "job.step.connect_to_backup_restore_service.error"
    ),
    DisableServices(
        "job.initialize_database.step.disable_database_services",
        "job.initialize_database.step.disable_database_services.error"
    ),
    /**
     * Likewise reuses the DisableServices error key rather than having one of its own.
     */
    WaitForServicesToDisable(
        "job.step.wait_for_database_services_to_disable",
        "job.initialize_database.step.disable_database_services.error"
    );

    @Override

    public String messageKey() {
        return m_messageKey;
    }

    @Override
    public String errorKey() {
        return m_errorKey;
    }

    private BackupRestorePgsqlInteractionsSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
