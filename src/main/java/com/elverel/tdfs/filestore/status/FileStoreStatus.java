package com.elverel.tdfs.filestore.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The status a file store node's status service answers with.
 */
public final class FileStoreStatus
{
    /**
     * Jackson fills these private fields straight from the named keys; a key absent from the
     * answer leaves null or 0.
     */
    @JsonProperty("state")
    private FileStoreNodeState m_state;
    @JsonProperty("syncStatus")
    private GlobalSyncStatus m_syncStatus;
    @JsonProperty("transfersPending")
    private int m_transfersPending;

    /** @return the node state */
    public FileStoreNodeState getState()
    {
        return m_state;
    }

    /** @return the synchronisation progress */
    public GlobalSyncStatus getSyncStatus()
    {
        return m_syncStatus;
    }

    /** @return file transfers not done yet */
    public int getTransfersPending()
    {
        return m_transfersPending;
    }
}
