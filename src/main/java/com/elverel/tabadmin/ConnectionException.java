package com.elverel.tabadmin;

/**
 * Thrown when a request cannot reach the controller at the given host and port.
 */
public class ConnectionException extends RuntimeException {
    /**
     * Host and port are kept apart from the message so callers can read them without parsing it.
     */
    private final String m_host;
    private final int m_port;

    /**
     * @param host the host the request was sent to
     * @param port the port the request was sent to
     */
    public ConnectionException(String host, int port) {
        // For host "zk1" and port 2181 the message reads "Could not connect to zk1:2181".
        super(String.format("Could not connect to %s:%d", host, port));
        m_host = host;
        m_port = port;
    }

    /**
     * @return the host the request was sent to
     */
    public String getHost() {
        return m_host;
    }

    /**
     * @return the port the request was sent to
     */
    public int getPort() {
        return m_port;
    }
}
