package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the local file store keeps the folders of each file type.
 */
public class FileStorePath {

    private final IFileStoreSettings m_settings;

    /**
     * @param settings the file store settings, which name the store's root
     */
    public FileStorePath(IFileStoreSettings settings) {
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
    }

    /**
     * @param fileType a file type, e.g. "configuration"
     * @param folderId a folder id
     * @return the folder's local path
     */
    public Path getFolderPath(String fileType, String folderId) {
        // With root "/data", type "configuration" and folder "f1" this gives
        // /data/filestore/configuration/f1; the "filestore" level sits between the root and the
        // types.
        return Paths.get(m_settings.getFileStoreRoot(), "filestore", fileType, folderId);
    }
}
