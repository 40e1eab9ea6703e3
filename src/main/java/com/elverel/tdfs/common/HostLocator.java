package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * Finds, through ZooKeeper, the file store hosts that hold a folder, and records new copies.
 */
public class HostLocator {
    private final IFileStoreSettings m_settings;
    private final ZkConnectionProvider m_connectionProvider;
    private final ZkFolderPath m_folderPath;

    /**
     * @param settings the file store settings
     * @param connectionProvider the ZooKeeper connection
     * @param folderPath the ZooKeeper layout
     */
    public HostLocator(IFileStoreSettings settings, ZkConnectionProvider connectionProvider, ZkFolderPath folderPath) {
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
        m_connectionProvider = Preconditions.checkNotNull(connectionProvider, "connectionProvider is null");
        m_folderPath = Preconditions.checkNotNull(folderPath, "folderPath is null");
    }

    /**
     * @return the hosts holding the folder; empty when none does
     */
    public List<String> getHostsForFolder(String fileType, String folderId) throws Exception {
        // The connection is opened on first use, so this call may block until ZooKeeper answers or
        // its connection timeout passes.
        CuratorFramework client = m_connectionProvider.getConnection();
        try {
            return ImmutableList.copyOf(client.getChildren().forPath(m_folderPath.getFolderPath(fileType, folderId)));
        } catch (KeeperException.NoNodeException e) {
            return ImmutableList.of();
        }
    }

    /**
     * Records that this node's file store holds the folder.
     */
    public void addLocalHostForFolder(String fileType, String folderId) throws Exception {
        // The host name comes from this node's settings, so each node records only itself.
        String path = m_folderPath.getFolderHostPath(fileType, folderId, m_settings.getFileStoreHostName());
        try {
            // Missing parent nodes for the type and folder are created on the way; Curator's
            // default creates a persistent node, which outlives this session.
            m_connectionProvider.getConnection().create().creatingParentsIfNeeded().forPath(path);
        } catch (KeeperException.NodeExistsException e) {
            // already recorded
        }
    }
}
