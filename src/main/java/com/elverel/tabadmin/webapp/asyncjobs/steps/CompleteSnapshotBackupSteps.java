/*
 * Names the two steps that complete a snapshot backup, deleting the repository backup and resuming
 * reaping, each holding a message key and an error key exposed through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * Enumerate the steps of the job that completes a snapshot backup
 */
public enum CompleteSnapshotBackupSteps implements IJobStep {
    DeleteRepositoryBackup(
        "job.maintenance.snapshot-backup.complete.step.delete_repository_backup",
        "job.maintenance.snapshot-backup.complete.step.delete_repository_backup.error"
    ),
    ResumeReaping(
        "job.maintenance.snapshot-backup.complete.step.resume_reaping",
        "job.maintenance.snapshot-backup.complete.step.resume_reaping.error"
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
     * Each constant's key pair is fixed here during enum initialization and is not changed
     * afterward.
     */
    private CompleteSnapshotBackupSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
