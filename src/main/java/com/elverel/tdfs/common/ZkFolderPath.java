package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

/**
 * The ZooKeeper paths under which the file store records which hosts hold a folder:
 * /&lt;root&gt;/folders/&lt;fileType&gt;/&lt;folderId&gt;/&lt;host&gt;.
 */
public class ZkFolderPath {
    private final String m_root;

    /**
     * @param settings give the file store's ZooKeeper root
     */
    public ZkFolderPath(IFileStoreSettings settings) {
        // Only "/" is added, so the configured root is expected without a leading slash; with root
        // "tdfs" paths start "/tdfs/folders".
        m_root = "/" + Preconditions.checkNotNull(settings, "settings is null").getZookeeperFileStoreRoot();
    }

    /**
     * @return the path whose children are the hosts holding the folder
     */
    public String getFolderPath(String fileType, String folderId) {
        // Refusing "/" keeps the type and the folder id to one node level each; with type
        // "configuration" and id "f1" the path is /tdfs/folders/configuration/f1.
        Preconditions.checkArgument(fileType != null && !fileType.contains("/"), "invalid file type %s", fileType);
        Preconditions.checkArgument(folderId != null && !folderId.contains("/"), "invalid folder id %s", folderId);
        return m_root + "/folders/" + fileType + "/" + folderId;
    }

    /**
     * @return the path recording that the host holds the folder
     */
    public String getFolderHostPath(String fileType, String folderId, String host) {
        // The type and folder id pass the checks above; the host name is appended as given.
        return getFolderPath(fileType, folderId) + "/" + host;
    }
}
