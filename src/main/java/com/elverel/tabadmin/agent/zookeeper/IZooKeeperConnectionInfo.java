package com.elverel.tabadmin.agent.zookeeper;

import com.elverel.tabadmin.agent.zookeeper.auth.IZkAuthProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import org.apache.curator.RetryPolicy;

public interface IZooKeeperConnectionInfo {

  /**
   * Returns the connection string. This string includes the host name, port number, and
   * chroot path, if necessary.
   *
   * @return connection string for the described ZooKeeper host
   */
  String getConnectionString();

  /**
   * Retrieves the retry policy for the connection.
   *
   * @return retry policy for the connection.
   */
  RetryPolicy getRetryPolicy();

  /**
   * Returns the authentication provider.
   *
   * @return authentication for the ZooKeeper host
   */
  IZkAuthProvider getAuthProvider();

  /**
   * Gets the connection timeout for the Curator client to use, in milliseconds.
   */
  int getCuratorConnectionTimeoutInMs();
  
  /**
   * Gets the connection timeout for ZooKeeper itself to use, in seconds.
   */
  int getZookeeperConnectionTimeoutInSecs();

  /**
   * Returns the session timeout for the ZooKeeper session, in milliseconds.
   *
   * @return session timeout for the described ZooKeeper host, in milliseconds
   */
  int getSessionTimeout();
  
  /**
   * Retrieves the keystore/truststore certificate information.
   * @return the keystore/truststore for the connection.
   */
  ZooKeeperClientCertificates getCertificates();
}
