/*
 * Copies a folder from this node's file store into a target directory. downloadFolder asks
 * HostLocator which hosts hold the folder. It refuses when there are none, or when none of them is
 * this node. Otherwise it copies from the local path that getLocalFolder builds, without
 * contacting another host.
 */
package com.elverel.tdfs.client;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches folders from the cluster file store. A folder is kept on each host that holds it as
 * &lt;file store root&gt;/filestore/&lt;fileType&gt;/&lt;folderId&gt;; ZooKeeper records the hosts.
 */
public class FileDownloader {
    private static final Logger s_logger = LoggerFactory.getLogger(FileDownloader.class);

    private final HostLocator m_hostLocator;
    /**
     * Used here only to tell whether a host name refers to this node.
     */
    private final FileStoreClientPool m_clientPool;
    private final IFileStoreSettings m_settings;

    /**
     * @param hostLocator finds the hosts holding a folder
     * @param clientPool the connections to file store hosts
     * @param settings the file store settings
     */
    public FileDownloader(HostLocator hostLocator, FileStoreClientPool clientPool, IFileStoreSettings settings) {
        m_hostLocator = Preconditions.checkNotNull(hostLocator, "hostLocator is null");
        m_clientPool = Preconditions.checkNotNull(clientPool, "clientPool is null");
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
    }

    /**
     * @return where the local file store keeps the folder
     */
    static Path getLocalFolder(IFileStoreSettings settings, String fileType, String folderId) {
        // For root "/data", type "configuration" and id "abc", this gives
        // /data/filestore/configuration/abc.
        return Paths.get(settings.getFileStoreRoot(), "filestore", fileType, folderId);
    }

    /**
     * Copies a folder to targetDirectory/folderId.
     *
     * @param folderId the folder
     * @param fileType its type, e.g. "configuration"
     * @param targetDirectory where to put it
     * @param preferredHost the host to fetch from when it holds the folder; null for any. A local
     *        copy is used whenever this node holds the folder.
     * @throws FileNotFoundException if no host holds the folder
     * @throws IOException if only other nodes hold it, or the copy fails
     */
    public void downloadFolder(String folderId, String fileType, String targetDirectory, String preferredHost)
            throws Exception {
        List<String> hosts = m_hostLocator.getHostsForFolder(fileType, folderId);
        // An empty host list means no host knows the folder. This is reported as a
        // FileNotFoundException, so callers can tell it apart from the IOException of the other
        // failures.
        if (hosts.isEmpty()) {
            throw new FileNotFoundException(String.format("No file store host holds %s folder %s", fileType, folderId));
        }
        // One local holder among the hosts is enough; its position in the list does not matter.
        boolean local = hosts.stream().anyMatch(m_clientPool::isLocalHost);
        if (!local) {
            throw new IOException(String.format("%s folder %s is held only by %s; copying it from another node "
                    + "is done by the file store node service", fileType, folderId, hosts));
        }
        // The copy keeps the folder id as its name under the target directory, and the target
        // directory itself is created first if it is missing.
        Path target = Paths.get(targetDirectory, folderId);
        Files.createDirectories(target.getParent());
        s_logger.debug("Copying {} folder {} to {}", fileType, folderId, target);
        // An existing target is replaced rather than failing the copy.
        Files.copy(getLocalFolder(m_settings, fileType, folderId), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
