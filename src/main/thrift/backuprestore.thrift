/**
 * The backuprestore service that runs on each node: backup, restore, cleanup and maintenance
 * calls made by the controller's jobs.
 */
namespace java com.elverel.backuprestore.endpoint

/** Where the calling node's file transfer endpoint listens, for files sent back to it. */
struct CallbackInfo {
    1: string machineAddress,
    2: i32 port
}

/** Cache server ports that were cleared, and those that failed. */
struct CleanupPorts {
    1: list<i32> successPorts,
    2: list<i32> failurePorts
}

/** Number of rows cleaned, and of failures. */
struct CleanupCounts {
    1: i32 successes,
    2: i32 failures
}

/** Disk space of a node, in bytes. */
struct DiskSpace {
    1: i64 totalDiskCapacity,
    2: i64 usableDiskCapacity
}

/** The file listing what a node must receive to restore, and the space per file system root. */
struct RequiredFilesResponse {
    1: string requiredFileName,
    2: map<string, i64> requiredSizes,
    3: map<string, i64> availableSizes
}

/** A backup that finished with a warning. */
exception BackupRestoreWarning {
    1: string message
}

service BackupRestore {
    bool backup(1: string serviceIdentity, 2: string params, 3: string controllerIdentity,
                4: CallbackInfo callbackInfo) throws (1: BackupRestoreWarning warning),
    i64 backupEstimate(1: string serviceIdentity),
    bool backupDataEngine(1: string serviceIdentity, 2: string params, 3: bool forceSync,
                          4: string filestoreHostname, 5: CallbackInfo callbackInfo),
    i64 backupDataEngineEstimate(1: string serviceIdentity, 2: bool forceSync,
                                 3: string filestoreHostname),
    bool copyDataEngineData(1: string source, 2: string target, 3: string serviceIdentity),
    DiskSpace getDiskSpaceAvailable(),

    RequiredFilesResponse determineRequiredFiles(1: string backupName, 2: string manifestName,
                                                 3: set<string> servicesToRestore,
                                                 4: CallbackInfo callbackInfo),
    bool restoreBegin(1: string serviceIdentity, 2: string backupFile),
    bool restoreCommit(1: string serviceIdentity, 2: string backupFile),
    bool restoreRollback(1: string serviceIdentity, 2: string backupFile),
    void restoreCleanup(1: string backupName),
    bool restoreSos(1: string backupFile),
    void validateBackupFileAccess(1: string path),

    void copyBackupToNetworkShare(1: string localPath, 2: string targetPath),
    void copyBackupFromNetworkShare(1: string sourcePath, 2: string localPath),
    void cleanupTemporaryFile(1: string localPath),
    void createDirectoryStructureOnExternalStorage(1: string basePath),
    void tagExternalRepositoryAndStorage(1: string snapshotMetadataPath, 2: bool includingPgBackup),
    void untagExternalRepositoryAndStorage(1: string repositoryBackupDir),
    bool checkExternalRepositoryAndStorageTags(1: string repositoryBackupDir),
    void pauseFilestoreReaping(1: string filestoreHost, 2: i32 durationSeconds),
    bool preventGlobalReapExtracts(1: i64 durationSeconds),

    CleanupPorts clearRedisCache(),
    CleanupCounts cleanupHttpRequests(1: i64 retentionPeriodSeconds),
    i32 cleanupSheetImages(),

    void saveAssetKeyMetadata(1: i32 assetKeyId, 2: string encryptionAlgorithm),
    void runReEncryption(1: i32 batchSize),
    bool doesAssetKeyExist(1: i32 assetKeyId),

    bool runPostUpgrade(1: bool isPreTsmUpgrade),
    void resetSearchServer(1: string serviceIdentity),
    void runElasticInitialization(1: string serviceIdentity),
    void runIndexAndSearchServerInitialization(1: string serviceIdentity),
    void setTableauServerToResetMode(1: bool deleteAllActiveUserSessions)
}
