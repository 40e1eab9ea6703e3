// Part of the node-agent stand-in (the per-node agent is another program, not in this one): what the
// stand-in knows of its node, handed to the node services it runs.
package com.elverel.tabadmin.nodeagent;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * The node's address, folders and configuration, and the Thrift servers its services run.
 */
public final class NodeAgentContext implements Closeable {
    private final String m_address;
    private final Path m_dataDir;
    private final Path m_tempDir;
    private final Path m_controllerTempDir;
    private final Supplier<Map<String, String>> m_configuration;
    private final List<TServer> m_servers = new ArrayList<>();

    /**
     * @param address the node's canonical address, where its services listen
     * @param dataDir the node's data folder (logs under {@code <data>/tabsvc/logs/<service>/})
     * @param tempDir the node's temp folder
     * @param controllerTempDir the controller's temp folder, where transfers and backup staging land
     * @param configuration the node's requested configuration (the keys of {@code configuration_<v>})
     */
    public NodeAgentContext(String address, Path dataDir, Path tempDir, Path controllerTempDir,
            Supplier<Map<String, String>> configuration) {
        m_address = address;
        m_dataDir = dataDir;
        m_tempDir = tempDir;
        m_controllerTempDir = controllerTempDir;
        m_configuration = configuration;
    }

    public String getAddress() {
        return m_address;
    }

    public Path getDataDir() {
        return m_dataDir;
    }

    public Path getTempDir() {
        return m_tempDir;
    }

    public Path getControllerTempDir() {
        return m_controllerTempDir;
    }

    /**
     * @return the node's requested configuration as it is now
     */
    public Map<String, String> getConfiguration() {
        return m_configuration.get();
    }

    /**
     * Serves a Thrift processor over plain sockets and the binary protocol, as the controller's
     * clients connect, on a free port of the node's address until this context is closed.
     *
     * @return the port
     */
    public synchronized int serve(TProcessor processor) throws TTransportException {
        TServerSocket socket = new TServerSocket(new InetSocketAddress(m_address, 0));
        TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor)
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread thread = new Thread(server::serve, "thrift-" + socket.getServerSocket().getLocalPort());
        thread.setDaemon(true);
        thread.start();
        m_servers.add(server);
        return socket.getServerSocket().getLocalPort();
    }

    @Override
    public synchronized void close() {
        m_servers.forEach(TServer::stop);
        m_servers.clear();
    }
}
