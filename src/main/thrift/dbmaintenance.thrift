/**
 * The database maintenance service on the PostgreSQL node. Each operation is started with one
 * call, which returns a TFuture, and awaited with its complete* call.
 */
namespace java com.elverel.db.maintenance.endpoint

/** Handle of a started operation. */
struct TFuture {
}

/** A database role; the password is encrypted, and null for a role that is only disabled. */
struct TRole {
    1: string userName,
    2: string password,
    3: bool enabled
}

/** Another operation is still running; the start call may be retried. */
exception TOperationInProgressException {
}

/** The schema signature file was not found. */
exception TSignatureFileNotFoundException {
    1: string filename
}

/** The database schema signature differs from the expected one. */
exception TSchemaSignatureMismatchException {
    1: string actual,
    2: string expected
}

service DatabaseMaintenance {
    bool isServing(),

    TFuture initializeTemporaryDatabase() throws (1: TOperationInProgressException inProgress),
    string completeInitializeTemporaryDatabase(1: TFuture future, 2: i64 timeoutMillis),

    TFuture startDatabase(1: string dbPath) throws (1: TOperationInProgressException inProgress),
    void completeStartDatabase(1: TFuture future, 2: i64 timeoutMillis),

    TFuture stopDatabase(1: string dbPath) throws (1: TOperationInProgressException inProgress),
    void completeStopDatabase(1: TFuture future, 2: i64 timeoutMillis),

    TFuture startLocalTrustIfNeeded(1: string pathOrServiceIdentity)
        throws (1: TOperationInProgressException inProgress),
    void completeStartLocalTrust(1: TFuture future, 2: i64 timeoutMillis),

    TFuture endLocalTrust(1: string pathOrServiceIdentity)
        throws (1: TOperationInProgressException inProgress),
    void completeEndLocalTrust(1: TFuture future, 2: i64 timeoutMillis),

    TFuture reloadConfiguration(1: string pathOrServiceIdentity)
        throws (1: TOperationInProgressException inProgress),
    void completeReloadConfiguration(1: TFuture future, 2: i64 timeoutMillis),

    TFuture createRolesAndDatabases(1: string dbPath)
        throws (1: TOperationInProgressException inProgress),
    void completeCreateRolesAndDatabases(1: TFuture future, 2: i64 timeoutMillis),

    TFuture recreateRelationshipDatabase(1: string dbPath)
        throws (1: TOperationInProgressException inProgress),
    void completeRecreateRelationshipDatabase(1: TFuture future, 2: i64 timeoutMillis),

    TFuture updateRoles(1: string pathOrServiceIdentity, 2: list<TRole> roles)
        throws (1: TOperationInProgressException inProgress),
    void completeUpdateRoles(1: TFuture future, 2: i64 timeoutMillis),

    TFuture applyMigrations(1: string dbPath) throws (1: TOperationInProgressException inProgress),
    void completeApplyMigrations(1: TFuture future, 2: i64 timeoutMillis)
        throws (1: TSignatureFileNotFoundException signatureFileNotFound,
                2: TSchemaSignatureMismatchException schemaSignatureMismatch),

    TFuture localizeProjects(1: string dbPath) throws (1: TOperationInProgressException inProgress),
    void completeLocalizeProjects(1: TFuture future, 2: i64 timeoutMillis),

    TFuture makeDefaultDatabaseInstance(1: string dbPath, 2: string serviceIdentity)
        throws (1: TOperationInProgressException inProgress),
    void completeMakeDefaultDatabaseInstance(1: TFuture future, 2: i64 timeoutMillis)
}
