package com.elverel.tdfs.filestore.status;

/**
 * The state a file store node reports about itself.
 */
public enum FileStoreNodeState
{
    /**
     * The status JSON carries these by constant name, so renaming one changes the wire format.
     */
    ACTIVE,
    ACTIVE_SYNCING,
    DECOMMISSIONING_READ_ONLY,
    DECOMMISSIONED_READ_ONLY,
    DECOMMISSION_FAILED_READ_ONLY,
    STATUS_NOT_AVAILABLE,
    DOWN
}
