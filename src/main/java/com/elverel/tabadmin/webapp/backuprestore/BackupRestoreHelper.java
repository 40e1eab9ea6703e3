/*
 * Opens Thrift client transports to the backup-restore service on a cluster node, and reads the
 * external repository version with a logged fallback. buildBackupRestoreTransport chains the
 * steps: it looks up the node's primary backup-restore port, reads the node's address, then opens
 * a transport with the default timeout and retry settings. The required configuration flag
 * features.ThriftMTLS decides between a TLS socket and a plain socket that retries its connection.
 * No state is kept between calls.
 */
package com.elverel.tabadmin.webapp.backuprestore;

import com.elverel.service.NodeIdentifier;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.SecureThriftHelper;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobConstants;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.time.Duration;

import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupRestoreHelper
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(BackupRestoreHelper.class);

    /**
     * Zero is passed straight through as the timeout argument on both the TLS and plain paths.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 0;
    /**
     * Used only on the plain path: 60 retries spaced 5 seconds apart add up to 300 seconds of
     * delay if each retry waits the full delay.
     */
    private static final int DEFAULT_RETRY_COUNT = 60;
    private static final Duration DEFAULT_RETRY_DELAY = Duration.ofSeconds(5);

    @Deprecated
    public static int getBackupRestorePort(ServicePortsService portService, String nodeId) throws Exception
    {
        // Wraps the raw id string in a NodeIdentifier and delegates, so both overloads look up the
        // port the same way.
        return getBackupRestorePort(portService, new NodeIdentifier(nodeId));
    }

    /**
     * Create a socket connection to the given {@code hostname:port} to use Thrift's default
     * connection timeout value.
     */
    public static TTransport getBackupRestoreClientTransport(String hostname,
                                                             int port,
                                                             IConfiguration configuration) throws Exception
    {
        return getBackupRestoreClientTransport(hostname,
                                               port,
                                               configuration,
                                               DEFAULT_SOCKET_TIMEOUT,
                                               DEFAULT_RETRY_COUNT,
                                               DEFAULT_RETRY_DELAY);
    }
    
    /**
     * Create a socket connection to the given {@code hostname:port} with the given connection
     * timeout value.
     */
    public static TTransport getBackupRestoreClientTransport(String hostname,
                                                             int port,
                                                             IConfiguration configuration,
                                                             int timeout,
                                                             int connectionRetryCount,
                                                             final Duration connectionRetryDelay) throws Exception
    {
        // The cast unboxes the Boolean, so the property must hold a non-null value.
        boolean useMTLS = (boolean) configuration.getRequiredProperty("features.ThriftMTLS", Boolean.class);

        if (useMTLS)
        {
            final TSSLTransportFactory.TSSLTransportParameters params = SecureThriftHelper.getSecurityParams(configuration);
            S_LOGGER.debug("Creating TLS Thrift connection to {}:{}", hostname, port);

            // This path ignores connectionRetryCount and connectionRetryDelay, so a failed TLS
            // connection is not retried here.
            return TSSLTransportFactory.getClientSocket(hostname, port, timeout, params);
        }
        else
        {
            TSocketWithRetry transport = new TSocketWithRetry(hostname, port, timeout, connectionRetryCount, connectionRetryDelay);
            // The socket is opened before it is returned, so callers get a ready transport on both
            // paths.
            transport.open();
            return transport;
        }
    }
    
    /**
     * Get the BackupRestore port for the given node on the backuprestore role.
     */
    public static int getBackupRestorePort(ServicePortsService portService,
                                           NodeIdentifier nodeId) throws Exception
    {
        // The lookup asks for index 0 of the "primary" port on the backup-restore service. An
        // empty result becomes a RuntimeException that names the node.
        PortType portType =
            portService
                .getPortType(nodeId.getId(),
                             RestoreJobConstants.BACKUP_RESTORE_SERVICE,
                             0,
                             "primary")
                .orElseThrow(
                             () -> new RuntimeException(String.format("Unable to retrieve backuprestore port for node: %s",
                                                                      nodeId)));
        
        return portType.getPort();
    }
    
    public static TTransport buildBackupRestoreTransport(ServicePortsService portService,
                                                         NodeInfoService nodeService,
                                                         NodeIdentifier nodeId,
                                                         IConfiguration config) throws Exception
    {
        // The port is resolved first, so a node without a backup-restore port fails before its
        // address is read.
        final int brsPort = BackupRestoreHelper.getBackupRestorePort(portService, nodeId);
        String backupINetAddressHost = nodeService.getNodeInfo(nodeId).get().getAddress();
        // Goes through the three-argument overload, which applies the default timeout, retry count
        // and retry delay.
        return BackupRestoreHelper.getBackupRestoreClientTransport(backupINetAddressHost, brsPort, config);
    }

    public static String getExternalRepositoryVersion(ExternalRepositoryStateValidator externalRepositoryStateValidator)
    {
        String externalRepositoryVersion;
        try
        {
            // Any exception from the validator is caught below, so this method never throws.
            externalRepositoryVersion = externalRepositoryStateValidator.getCurrentRepositoryVersion();
        }
        catch (Exception e)
        {
            S_LOGGER.error("Failed to get current repository version", e);
            // "0" stands in for the version when the lookup fails, so callers always receive a
            // non-exception result. The failure is logged with its stack trace.
            externalRepositoryVersion = "0";
        }
        return externalRepositoryVersion;
    }
}
