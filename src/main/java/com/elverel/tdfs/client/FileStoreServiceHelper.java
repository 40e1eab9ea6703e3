package com.elverel.tdfs.client;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

/**
 * What the file store client's operations share: its settings, the local store's layout and the
 * locator of the hosts holding each folder.
 */
public class FileStoreServiceHelper {

    /**
     * The helper keeps these three for the client's operations; none of them ever changes after
     * construction.
     */
    private final IFileStoreSettings m_settings;
    private final FileStorePath m_fileStorePath;
    private final HostLocator m_hostLocator;

    /**
     * @param settings the file store settings
     * @param fileStorePath the local store's layout
     * @param hostLocator finds the hosts holding a folder
     */
    public FileStoreServiceHelper(IFileStoreSettings settings, FileStorePath fileStorePath, HostLocator hostLocator) {
        // Each argument is checked here, so a missing one fails at construction with a
        // NullPointerException naming it, not later inside an operation.
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
        m_fileStorePath = Preconditions.checkNotNull(fileStorePath, "fileStorePath is null");
        m_hostLocator = Preconditions.checkNotNull(hostLocator, "hostLocator is null");
    }
}
