package com.elverel.tdfs.client;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the cluster file store (CFS): stores files as folders in this node's file store and
 * records them in ZooKeeper, so that every node can find and fetch them.
 */
public class FileStoreService {
    private static final Logger s_logger = LoggerFactory.getLogger(FileStoreService.class);

    private final IFileStoreSettings m_settings;
    private final HostLocator m_hostLocator;

    /**
     * The file store's layout, helper, downloader and client pool are those of the node service's
     * full client; uploading into the local file store needs only the settings and the locator.
     *
     * @param settings the file store settings
     * @param hostLocator finds and records the hosts holding a folder
     */
    public FileStoreService(IFileStoreSettings settings, HostLocator hostLocator, FileStorePath fileStorePath,
                            FileStoreServiceHelper helper, FileDownloader downloader, FileStoreClientPool clientPool) {
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
        m_hostLocator = Preconditions.checkNotNull(hostLocator, "hostLocator is null");
    }

    /**
     * Stores a file as a folder of the cluster file store.
     *
     * @param folderId the folder's id, unique within the file type
     * @param file the file
     * @param fileType the file type, e.g. "configuration"
     * @throws FolderIdAlreadyTransferredException if the folder is already stored
     */
    public void uploadFile(String folderId, File file, String fileType) throws Exception {
        // Any recorded holder means the id is taken within this file type, even when only another
        // node holds it. Nothing is copied in that case.
        if (!m_hostLocator.getHostsForFolder(fileType, folderId).isEmpty()) {
            throw new FolderIdAlreadyTransferredException();
        }
        Path target = FileDownloader.getLocalFolder(m_settings, fileType, folderId);
        // Creates <root>/filestore/<fileType> if it does not exist yet.
        Files.createDirectories(target.getParent());
        Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        // The folder is recorded only after the copy succeeds, so a failed copy leaves no holder
        // pointing at a missing folder.
        m_hostLocator.addLocalHostForFolder(fileType, folderId);
        s_logger.info("Stored {} as {} folder {}", file, fileType, folderId);
    }
}
