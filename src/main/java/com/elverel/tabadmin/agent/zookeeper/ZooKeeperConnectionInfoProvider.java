package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import org.apache.curator.RetryPolicy;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Provides ZooKeeper connection info built from the TSM configuration.
 */
public class ZooKeeperConnectionInfoProvider implements IZooKeeperConnectionInfoProvider {

    /**
     * Default node permissions passed on to getUsername and getPassword; the current lookups
     * ignore the value.
     */
    private static final int DEFAULT_PERMISSIONS = 31;
    /**
     * With ExponentialBackoffRetry the first retry waits about 1000 ms, and later waits grow
     * roughly exponentially with randomness, for at most 3 retries.
     */
    private static final int CURATOR_RETRY_BASE_SLEEP_MILLISECONDS = 1000;
    private static final int CURATOR_MAX_RETRY_COUNT = 3;
    /**
     * Used only when coordinationservice.sessiontimeout is absent; 120000 ms is two minutes.
     */
    private static final int CURATOR_DEFAULT_SESSION_TIMEOUT = 120000;

    private final IConfiguration m_configuration;
    private final RetryPolicy m_retryPolicy;
    private final String m_connectionString;
    private final int m_permissions;
    /**
     * Not final: setAuthProvider may change it after construction, and each getConnectionInfo call
     * reads the current value.
     */
    private IZkAuthProvider m_authProvider;

    /**
     * Default constructor.
     *
     * @param config Server or client configuration.
     */
    public ZooKeeperConnectionInfoProvider(IConfiguration config) {
        // If coordinationservice.hosts is unset, a null connection string is stored here and only
        // rejected when getConnectionInfo builds a connection info.
        this(config, config.getProperty("coordinationservice.hosts"), DEFAULT_PERMISSIONS);
    }

    /**
     * Constructor.
     *
     * @param config Server or client configuration.
     * @param permissions permissions for the zookeeper node.
     */
    public ZooKeeperConnectionInfoProvider(IConfiguration config, int permissions) {
        this(config, config.getProperty("coordinationservice.hosts"), permissions);
    }

    /**
     * Constructor.
     *
     * @param config Server or client configuration.
     * @param connectionString Zookeeper connection string.
     */
    public ZooKeeperConnectionInfoProvider(IConfiguration config, String connectionString) {
        this(config, connectionString, DEFAULT_PERMISSIONS);
    }
    
    /**
     * Constructor.
     *
     * @param config Server or client configuration.
     * @param connectionString Zookeeper connection string.
     * @param retryPolicy Retry policy for the zookeeper client.
     */
    public ZooKeeperConnectionInfoProvider(IConfiguration config, String connectionString, RetryPolicy retryPolicy) {
        this(config, connectionString, retryPolicy, DEFAULT_PERMISSIONS);
    }

    /**
     * Constructor.
     *
     * @param config Server or client configuration.
     * @param connectionString Zookeeper connection string.
     * @param permissions permissions for the zookeeper node.
     */
    public ZooKeeperConnectionInfoProvider(IConfiguration config, String connectionString, int permissions) {
        // Each provider built through this path gets its own retry policy instance with 1000 ms
        // base sleep and 3 retries.
        this(config, connectionString, new ExponentialBackoffRetry(CURATOR_RETRY_BASE_SLEEP_MILLISECONDS,
                CURATOR_MAX_RETRY_COUNT), permissions);
    }

    /**
     * Constructor.
     * 
     * @param config Server or client configuration.
     * @param connectionString Zookeeper connection string.
     * @param retryPolicy Retry policy for the zookeeper client.
     * @param permissions permissions for the zookeeper node.
     */
    public ZooKeeperConnectionInfoProvider(IConfiguration config, String connectionString, RetryPolicy retryPolicy, int permissions) {
        m_configuration = config;
        m_retryPolicy = retryPolicy;
        m_connectionString = connectionString;
        m_permissions = permissions;
    }

