package com.elverel.tdfs.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.tabadmin.agent.zookeeper.auth.DigestAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.NoAuthProvider;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.io.Closeable;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

/**
 * The file store's ZooKeeper connection, opened on first use with the file store's ZooKeeper user
 * when one is configured.
 */
public class ZkConnectionProvider implements Closeable {
    private final IFileStoreSettings m_settings;
    /**
     * Set only after a successful connect and cleared by close; guarded by this object's lock.
     */
    private CuratorFramework m_client;

    /**
     * @param settings give the ZooKeeper connection string, credentials and timeouts
     */
    public ZkConnectionProvider(IFileStoreSettings settings) {
        m_settings = Preconditions.checkNotNull(settings, "settings is null");
    }

    /**
     * @return the connected client
     * @throws IllegalStateException if ZooKeeper cannot be reached within the connection timeout
     * @throws InterruptedException if interrupted while connecting
     * @throws NoSuchAlgorithmException if the digest for the ZooKeeper user cannot be made
     */
    public synchronized CuratorFramework getConnection() throws InterruptedException, NoSuchAlgorithmException {
        // Synchronized, so concurrent first callers share one client rather than each opening
        // their own.
        if (m_client == null) {
            // A null or empty user means no authentication; any other value needs the password
            // too.
            IZkAuthProvider authProvider = Strings.isNullOrEmpty(m_settings.getZookeeperUser())
                    ? new NoAuthProvider()
                    : new DigestAuthProvider(m_settings.getZookeeperUser(), m_settings.getZookeeperPassword());
            CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                    .connectString(m_settings.getZookeeperConnectionString())
                    .connectionTimeoutMs(m_settings.getZookeeperConnectionTimeout())
                    .sessionTimeoutMs(m_settings.getZookeeperSessionTimeout())
                    .retryPolicy(new RetryNTimes(m_settings.getZookeeperOperationRetryLimit(),
                            m_settings.getZookeeperOperationRetryDelay()))
                    .aclProvider(authProvider.getAclProvider());
            // Only an authenticating provider has a scheme; without one no credentials are sent.
            if (authProvider.getScheme() != null) {
                builder.authorization(authProvider.getScheme(), authProvider.getAuthBytes());
            }
            CuratorFramework client = builder.build();
            client.start();
            // Waits at most the connection timeout in milliseconds.
            if (!client.blockUntilConnected(m_settings.getZookeeperConnectionTimeout(), TimeUnit.MILLISECONDS)) {
                // On failure the client is closed and not kept, so the next call starts a fresh
                // attempt.
                client.close();
                throw new IllegalStateException("Cannot connect to ZooKeeper at " + m_settings.getZookeeperConnectionString());
            }
            m_client = client;
        }
        return m_client;
    }

    /**
     * Closes the connection, if open.
     */
    @Override
    public synchronized void close() {
        if (m_client != null) {
            m_client.close();
            // Cleared so a later getConnection opens a new client and does not return the closed
            // one.
            m_client = null;
        }
    }
}
