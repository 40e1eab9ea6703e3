/*
 * Bundles the probed host and port with the fetched file store status. The status is null when the
 * fetch failed, and the host is required at construction.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.status.FileStoreStatus;

// Holds the file store status fetched from a host and port
final class FileStoreStatusContext
{
    private final String m_host;
    private final int m_port;
    private final FileStoreStatus m_fileStoreStatus;

    public FileStoreStatusContext(String host, int port, FileStoreStatus fileStoreStatus)
    {
        Preconditions.checkNotNull(host);
        m_host = host;
        m_port = port;
        // May be null, and FileStoreStatusFactory reports a null status as DOWN.
        m_fileStoreStatus = fileStoreStatus;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public FileStoreStatus getFileStoreStatus()
    {
        return m_fileStoreStatus;
    }
}
