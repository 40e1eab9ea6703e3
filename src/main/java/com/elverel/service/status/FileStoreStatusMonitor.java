package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;
import com.elverel.tdfs.filestore.status.FileStoreStatus;
import com.elverel.tdfs.filestore.status.IClientStatusConnection;
import com.elverel.tdfs.filestore.status.StatusClientSpi;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Wrapper for file store status service requests
// This will return an error in cases where the Socket is not properly closed which means we will not open too many sockets
public class FileStoreStatusMonitor<StatusType>
{
    private static Logger s_logger = LoggerFactory.getLogger(FileStoreStatusMonitor.class);

    private final IStatusFactory<FileStoreStatusContext, StatusType> m_factory;
    private final String                                              m_host;
    private final int                                                 m_port;
    private final BiFunction<String, Integer, IClientStatusConnection>   m_connectionFactory;

    /**
     * Creates a FileStoreStatusMonitor object
     * 
     * @param factory
     * @param port     is assumed to be on localhost
     */
    public FileStoreStatusMonitor(IStatusFactory<FileStoreStatusContext, StatusType> factory, int port)
    {
        // Only the local file store is probed; the port is the only setting.
        this(factory, new StatusClientSpi()::connect, "localhost", port);
    }

    /**
     * Creates a FileStoreStatusMonitor object that opens its connections through connectionFactory
     */
    public FileStoreStatusMonitor(IStatusFactory<FileStoreStatusContext, StatusType> factory,
        BiFunction<String, Integer, IClientStatusConnection> connectionFactory, String host, int port)
    {
        Preconditions.checkNotNull(factory);
        Preconditions.checkNotNull(connectionFactory);

        m_factory = factory;
        m_connectionFactory = connectionFactory;
        m_host = host;
        m_port = port;
    }

    public StatusType getStatus()
    {
        s_logger.debug(String.format("Connecting to filestore status service at %s:%d", m_host, m_port));

        StatusType status;
        // Try-with-resources closes the connection on every path; any Exception, not only
        // IOException, turns into a failed status.
        try (IClientStatusConnection connection = m_connectionFactory.apply(m_host, m_port))
        {
            FileStoreStatus fileStoreStatus = connection.getFileStoreStatus();
            status = m_factory.createStatus(new FileStoreStatusContext(m_host, m_port, fileStoreStatus), null);
        }
        catch (Exception e)
        {
            // A null status paired with the exception makes the factory report DOWN.
            status = m_factory.createStatus(new FileStoreStatusContext(m_host, m_port, null), e);
        }
        return status;
    }
}
