package com.elverel.tabadmin.webapp.asyncjobs;

import java.nio.file.Paths;

/**
 * Interface for jobs that use snapshot backup to perform a task.
 */
public interface ISnapshotBackupJob {
    // name of the repository backup dir
    public static final String REPOSITORY_BACKUP_DIRNAME = "repository_backup";

    // name of the local repository backup file
    public static final String LOCAL_REPO_BACKUP_FILENAME = "_efs_repo_backup_local.tsbak";

    // name of the repository backup file
    public static final String REPOSITORY_BACKUP_FILENAME = "repository.tsbak";

    /**
     * Key name for the data engine database directory setting; it is not a path on its own.
     */
    public static final String DATAENGINE_DATABASE_DIRNAME = "dataengine.database_dir";

    /**
     * Puts the repository backup directory beside the given directory, e.g. "/a/b/sos" gives
     * "/a/b/repository_backup"; a path with no parent makes getParent() return null and this
     * throws.
     */
    default String getRepositoryBackupDir(String sosDirectory) {
        return Paths.get(sosDirectory).getParent().resolve(REPOSITORY_BACKUP_DIRNAME).toString();
    }
}
