package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import java.io.IOException;

import org.apache.zookeeper.client.FourLetterWordMain;
import org.apache.zookeeper.common.X509Exception;

/**
 * Status monitor for the ZooKeeper service.
 */
public final class ZooKeeperStatusMonitor<StatusType> {
  private final IStatusFactory<ZooKeeperStatusContext, StatusType> m_factory;
  private final String m_host;
  private final int m_port;
  private final boolean m_secure;


  /**
   * Creates a new instance that will use the specified status factory.
   *
   * @param factory The status factory to use.
   */
  public ZooKeeperStatusMonitor(
    IStatusFactory<ZooKeeperStatusContext, StatusType> factory,
    int port) {
    // Only the local ZooKeeper instance is probed; only the port is configurable.
    this(factory, "localhost", port, null);
  }

  /**
   * Creates a new instance for the given host and port; with client certificates the
   * request goes over TLS (the ZooKeeper client's zookeeper.ssl.* settings).
   */
  public ZooKeeperStatusMonitor(
    IStatusFactory<ZooKeeperStatusContext, StatusType> factory,
    String host,
    int port,
    ZooKeeperClientCertificates clientCertificates) {
    Preconditions.checkNotNull(factory);
    m_factory = factory;
    m_host = host;
    m_port = port;
    m_secure = clientCertificates != null;
  }

  /**
   * Creates a status by talking to the ZooKeeper instance's ruok
   * Used to check active status of the ZooKeeper service.
   *
   * @return The status.
   */
  public StatusType getStatus() {
    try {
      // Sends the ZooKeeper four letter word ruok; a healthy server replies imok.
      String response = FourLetterWordMain.send4LetterWord(
        m_host, m_port, "ruok", m_secure);
      return m_factory.createStatus(new ZooKeeperStatusContext(m_host, m_port, response), null);
    } catch (IOException | X509Exception.SSLContextException ex) {
      return m_factory.createStatus(new ZooKeeperStatusContext(m_host, m_port), ex);
    }
  }
}
