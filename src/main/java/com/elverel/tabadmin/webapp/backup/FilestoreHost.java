/*
 * Represents one cluster node's filestore and answers two questions about it: whether it runs on
 * the local machine, and whether its filestore service can currently write. Both answers start
 * from the node's network address in the node info service. The writability check also picks a
 * hostname, looks up the filestore service port, and opens a provider from the file store factory
 * with the configured timeouts. That provider is closed again before the method returns. All
 * fields are set once in the constructor and never reassigned.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobConstants;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilestoreHost
{
    private static Logger s_logger = LoggerFactory.getLogger(FilestoreHost.class);
    private static final String LOCALHOST = "localhost";
    private static final String PRIMARY = "primary";

    public FilestoreHost(String nodeId, String uniqueHostId, ServicePortsService servicePortsService, FileStoreFactory
            fileStoreFactory, ServerNodeStore serverNodeStore, NodeInfoService nodeInfoService,
                         NetworkAddressProvider netProvider, int connectionTimeout, int socketTimeout)
    {
        m_nodeId = nodeId;
        m_uniqueHostId = uniqueHostId;
        m_servicePortsService = servicePortsService;
        m_fileStoreFactory = fileStoreFactory;
        m_serverNodeStore = serverNodeStore;
        m_nodeInfoService = nodeInfoService;
        m_netProvider = netProvider;
        m_connectionTimeout = connectionTimeout;
        m_socketTimeout = socketTimeout;
    }

    /**
     * @deprecated Use {@code getNodeIdentifier}.
     * @return The host's node id.
     */
    @Deprecated
    public String getNodeId()
    {
        return m_nodeId;
    }

    public NodeIdentifier getNodeIdentifier()
    {
        // Builds a fresh identifier from the deprecated id getter on each call, so both getters
        // always agree on the id.
        return new NodeIdentifier(getNodeId());
    }

    public boolean isColocated()
    {
        // Throws if the node has no node info, because the address lookup unwraps the Optional
        // directly. Matching ignores case, so an address of "LOCALHOST", or one equal to the local
        // machine address in any letter case, counts as colocated.
        String iNetAddressHost = getINetAddressHost();
        return iNetAddressHost.equalsIgnoreCase(m_netProvider.getLocalMachineAddress()) ||
                iNetAddressHost.equalsIgnoreCase(LOCALHOST);
    }

    @VisibleForTesting
    String getFilestoreHostname()
    {
        String filestoreHostname;
        // On a single-node install the filestore is reached through localhost rather than the
        // node's advertised address. In a multi-node cluster the address from node info is used.
        if (m_serverNodeStore.isSingleNode()) {
            filestoreHostname = LOCALHOST;
        } else {
            filestoreHostname = getINetAddressHost();
        }
        return filestoreHostname;
    }

    /**
     * Optional.get throws NoSuchElementException when the node id has no node info, so a caller
     * that cannot rule that out sees that exception.
     */
    public String getINetAddressHost()
    {
        // The unique host identifier may differ from the INetAddress host, but we need
        // the INetAddress hostname when creating the RPC connections out.

        return m_nodeInfoService.getNodeInfo(m_nodeId).get().getAddress();
    }

    /*
    * Returns false when no node info exists for this node; otherwise asks the
    * filestore service on the host whether it is writable.
    */
    public boolean isFileStoreWritable()
    {
        try
        {
            Optional<NodeInfoType> nodeInfoType = m_nodeInfoService.getNodeInfo(m_nodeId);
            // Checking first turns a missing node into a false result instead of the exception
            // that the address lookup would throw on a multi-node cluster.
            if (nodeInfoType.isEmpty())
                return false;

            final String filestoreHostname = getFilestoreHostname();
            s_logger.debug("uniqueHostIdentifier: {}, nodeId: {}, filestoreHostname: {}, connectionTimeout: {},socketTimeout: {}",
                    m_uniqueHostId, m_nodeId, filestoreHostname, m_connectionTimeout, m_socketTimeout);
            // The provider is closed when the try block exits, whether isWritable returns or
            // throws, so each check opens and releases its own provider.
            try( FileStoreFactory.IIsWritable fileStoreService =
                 m_fileStoreFactory.getFileStoreServiceProvider(filestoreHostname, getPort(),
                                                           m_connectionTimeout, m_socketTimeout) )
            {
                return fileStoreService.isWritable();
            }
        }
        catch (Exception e)
        {
            // Unchecked exceptions, such as a missing port, pass through unchanged. Checked ones
            // are wrapped in RuntimeException, so the method declares no throws clause.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    private int getPort()
    {
        // Looks up the filestore service port for this node with the fixed arguments 0 and
        // "primary". When nothing is registered, the call fails with a RuntimeException naming the
        // node, which isFileStoreWritable rethrows unchanged.
        PortType portType = m_servicePortsService.getPortType(m_nodeId,
                RestoreJobConstants.FILESTORE_SERVICE, 0, PRIMARY).orElseThrow(() ->
                new RuntimeException(String.format(
                        "Unable to retrieve filestore port for node: %s", m_nodeId)));
        return portType.getPort();
    }

    /**
     * Both timeouts are passed unchanged to the file store factory on every writability check.
     */
    private final int m_connectionTimeout;
    private final int m_socketTimeout;
    private final String m_nodeId;
    /**
     * Read only by the debug log in isFileStoreWritable; connections use the node id and its
     * node-info address instead.
     */
    private final String m_uniqueHostId;
    private final ServicePortsService m_servicePortsService;
    private final FileStoreFactory m_fileStoreFactory;
    private final ServerNodeStore m_serverNodeStore;
    private final NodeInfoService m_nodeInfoService;
    private final NetworkAddressProvider m_netProvider;
}
