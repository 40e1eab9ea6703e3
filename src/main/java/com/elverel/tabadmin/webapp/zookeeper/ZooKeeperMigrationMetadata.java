/*
 * Holds the inputs of a ZooKeeper migration in final fields: the root path to copy, the paths to
 * exclude, and the source and target connections. No argument is checked for null. The exclude set
 * is stored and returned as the same reference, so later changes the caller makes to it are seen
 * through getExcludePaths.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;

import java.util.Set;

/**
 * Meta data for ZooKeeper migration.
 *
 */
public class ZooKeeperMigrationMetadata {

    private final String m_rootZNodePath;
    private final Set<String> m_excludePaths;
    private final ZooKeeperConnection m_sourceConnection;
    private final ZooKeeperConnection m_targetConnection;

    public ZooKeeperMigrationMetadata(String rootZNodePath, Set<String> excludePaths,
                                      ZooKeeperConnection sourceConnection, ZooKeeperConnection targetConnection) {
        m_rootZNodePath = rootZNodePath;
        m_excludePaths = excludePaths;
        m_sourceConnection = sourceConnection;
        m_targetConnection = targetConnection;
    }

    public String getRootZNodePath() {
        return m_rootZNodePath;
    }

    public Set<String> getExcludePaths() {
        return m_excludePaths;
    }

    public ZooKeeperConnection getSourceConnection() {
        return m_sourceConnection;
    }

    public ZooKeeperConnection getTargetConnection() {
        return m_targetConnection;
    }
}
