/*
 * Enumerates the steps of restoring a snapshot backup: checking snapshot metadata, copying the
 * repository backup, untagging snapshots and cleaning up temporary files. Each constant carries a
 * message key and an error key that the IJobStep methods return.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum RestoreSnapshotBackupSteps implements IJobStep {
    CheckSnapshotMetadata(
            "job.maintenance.snapshot-backup.restore.step.check_snapshot_metadata",
            "job.maintenance.snapshot-backup.restore.step.check_snapshot_metadata.error"),
    /**
     * CopyRepositoryBackup and CleanupTemporaryFiles share names with constants in
     * PrepareForSnapshotBackupSteps but use keys under the restore prefix, and the two enums'
     * constants are distinct types.
     */
    CopyRepositoryBackup(
            "job.maintenance.snapshot-backup.restore.step.copy_repository_backup",
            "job.maintenance.snapshot-backup.restore.step.copy_repository_backup.error"),
    UntagSnapshots(
            "job.maintenance.snapshot-backup.restore.step.untag_snapshots",
            "job.maintenance.snapshot-backup.restore.step.untag_snapshots.error"),
    CleanupTemporaryFiles(
            "job.maintenance.snapshot-backup.restore.step.cleanup_temporary_file",
            "job.maintenance.snapshot-backup.restore.step.cleanup_temporary_file.error")
    ;
    private RestoreSnapshotBackupSteps(String messageKey, String errorKey) {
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
