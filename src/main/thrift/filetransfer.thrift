/**
 * Types of the agent's file transfer endpoint, as returned and thrown through FileTransferClient.
 */
namespace java com.elverel.file.transfer.endpoint

/** The file to transfer; the name field may carry the handler's parameters. */
struct FileInfo {
    1: string fileName
}

/** A started transfer. */
struct TransferInfo {
    1: string transferId
}

/** Messages of a cleanup run. */
struct CleanupResponse {
    1: list<string> successMessages,
    2: list<string> failureMessages
}

/** Preflight check results, keyed by check name. */
struct PreflightChecksResponse {
    1: set<string> checksFailed,
    2: set<string> checksWarned,
    3: map<string, list<string>> successMessages,
    4: map<string, list<string>> errorMessages,
    5: map<string, list<string>> errorRollupMessages
}

/** The preflight check runner failed. */
exception PreflightCheckThriftException {
}

/** A transfer that completed with errors. */
exception TNonFatalFileTransferException {
    1: list<string> errors
}

/**
 * The agent's file transfer endpoint on each node (port "filetransfer" of the agent), as called by
 * FileTransferClient. A transfer is opened for a named handler on the receiving node, filled with
 * the file's bytes (sent here, or requested from another node's services) and then processed.
 */
service FileTransfer {
    /** Opens a transfer that the named handler processes; the file info carries its parameters. */
    TransferInfo initTransfer(1: string handlerName, 2: FileInfo fileInfo),

    /** Appends the next bytes of the file to the transfer. */
    void sendChunk(1: TransferInfo transferInfo, 2: binary data),

    /** Runs the transfer's handler on the received file. */
    void processFile(1: TransferInfo transferInfo),

    /** Has the given services of this node produce their files and send them into the transfer. */
    void requestFileFromServices(1: TransferInfo transferInfo, 2: set<string> services)
        throws (1: TNonFatalFileTransferException nonFatal),

    /** Deletes the log files older than the retention period. */
    CleanupResponse cleanupLogFiles(1: i64 retentionPeriodSeconds),

    /** Deletes the temp files of the services, running or not. */
    CleanupResponse cleanupTempFiles(1: set<string> servicesRunning, 2: set<string> servicesNotRunning),

    /** Runs the named preflight checks with their parameters, keyed by check name. */
    PreflightChecksResponse preflightChecks(1: set<string> checksToRun, 2: bool verbose,
                                            3: map<string, map<string, string>> parameters)
        throws (1: PreflightCheckThriftException failed)
}
