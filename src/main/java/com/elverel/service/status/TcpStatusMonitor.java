package com.elverel.service.status;

/**
 * Status monitor that probes a TCP connect to a host and port.
 */
public final class TcpStatusMonitor<StatusType> extends DataEngineStatusMonitor<StatusType>
{
    /**
     * @param connectionTimeout connect timeout in milliseconds
     */
    public TcpStatusMonitor(IStatusFactory<DataEngineStatusContext, StatusType> factory, String host, int port,
        int connectionTimeout)
    {
        // All arguments pass unchanged; the connect probe itself belongs to
        // DataEngineStatusMonitor.
        super(factory, host, port, connectionTimeout);
    }
}
