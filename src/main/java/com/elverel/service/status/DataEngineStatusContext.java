/*
 * Carries the probed host and port and whether the TCP connection succeeded. The host is required
 * at construction.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

// Holds the result of a connection attempt to the Tableau Data Engine
final class DataEngineStatusContext
{   
    private final String m_host;
    private final int m_port;
    private boolean m_connected;
    
    public DataEngineStatusContext(String host, int port, boolean connected)
    {
        // Fails fast with NullPointerException when host is null.
        Preconditions.checkNotNull(host);
        m_host = host;
        m_port = port;
        m_connected = connected;                    
    }
    
    public String getHost()
    {
        return m_host;
    }
    
    public int getPort()
    {
        return m_port;
    }
    
    public boolean connected()
    {
        return m_connected;
    }   
}
