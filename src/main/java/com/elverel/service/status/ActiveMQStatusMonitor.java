package com.elverel.service.status;

/**
 * Status monitor of the message broker: the broker is up when its port accepts a connection.
 */
public final class ActiveMQStatusMonitor<StatusType> extends DataEngineStatusMonitor<StatusType>
{
    private static final int CONNECTION_TIMEOUT = 4000;

    public ActiveMQStatusMonitor(IStatusFactory<DataEngineStatusContext, StatusType> factory, String host, int port)
    {
        // Used as the connect timeout of each probe of the broker's host and port.
        super(factory, host, port, CONNECTION_TIMEOUT);
    }
}
