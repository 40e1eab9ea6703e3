package com.elverel.tdfs.filestore.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress of a file store node's synchronisation with the other nodes.
 */
public final class GlobalSyncStatus
{
    /**
     * Filled by Jackson from the named keys; an absent key leaves 0, the same as a real count of
     * zero.
     */
    @JsonProperty("foldersFailed")
    private int m_foldersFailed;
    @JsonProperty("foldersSynced")
    private int m_foldersSynced;
    @JsonProperty("totalFolders")
    private int m_totalFolders;
    /**
     * Epoch milliseconds; 0 when the answer carries no timestamp.
     */
    @JsonProperty("syncTimestamp")
    private long m_syncTimestamp;

    /** @return folders whose synchronisation failed */
    public int getFoldersFailed()
    {
        return m_foldersFailed;
    }

    /** @return folders synchronised */
    public int getFoldersSynced()
    {
        return m_foldersSynced;
    }

    /** @return all folders */
    public int getTotalFolders()
    {
        return m_totalFolders;
    }

    /** @return time of the last synchronisation, epoch milliseconds */
    public long getSyncTimestamp()
    {
        return m_syncTimestamp;
    }
}
