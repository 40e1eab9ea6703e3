package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;

/**
 * Encapsulates everything required to start a connection to a Zookeeper instance.  That is:
 *
 * <li> Connection String
 * <li> Retry policy
 * <li> ACL Provider
 *
 */
public class ZooKeeperConnection
{
    private final IZkAuthProvider m_authProvider;
    private final RetryPolicy m_retryPolicy;
    private final String m_connectionStr;
    private final int m_sessionTimeoutMs;
    private final int m_curatorConnectionTimeoutInMs;
    private final IZooKeeperConnectionInfo m_connectionInfo;

    /*
     * Creates a new ZookeeperConnection object based on the supplied connection information.
     * @param connectionInfo A simple object that provides general connection information.
     */
    public ZooKeeperConnection(IZooKeeperConnectionInfo connectionInfo)
    {
        Preconditions.checkNotNull(connectionInfo);

        m_connectionStr = connectionInfo.getConnectionString();
        m_retryPolicy = connectionInfo.getRetryPolicy();
        m_authProvider = connectionInfo.getAuthProvider();
        m_curatorConnectionTimeoutInMs = connectionInfo.getCuratorConnectionTimeoutInMs();
        m_sessionTimeoutMs = connectionInfo.getSessionTimeout();
        m_connectionInfo = connectionInfo;
    }

    public String getConnectionString()
    {
        return m_connectionStr;
    }

    /**
     * Gets a client (new connection) against Zookeeper.  This is usually the only method required.
     * @return Gets a Curator client connection for the ZooKeeper instance.
     */
    public CuratorFramework getClient()
    {
        // A new client is built on every call; the caller owns it and must start and close it.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(m_connectionStr)
                .sessionTimeoutMs(m_sessionTimeoutMs)
                .connectionTimeoutMs(m_curatorConnectionTimeoutInMs)
                .retryPolicy(m_retryPolicy)
                .zk34CompatibilityMode(true)
                .aclProvider(m_authProvider.getAclProvider());

        // Authorization is only added when a scheme is present.
        if( !Strings.isNullOrEmpty(m_authProvider.getScheme()) )
        {
            builder = builder.authorization(m_authProvider.getScheme(), m_authProvider.getAuthBytes());
        }

        // Certificates are optional; when present they are applied last and may change the rest of
        // the builder's settings.
        ZooKeeperClientCertificates zkCerts = m_connectionInfo.getCertificates();
        if (zkCerts != null)
        {
            builder = zkCerts.apply(builder);
        }
        return builder.build();
    }

    public ACLProvider getACLProvider()
    {
        return m_authProvider.getAclProvider();
    }

    public IZkAuthProvider getAuthProvider()
    {
        return m_authProvider;
    }

    public IZooKeeperConnectionInfo getConnectionInfo()
    {
        return m_connectionInfo;
    }
}
