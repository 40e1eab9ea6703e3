package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.NoAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the configuration information necessary to connect to ZooKeeper.
 */
public class ZooKeeperConnectionInfo implements IZooKeeperConnectionInfo {
    protected static Logger s_logger = LoggerFactory.getLogger(ZooKeeperConnectionInfo.class);

    private final String m_connectionString;
    private final RetryPolicy m_retryPolicy;
    private final IZkAuthProvider m_authProvider;
    private final int m_sessionTimeoutMs;
    private final int m_curatorConnectionTimeoutInMs;
    private final int m_zookeeperConnectionTimeoutInSecs;
    private final ZooKeeperClientCertificates m_certificates;

    /**
     * Constructs this object, overriding the default settings.
     *
     * @param connectionString
     *            the list of servers on zookeeper.
     * @param retryPolicy
     *            the retry policy to apply if a connection fails.
     * @param sessionTimeout
     *            the timeout value on the ZooKeeper connection for this client.
     * @param curatorConnectionTimeoutInMs
     *            the timeout value for the Curator wrapper library.
     * @param zookeeperConnectionTimeoutInSecs
     *            the timeout value for the ZooKeeper library.
     * @param certs
     *            the client certificates used for secured communication
     *            with ZooKeeper.
     */
    public ZooKeeperConnectionInfo(String connectionString,
                                   RetryPolicy retryPolicy,
                                   int sessionTimeout,
                                   int curatorConnectionTimeoutInMs,
                                   int zookeeperConnectionTimeoutInSecs,
                                   ZooKeeperClientCertificates certs) {
        // Null is checked before isEmpty so a null string fails with this message rather than a
        // NullPointerException; an empty string is rejected too.
        Preconditions.checkArgument(connectionString != null, "connection string cannot be null");
        Preconditions.checkArgument(!connectionString.isEmpty(), "connection string cannot be empty");
        Preconditions.checkArgument(retryPolicy != null, "retry policy cannot be null");

        m_connectionString = connectionString;
        m_retryPolicy = retryPolicy;
        // The auth provider is never taken from the arguments: every instance of this class gets a
        // NoAuthProvider, whatever credentials exist elsewhere.
        m_authProvider = createAuthProvider();
        // Stored as milliseconds, while the ZooKeeper connection timeout below is in seconds;
        // callers must pass each in its own unit.
        m_sessionTimeoutMs = sessionTimeout;
        m_curatorConnectionTimeoutInMs = curatorConnectionTimeoutInMs;
        m_zookeeperConnectionTimeoutInSecs = zookeeperConnectionTimeoutInSecs;
        // Certificates may be null, which the provider passes when mutual TLS is off or
        // incompletely configured.
        m_certificates = certs;
    }

    /**
     * Copy constructor.
     * @param connectionInfo to copy
     */
    public ZooKeeperConnectionInfo(final IZooKeeperConnectionInfo connectionInfo) {
        // The null check runs inside the this() call because no statement may precede it; the
        // copied connection string and retry policy are then revalidated by the main constructor.
        this(Preconditions.checkNotNull(connectionInfo).getConnectionString(),
             connectionInfo.getRetryPolicy(),
             connectionInfo.getSessionTimeout(),
             connectionInfo.getCuratorConnectionTimeoutInMs(),
             connectionInfo.getZookeeperConnectionTimeoutInSecs(),
             connectionInfo.getCertificates());
    }

    @Override
    public String getConnectionString() {
        return m_connectionString;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return m_retryPolicy;
    }

    @Override
    public IZkAuthProvider getAuthProvider() {
        return m_authProvider;
    }

    /**
     * Called from the constructor, so it must not rely on fields that are assigned after it.
     */
    private IZkAuthProvider createAuthProvider() {
        s_logger.debug("Initializing NoAuthProvider because no username or password was provided");
        return new NoAuthProvider();
    }

    @Override
    public int getCuratorConnectionTimeoutInMs() {
        return m_curatorConnectionTimeoutInMs;
    }

    @Override
    public int getZookeeperConnectionTimeoutInSecs() {
        return m_zookeeperConnectionTimeoutInSecs;
    }

    @Override
    public int getSessionTimeout() {
        return m_sessionTimeoutMs;
    }

    @Override
    public ZooKeeperClientCertificates getCertificates() {
        return m_certificates;
    }
}
