package com.elverel.service.status;

/**
 * Status monitor of the index-and-search server (the renamed Elasticsearch server).
 */
public final class IndexAndSearchServerStatusMonitor<StatusType> extends ElasticServerStatusMonitor<StatusType>
{
    public IndexAndSearchServerStatusMonitor(IStatusFactory<HttpStatusContext, StatusType> factory, String host, int port,
        String username, String password, String rootCertFile, boolean useSsl)
    {
        // All arguments pass unchanged to the Elasticsearch monitor, so the probe is identical.
        super(factory, host, port, username, password, rootCertFile, useSsl);
    }
}
