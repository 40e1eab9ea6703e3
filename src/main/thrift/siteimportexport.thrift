/**
 * The site import/export service on the chosen node.
 */
namespace java com.elverel.siteimportexport.endpoint

enum StorageType {
    FILESYSTEM = 1,
    S3 = 2
}

struct DatabaseSettings {
    1: string dbHost,
    2: i32 dbPort,
    3: string databaseName,
    4: string sourceSchema
}

struct GeneralSettings {
    1: string systemName,
    2: bool overwriteExportFile,
    3: string scheduleMapperOverride
}

struct S3Storage {
    1: string bucketName
}

struct StorageSettings {
    1: StorageType storageType,
    2: S3Storage s3Settings,
    3: string encryptionKey
}

/** Where a started import works. */
struct ImportInfo {
    1: string tempDbName,
    2: string workingDirectory,
    3: string mappingDirectory
}

/** Files downloaded from external storage for an import. */
struct TemporaryImportFiles {
    1: string exportFileName,
    2: string overridesFileName
}

/** A failure with a message key and its details, for the job's step progress. */
exception SiteImportExportException {
    1: string messageKey,
    2: list<string> messageDetails
}

/** An export that ended with warnings. */
exception SiteExportException {
    1: list<string> warnings
}

/** Site resources failed validation. */
exception SiteResourcesValidationException {
    1: string messageKey,
    2: list<string> messageDetails
}

service SiteImportExport {
    void siteExport(1: string siteId, 2: string exportFileName, 3: DatabaseSettings dbSettings,
                    4: GeneralSettings generalSettings)
        throws (1: SiteImportExportException siteImportExportException,
                2: SiteExportException siteExportException),
    void uploadExportFile(1: string localExportFileName, 2: string remoteExportFileName,
                          3: StorageSettings storageSettings)
        throws (1: SiteImportExportException siteImportExportException),
    void deleteLocalFile(1: string exportFileName),
    TemporaryImportFiles downloadFilesForImport(1: string exportFileName, 2: string overridesMapper,
                                                3: StorageSettings storageSettings)
        throws (1: SiteImportExportException siteImportExportException),
    void deleteDownloadedFiles(1: TemporaryImportFiles tempFiles),
    ImportInfo startImport(1: string siteId, 2: string exportFileName,
                           3: DatabaseSettings dbSettings, 4: GeneralSettings generalSettings)
        throws (1: SiteImportExportException siteImportExportException),
    void applyMigrations(1: string dbName),
    string lockSite(1: string siteUrlNamespace),
    void unlockSite(1: string siteUrlNamespace, 2: string originalState),
    void generateMappings(1: string siteId, 2: string workingDir, 3: DatabaseSettings dbSettings,
                          4: GeneralSettings generalSettings),
    void finishImport(1: string siteId, 2: string workingDir, 3: DatabaseSettings dbSettings,
                      4: GeneralSettings generalSettings, 5: bool continueOnIgnorableErrors),
    void validateResources(1: string siteUrlNamespace, 2: bool repairResources)
        throws (1: SiteResourcesValidationException siteResourcesValidationException)
}
