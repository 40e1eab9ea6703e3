package com.elverel.service.status;

import com.google.common.base.Preconditions;

/**
 * Encapsulates the data needed by {@link ZooKeeperStatusFactory}.
 */
final class ZooKeeperStatusContext {
  /**
   * Host is never null; response may be null when the ruok request failed.
   */
  private final String m_host;
  private final int m_port;
  private final String m_response;

  /**
   * Creates a new instance with the specified connection host and port and the response.
   *
   * @param host
   * The host name or IP address involved in the request. May not be null.
   * @param port
   * The port number involved in the request.
   * @param response
   * The response the ZooKeeper server instance gave, or null if
   * there was no response.
   */
  public ZooKeeperStatusContext(String host, int port, String response) {
    Preconditions.checkNotNull(host);
    m_host = host;
    m_port = port;
    m_response = response;
  }


  /**
   * Creates a new instance with the specified connection host and port.
   *
   * @param host
   * The host name or IP address involved in the request.
   * @param port
   * The port number involved in the request.
   */
  public ZooKeeperStatusContext(String host, int port) {
    // Used when no response was received, leaving the response null.
    this(host, port, null);
  }

  /**
   * Returns information about the host name or IP address involved in the request.
   * @return Will not be null.
   */
  public String getHost() {
    return m_host;
  }

  /**
   * Returns information about the port number involved in the request.
   * @return The port number.
   */
  public int getPort() {
    return m_port;
  }

  /**
   * Returns the exact response the ZooKeeper server instance sent back.
   * @return A possibly null value.
   */
  public String getResponse() {
    return m_response;
  }
}
