/*
 * Enumerates every step a restore job can report, from checking backup compatibility and
 * transferring files, through begin steps for key management, services, objects, Pgsql and asset
 * keys, to their commit or rollback counterparts and cleanup. Each constant supplies a message key
 * and an error key through IJobStep. Two static EnumSets group the rollback steps and the steps
 * named for a failed topology check, so callers can test membership instead of listing constants.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

import java.util.EnumSet;

public enum RestoreSteps implements IJobStep {
    CheckBackupCompatibility("job.restore.step.check_backup_compatibility", "job.restore.step.check_backup_compatibility.error"),
    GenerateManifest("job.restore.step.generate_manifest", "job.restore.step.generate_manifest.error"),
    EnableServices("job.restore.step.install_services", "job.restore.step.install_services.error"),
    DetermineRequiredFiles("job.restore.step.determine_required_files", "job.restore.step.determine_required_files.error"),
    CheckDiskSpace("job.restore.step.check_disk_space", "job.restore.step.check_disk_space.error"),
    TransferRequiredFiles("job.restore.step.transfer_required_files", "job.restore.step.transfer_required_files.error"),
    /**
     * Key management comes first among the begin steps, while RollbackKeyManagementService is
     * declared last among the rollback steps.
     */
    RestoreKeyManagementService("job.restore.step.begin_keymanagement", "job.restore.step.begin_keymanagement.error"),
    RestoreServices("job.restore.step.begin_services", "job.restore.step.begin_services.error"),
    RestoreObjects("job.restore.step.begin_objects", "job.restore.step.begin_objects.error"),
    RestorePgsql("job.restore.step.begin_pgsql", "job.restore.step.begin_pgsql.error"),
    RestoreAssetKeys("job.restore.step.begin_assetkeys", "job.restore.step.begin_assetkeys.error"),
    CommitServices("job.restore.step.commit_services", "job.restore.step.commit_services.error"),
    CommitObjects("job.restore.step.commit_objects", "job.restore.step.commit_objects.error"),
    CommitPgsql("job.restore.step.commit_pgsql", "job.restore.step.commit_pgsql.error"),
    CommitAssetKeys("job.restore.step.commit_assetkeys", "job.restore.step.commit_assetkeys.error"),
    /**
     * There are four Commit constants but five Rollback constants, because key management has a
     * rollback step and no commit step.
     */
    RollbackPgsql("job.restore.step.rollback_pgsql", "job.restore.step.rollback_pgsql.error"),
    RollbackAssetKeys("job.restore.step.rollback_assetkeys", "job.restore.step.rollback_assetkeys.error"),
    RollbackObjects("job.restore.step.rollback_objects", "job.restore.step.rollback_objects.error"),
    RollbackServices("job.restore.step.rollback_services", "job.restore.step.rollback_services.error"),
    RollbackKeyManagementService("job.restore.step.rollback_keymanagement", "job.restore.step.rollback_keymanagement.error"),
    DeleteBackupFile("job.restore.step.delete_backup_file", "job.restore.step.delete_backup_file.error"),
    CleanupNodes("job.restore.step.cleanup_nodes", "job.restore.step.cleanup_nodes.error"),
    DisableServices("job.restore.step.uninstall_services", "job.restore.step.uninstall_services.error")
    ;



    private RestoreSteps(String messageKey, String errorKey) {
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


    /**
     * EnumSet iterates in declaration order whatever order EnumSet.of receives, so this set yields
     * RollbackPgsql first and RollbackKeyManagementService last, and moving constants above
     * changes that order. These static fields are initialized after all constants exist, which is
     * why they can reference them.
     */
    public static EnumSet<RestoreSteps> ROLLBACK_STEPS = EnumSet.of(RollbackPgsql, RollbackAssetKeys, RollbackObjects, RollbackServices, RollbackKeyManagementService);
    /**
     * Holds only CheckBackupCompatibility and DeleteBackupFile; contains() on any other constant,
     * such as CleanupNodes or DisableServices, returns false.
     */
    public static EnumSet<RestoreSteps> TOPOLOGY_CHECK_FAILED_STEPS = EnumSet.of(CheckBackupCompatibility, DeleteBackupFile);
}
