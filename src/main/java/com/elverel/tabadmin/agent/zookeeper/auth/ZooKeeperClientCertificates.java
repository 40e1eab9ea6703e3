package com.elverel.tabadmin.agent.zookeeper.auth;

import com.google.common.base.Preconditions;

import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.ZKClientConfig;
import org.apache.zookeeper.common.ClientX509Util;

/**
 * The key store and trust store a ZooKeeper client uses for mutual TLS.
 */
public class ZooKeeperClientCertificates {
    /**
     * ZooKeeper clients speak TLS only over the Netty socket, so the secure flag alone is not
     * enough.
     */
    private static final String NETTY_CLIENT_SOCKET = "org.apache.zookeeper.ClientCnxnSocketNetty";

    private final String m_keystoreFilepath;
    private final String m_keystorePassword;
    private final String m_truststoreFilepath;
    private final String m_truststorePassword;

    /**
     * @param keystoreFilepath the client key store
     * @param keystorePassword its password
     * @param truststoreFilepath the trust store with the server's certificate
     * @param truststorePassword its password
     */
    public ZooKeeperClientCertificates(String keystoreFilepath, String keystorePassword,
                                       String truststoreFilepath, String truststorePassword) {
        // Nulls are rejected here so that toClientConfig never has to set a null property.
        m_keystoreFilepath = Preconditions.checkNotNull(keystoreFilepath);
        m_keystorePassword = Preconditions.checkNotNull(keystorePassword);
        m_truststoreFilepath = Preconditions.checkNotNull(truststoreFilepath);
        m_truststorePassword = Preconditions.checkNotNull(truststorePassword);
    }

    /**
     * @return the client key store path
     */
    public String getKeystoreFilepath() {
        return m_keystoreFilepath;
    }

    /**
     * @return the client key store password
     */
    public String getKeystorePassword() {
        return m_keystorePassword;
    }

    /**
     * @return the trust store path
     */
    public String getTruststoreFilepath() {
        return m_truststoreFilepath;
    }

    /**
     * @return the trust store password
     */
    public String getTruststorePassword() {
        return m_truststorePassword;
    }

    /**
     * @return a ZooKeeper client configuration that connects over TLS with these stores
     */
    public ZKClientConfig toClientConfig() {
        // A fresh config on each call, so each ZooKeeper handle gets its own and none share later
        // changes.
        ZKClientConfig config = new ZKClientConfig();
        config.setProperty(ZKClientConfig.SECURE_CLIENT, "true");
        config.setProperty(ZKClientConfig.ZOOKEEPER_CLIENT_CNXN_SOCKET, NETTY_CLIENT_SOCKET);
        // The utility only supplies the TLS property names; closing it after use leaves the copied
        // values in the config.
        try (ClientX509Util x509Util = new ClientX509Util()) {
            config.setProperty(x509Util.getSslKeystoreLocationProperty(), m_keystoreFilepath);
            config.setProperty(x509Util.getSslKeystorePasswdProperty(), m_keystorePassword);
            config.setProperty(x509Util.getSslTruststoreLocationProperty(), m_truststoreFilepath);
            config.setProperty(x509Util.getSslTruststorePasswdProperty(), m_truststorePassword);
        }
        return config;
    }

    /**
     * Makes the Curator clients built by the builder connect over TLS with these stores.
     *
     * @param builder the Curator builder
     * @return the same builder
     */
    public CuratorFrameworkFactory.Builder apply(CuratorFrameworkFactory.Builder builder) {
        // Curator calls this factory each time it creates a ZooKeeper handle, including reconnects
        // after session loss, so every new connection uses TLS with these stores.
        return builder.zookeeperFactory((connectString, sessionTimeout, watcher, canBeReadOnly) ->
                new ZooKeeper(connectString, sessionTimeout, watcher, canBeReadOnly, toClientConfig()));
    }
}
