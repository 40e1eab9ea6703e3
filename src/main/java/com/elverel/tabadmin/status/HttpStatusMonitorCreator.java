/*
 * Builds HttpStatusMonitor instances from a service's status query data. It picks the protocol
 * (defaulting to http), the host, the port from the helper and the path, then assembles a URL.
 * Flags in the query data set the monitor's Host header and request verb. HTTPS monitors get the
 * default trusted key store from CertManager and a machine address; plain HTTP monitors get
 * neither and target localhost.
 */
package com.elverel.tabadmin.status;

import com.vallalor.certificates.CertManager;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.status.HttpStatusContext;
import com.elverel.service.status.HttpStatusMonitor;
import com.elverel.service.status.HttpStatusQueryDataType;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.IStatusMonitor;

import java.net.URL;

import org.apache.http.client.methods.RequestBuilder;

/**
 * This class can create {@link HttpStatusMonitor}s. Its create
 * method is used by the {@link HttpStatusQueryService} of the
 * tabadmin process.
 *
 */
public final class HttpStatusMonitorCreator
{
    /**
     * Timeout value passed to every monitor this creator builds.
     */
    private static final int STATUS_QUERY_TIMEOUT = 4000;
    private final IStatusQueryHelper m_statusQueryHelper;
    private final NetworkAddressProvider m_networkAddressProvider;

    public HttpStatusMonitorCreator (IStatusQueryHelper statusQueryHelper)
    {
        m_statusQueryHelper = statusQueryHelper;
        // Created once per creator and consulted only when the protocol is https.
        m_networkAddressProvider = new NetworkAddressProvider();
    }

    /**
     * Creates a {@link HttpStatusMonitor}.
     */
    public <StatusType> IStatusMonitor<StatusType> create(
            IStatusFactory<HttpStatusContext, StatusType> statusFactory,
            HttpStatusQueryDataType statusQueryData,
            ServiceEnvironment serviceEnvironment) throws Exception
    {
        HttpStatusQueryDataType.HttpProtocol protocol = (statusQueryData.getProtocol() != null) ?
                statusQueryData.getProtocol() : HttpStatusQueryDataType.HttpProtocol.http;
        // HTTPS targets the address from getLocalMachineAddress; every other protocol targets
        // "localhost".
        String hostName = protocol.equals(HttpStatusQueryDataType.HttpProtocol.https) ? m_networkAddressProvider.getLocalMachineAddress() : "localhost";
        // A missing port throws IllegalStateException, which HttpStatusQueryService catches and
        // turns into a status.
        Integer port = m_statusQueryHelper.getStatusPort(serviceEnvironment)
                .orElseThrow(() -> new IllegalStateException(
                    "No port found for " + serviceEnvironment.getInstanceName()));

        String path = statusQueryData.getPath() != null ? statusQueryData.getPath() : "";
        URL url = new URL(protocol.name().toLowerCase(), hostName, port, path);

        HttpStatusMonitor<StatusType> monitor =
                (protocol.equals(HttpStatusQueryDataType.HttpProtocol.https)) ?
                        new HttpStatusMonitor<>(statusFactory, url, STATUS_QUERY_TIMEOUT, CertManager.getDefaultTrustedKeyStore())
                        :
                        new HttpStatusMonitor<>(statusFactory, url, STATUS_QUERY_TIMEOUT);

        // Each flag can only switch a setting on; when a flag is false, the monitor keeps its own
        // default.
        if (statusQueryData.getAddHttpHostHeader())
        {
            monitor.setShouldAddHttpHostHeader(true);
        }

        if (statusQueryData.getUseGetVerb())
        {
            // Supplying this factory makes the monitor build GET requests; without it, the monitor
            // uses its default builder.
            monitor.setRequestBuilderFactory(
                    () -> RequestBuilder.get()
                    );
        }

        return monitor;
    }
}
