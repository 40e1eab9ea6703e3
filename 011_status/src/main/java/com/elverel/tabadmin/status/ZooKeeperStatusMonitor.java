package com.elverel.tabadmin.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;

import java.io.IOException;

import org.apache.zookeeper.client.FourLetterWordMain;

/**
 * Status monitor for the ZooKeeper service.
 */
public final class ZooKeeperStatusMonitor<StatusType> {
  private final IStatusFactory<ZooKeeperStatusContext, StatusType> m_factory;
  private final String m_host;
  private final int m_port;


  /**
   * Creates a new instance that will use the specified status factory.
   *
   * @param factory The status factory to use.
   */
  public ZooKeeperStatusMonitor(
    IStatusFactory<ZooKeeperStatusContext, StatusType> factory,
    int port) {
    Preconditions.checkNotNull(factory);
    m_factory = factory;

    // Only the local ZooKeeper instance is probed; only the port is configurable.
    m_host = "localhost";
    m_port = port;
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
        m_host, m_port, "ruok");
      return m_factory.createStatus(new ZooKeeperStatusContext(m_host, m_port, response), null);
    } catch (IOException ex) {
      return m_factory.createStatus(new ZooKeeperStatusContext(m_host, m_port), ex);
    }
  }
}
