/**
 * States a filestore node reports in its status.
 */
namespace java com.elverel.tdfs.filestore.status.endpoint

enum FileStoreNodeState {
    ACTIVE = 1,
    ACTIVE_SYNCING = 2,
    DECOMMISSIONING_READ_ONLY = 3,
    DECOMMISSIONED_READ_ONLY = 4,
    DECOMMISSION_FAILED_READ_ONLY = 5
}
