/*
 * Enumerates the steps of preparing a snapshot backup: naming the backup file, copying a
 * repository backup and removing temporary files. Each constant keeps the two lookup keys given to
 * its constructor and returns them via messageKey() and errorKey().
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum PrepareForSnapshotBackupSteps implements IJobStep {
    GenerateBackupFilename(
            "job.maintenance.snapshot-backup.prepare.step.generate_backup_filename",
            "job.maintenance.snapshot-backup.prepare.step.generate_backup_filename.error"),
    CopyRepositoryBackup(
            "job.maintenance.snapshot-backup.prepare.step.copy_backup_to_share",
            "job.maintenance.snapshot-backup.prepare.step.copy_backup_to_share.error"),
    /**
     * The semicolon after this constant closes the constant list, so a new constant added below
     * needs a comma after this one.
     */
    CleanupTemporaryFiles(
            "job.maintenance.snapshot-backup.prepare.step.cleanup_temporary_file",
            "job.maintenance.snapshot-backup.prepare.step.cleanup_temporary_file.error")
    ;
    private PrepareForSnapshotBackupSteps(String messageKey, String errorKey) {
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