    @Override
    public IZooKeeperConnectionInfo getConnectionInfo() {
        // Certificates and all timeouts are read from configuration on every call, so changed
        // configuration takes effect on the next call.
        ZooKeeperClientCertificates zkCerts = getZooKeeperClientCertificates(m_configuration);

        // When an auth provider has been set, always use digest auth.
        if (m_authProvider != null) {
            // An explicitly set provider takes precedence over
            // zookeeper.tsm.authentication.method, which is then never read or validated.
            return new DigestAuthZooKeeperConnectionInfo(m_connectionString,
                                                         m_authProvider,
                                                         m_retryPolicy,
                                                         getSessionTimeout(),
                                                         getCuratorConnectionTimeoutInMs(),
                                                         getZookeeperConnectionTimeoutInSecs(),
                                                         zkCerts);
        }

        // Throws IllegalStateException when the method is unset or empty, and
        // IllegalArgumentException from valueOf when it names no AuthMethod constant.
        final AuthMethod authMethod = getAuthMethod();
        switch (authMethod) {
            case NOAUTH: {
                return new ZooKeeperConnectionInfo(m_connectionString,
                                                   m_retryPolicy,
                                                   getSessionTimeout(),
                                                   getCuratorConnectionTimeoutInMs(),
                                                   getZookeeperConnectionTimeoutInSecs(),
                                                   zkCerts);

            }
            case DIGEST: {
                // Username and password may be null when the properties are missing; any check is
                // left to DigestAuthZooKeeperConnectionInfo.
                final String username = getUsername(m_permissions);
                final String password = getPassword(m_permissions);
                return new DigestAuthZooKeeperConnectionInfo(m_connectionString,
                                                             m_retryPolicy,
                                                             username,
                                                             password,
                                                             getSessionTimeout(),
                                                             getCuratorConnectionTimeoutInMs(),
                                                             getZookeeperConnectionTimeoutInSecs(),
                                                             zkCerts);
            }
            // Reached only if AuthMethod gains a constant with no case here.
            default: {
                // This indicates you added an auth method to the switch but didn't implement it.
                throw new java.lang.IllegalStateException();
            }
        }
    }

    /**
     * Passing null restores the configuration-driven choice of auth method.
     */
    public void setAuthProvider(IZkAuthProvider authProvider) {
        m_authProvider = authProvider;
    }

    /**
     * Returns the client certificates to be used for secured communication with ZooKeeper.
     *
     * If the ZkMTLS feature flag is enabled and all 4 client certificate-related properties are
     * present in the configuration, then the client certificates will be returned.
     * If the feature flag is disabled OR any of the 4 client certificate-related properties are absent,
     * then the client certificates will not be returned.
     *
     * @param config the server or client configuration.
     * @return the client certificates to be used for secured communication with ZooKeeper
     */
    public static ZooKeeperClientCertificates getZooKeeperClientCertificates(IConfiguration config) {
        ZooKeeperClientCertificates zkCerts = null;
        // Only the exact lowercase string "true" enables mutual TLS; "TRUE" or "yes" leave it off.
        String zkMTLS = config.getProperty("features.ZkMTLS");
        if (zkMTLS != null && zkMTLS.equals("true")) {
            String keystoreFilepath = config.getProperty("zookeeper.client.keystore.filepath");
            String keystorePassword = config.getProperty("zookeeper.client.keystore.password");
            String truststoreFilepath = config.getProperty("zookeeper.truststore.filepath");
            String truststorePassword = config.getProperty("zookeeper.truststore.password");
            // All four properties must be present; if any is missing no certificates are used,
            // without error, rather than a partial set.
            if (keystoreFilepath != null && keystorePassword != null &&
                truststoreFilepath != null && truststorePassword != null) {
                zkCerts = new ZooKeeperClientCertificates(keystoreFilepath, keystorePassword, truststoreFilepath, truststorePassword);
            }
        }
        return zkCerts;
    }

    private String getUsername(int permissions) {
        return m_configuration.getProperty("zookeeper.tsm.username");
    }

    private String getPassword(int permissions) {
        return m_configuration.getProperty("zookeeper.tsm.password");
    }

    /**
     * getRequiredProperty makes a missing timeout fail the whole getConnectionInfo call, unlike
     * the session timeout, which has a default.
     */
    private int getCuratorConnectionTimeoutInMs() {
        return m_configuration.getRequiredProperty("curator.config.connectionTimeoutInMs",
                                                   Integer.class);
    }

    private int getZookeeperConnectionTimeoutInSecs() {
        return m_configuration.getRequiredProperty("coordinationservice.connectionTimeoutInSecs",
                                                   Integer.class);
    }

    private int getSessionTimeout() {
        return m_configuration.getProperty("coordinationservice.sessiontimeout",
                                           Integer.class, CURATOR_DEFAULT_SESSION_TIMEOUT);

    }


    private AuthMethod getAuthMethod() {
        final String methodFromConfig = m_configuration.
                getProperty("zookeeper.tsm.authentication.method");
        Preconditions.checkState(!Strings.isNullOrEmpty(methodFromConfig),
                                 "zookeeper.tsm.authentication.method must be set in the configuration.");
        // Upper-casing makes the configured value case-insensitive, so "digest" and "Digest" both
        // select DIGEST.
        return AuthMethod.valueOf(methodFromConfig.toUpperCase());
    }
}
