package com.elverel.tabadmin.configuration;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.IZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfoProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Class to manage ZooKeeper connections
*
* <p>
* This provides API's to get access to the ZooKeeper Connection described by a configuration.
*/
public final class ControlAppZkConnection
{
    private final static Logger LOGGER = LoggerFactory.getLogger(ControlAppZkConnection.class);
    /**
     * Shared instance; it is set by the constructor, not by getInstance.
     */
    private static ControlAppZkConnection s_zkHelper = null;

    private ZooKeeperConnection m_zooKeeperConnection;
    private IZooKeeperConnectionInfo m_zookeeperConnectionInfo;

    /**
     * Private constructor; registers the new instance as the shared one.
     */
    private ControlAppZkConnection()
    {
        // The constructor registers itself, so the first getInstance call creates the instance and
        // later calls reuse it; there is no locking, so concurrent first calls can create two.
        s_zkHelper = this;
    }

    /**
     * Returns the instance of this class.
     *
     * @return the instance of this class
     */
    public static ControlAppZkConnection getInstance()
    {
        if (s_zkHelper != null)
        {
            return s_zkHelper;
        }
        return new ControlAppZkConnection();
    }

    /**
     * Establishes the connection info based on the configuration passed and returns
     * the ZooKeeperConnection, reconnecting if the connection string has changed
     * @return ZooKeeperConnection object
     */
    public ZooKeeperConnection getZooKeeperConnection(IConfiguration config)
    {
        ZooKeeperConnectionInfoProvider newConnectionInfo = new ZooKeeperConnectionInfoProvider(config);
        // The connection strings are compared ignoring case, so a change that only alters case
        // keeps the existing connection.
        boolean hasConnectionStringChanged = (m_zookeeperConnectionInfo != null &&
            !m_zookeeperConnectionInfo.getConnectionString().equalsIgnoreCase(newConnectionInfo.getConnectionInfo().getConnectionString()));

        // When reconnecting, the old connection is replaced without being closed here.
        if ((m_zooKeeperConnection == null) || (hasConnectionStringChanged))
        {
            m_zookeeperConnectionInfo = newConnectionInfo.getConnectionInfo();
            LOGGER.debug("Establishing new Zookeeper connection {}", newConnectionInfo.getConnectionInfo().getConnectionString());
            m_zooKeeperConnection = new ZooKeeperConnection(m_zookeeperConnectionInfo);
        }
        return m_zooKeeperConnection;
    }
}
