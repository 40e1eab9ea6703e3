package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.tabadmin.agent.zookeeper.auth.DigestAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import java.security.NoSuchAlgorithmException;

import org.apache.curator.RetryPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic connection info that uses a digest authentication provider.
 */
public class DigestAuthZooKeeperConnectionInfo implements IZooKeeperConnectionInfo {
  protected static Logger s_logger = LoggerFactory.getLogger(DigestAuthZooKeeperConnectionInfo.class);

  private final String m_connectionString;
  private final RetryPolicy m_retryPolicy;
  private final IZkAuthProvider m_authProvider;
  private final int m_sessionTimeoutMs;
  private final int m_curatorConnectionTimeoutInMs;
  private final int m_zookeeperConnectionTimeoutInSecs;
  private final ZooKeeperClientCertificates m_certificates;

  /**
   * Constructor for the DigestAuthZooKeeperConnectionInfo
   *
   * @param connectionString      the connection string of the ZooKeeper host, including host, port, and chroot
   * @param retryPolicy           retry policy configured by the caller
   * @param username              zookeeper digest username
   * @param password              zookeeper digest password
   * @param sessionTimeout        session timeout to be used when creating the ZK session, in ms
   * @param zookeeperConnectionTimeout connection timeout value for ZK itself in seconds
   */
  public DigestAuthZooKeeperConnectionInfo(String connectionString, RetryPolicy retryPolicy,
                                           String username, String password, int sessionTimeout,
                                           int curatorConnectionTimeoutInMs,
                                           int zookeeperConnectionTimeout,
                                           ZooKeeperClientCertificates certs) {
    // Username and password are turned into a digest provider; both must be non-empty or this
    // throws IllegalArgumentException.
    this(connectionString, createAuthProvider(username, password), retryPolicy,
             sessionTimeout, curatorConnectionTimeoutInMs, zookeeperConnectionTimeout, certs);
  }

  /**
   * Constructor for the DigestAuthZooKeeperConnectionInfo that uses the passed in Authentication Provider
   *
   * @param connectionString      the connection string of the ZooKeeper host, including host, port, and chroot
   * @param authProvider          authentication provider configured by the caller
   * @param retryPolicy           retry policy configured by the caller
   * @param sessionTimeout        session timeout to be used when creating the ZK session, in ms.
   * @param zookeeperConnectionTimeout connection timeout value for ZK itself in seconds
   */
  public DigestAuthZooKeeperConnectionInfo(String connectionString, IZkAuthProvider authProvider,
                                           RetryPolicy retryPolicy, int sessionTimeout,
                                           int curatorConnectionTimeoutInMs, int zookeeperConnectionTimeout,
                                           ZooKeeperClientCertificates certs) {
    // The connection string must be non-empty and the retry policy non-null; a null authProvider
    // fails with a NullPointerException at the log line below.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(connectionString));
    Preconditions.checkArgument(retryPolicy != null, "retry policy cannot be null");
    s_logger.info("Using user-specified authProvider with scheme {}", authProvider.getScheme());
    m_connectionString = connectionString;
    m_retryPolicy = retryPolicy;
    m_authProvider = authProvider;
    // Values are stored as given; no range checks are made on the timeouts, and certs may be null.
    m_sessionTimeoutMs = sessionTimeout;
    m_curatorConnectionTimeoutInMs = curatorConnectionTimeoutInMs;
    m_zookeeperConnectionTimeoutInSecs = zookeeperConnectionTimeout;
    m_certificates = certs;
  }

  /**
   * Constructor for default ZkAuthInfo with digest-auth based on an input connection info.
   * @param connectionInfo the base connection info.
   * @param username the zk digest username to associate.
   * @param password the zk digest password to associate.
   */
  public DigestAuthZooKeeperConnectionInfo(IZooKeeperConnectionInfo connectionInfo, String username, String password) {
    // Copies every setting from the given info except its auth provider, which is replaced by a
    // digest provider for these credentials.
    this(Preconditions.checkNotNull(connectionInfo).getConnectionString(),
            connectionInfo.getRetryPolicy(),
            username,
            password,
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
   * Creates a digest authentication provider for the given credentials.
   *
   * @return A new DigestAuthProvider with the given credentials.
   */
  private static IZkAuthProvider createAuthProvider(String username, String password) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
    Preconditions.checkArgument(!Strings.isNullOrEmpty(password));
    try {
      s_logger.debug("Initializing DigestAuthProvider with user " + username);
      return new DigestAuthProvider(username, password);
    } catch (NoSuchAlgorithmException ex) {
      // Wrapped as unchecked so the constructor chain need not declare it.
      throw new RuntimeException(ex);
    }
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
