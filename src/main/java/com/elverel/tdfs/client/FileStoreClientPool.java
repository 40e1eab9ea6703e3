package com.elverel.tdfs.client;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

/**
 * The connections to other file store nodes, sized by the file store settings. Copying a folder
 * from another node is the work of the file store node service (not part of this program), so this
 * client opens none itself; it reads and writes the folders of the local file store only.
 */
public class FileStoreClientPool {
    private final IFileStoreSettings m_settings;

    /**
     * @param settings the file store settings
     */
    public FileStoreClientPool(IFileStoreSettings settings) {
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
    }

    /**
     * @return whether the host is this node's file store
     */
    boolean isLocalHost(String host) {
        // Host names are compared ignoring case. A null host gives false.
        return m_settings.getFileStoreHostName().equalsIgnoreCase(host);
    }
}
