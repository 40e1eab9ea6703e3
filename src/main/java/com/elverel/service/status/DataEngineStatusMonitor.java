package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

// Wrapper for Tableau Data Engine status service requests
// This will return an error in cases where the Socket is not properly closed which means we will not open too many sockets
public class DataEngineStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private final IStatusFactory<DataEngineStatusContext, StatusType>    m_factory;
    private final String                                                 m_host;
    private final int                                                    m_port;
    private final int                                                    m_connectionTimeout;
               
    public DataEngineStatusMonitor(IStatusFactory<DataEngineStatusContext, StatusType> factory, int port, int connectionTimeout)
    {
        // Only the local Data Engine is probed; the host cannot be configured.
        this(factory, "localhost", port, connectionTimeout);
    }

    /**
     * Creates a monitor that probes a TCP connect to host and port.
     */
    public DataEngineStatusMonitor(IStatusFactory<DataEngineStatusContext, StatusType> factory, String host, int port, int connectionTimeout)
    {
        Preconditions.checkNotNull(factory);        
        
        m_factory = factory;                
        m_host = host;
        m_port = port;
        m_connectionTimeout = connectionTimeout;                
    }
                    
    /**
     * A successful TCP connect within the timeout counts as alive; no request is sent.
     */
    @Override
    public StatusType getStatus()
    {              
        StatusType status;
                
        // Try-with-resources closes the socket on every path, so repeated probes do not leak
        // sockets.
        try (Socket socket = new Socket())
        {                                
            InetSocketAddress addr = new InetSocketAddress(m_host, m_port);
            // Timeout is in milliseconds; per Socket.connect, 0 means wait indefinitely.
            socket.connect(addr, m_connectionTimeout);
            status = m_factory.createStatus(new DataEngineStatusContext(m_host, m_port, true), null);
        }
        catch (IOException e)
        {            
            status = m_factory.createStatus(new DataEngineStatusContext(m_host, m_port, false), e);
        }        
        return status;
    }
}
