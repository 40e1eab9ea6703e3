package com.elverel.tabadmin.agent.zookeeper;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A real ZooKeeper server on loopback for tests (curator-test 4.3's TestingServer does not start
 * with ZooKeeper 3.6), with a connection to it as the program builds one.
 */
public final class LoopbackZooKeeper implements AutoCloseable {
    private final File m_dataDir;
    private final ZooKeeperServer m_server;
    private final ServerCnxnFactory m_connections;

    public LoopbackZooKeeper() throws Exception {
        // Each instance gets a new directory, so no data carries over between tests; close deletes
        // it.
        m_dataDir = Files.createTempDirectory("zk").toFile();
        // The same directory holds snapshots and the transaction log; the tick time is 2000 ms.
        m_server = new ZooKeeperServer(m_dataDir, m_dataDir, 2000);
        // Port 0 lets the system pick a free port; up to 50 client connections are accepted.
        m_connections = ServerCnxnFactory.createFactory(0, 50);
        m_connections.startup(m_server);
    }

    /** @return a new connection to this server, as ZooKeeperConnectionInfoProvider makes one */
    public ZooKeeperConnection connection() {
        return new ZooKeeperConnection(new ZooKeeperConnectionInfo("127.0.0.1:" + m_connections.getLocalPort(),
                new RetryOneTime(100), 10000, 5000, 10, null));
    }

    @Override
    public void close() throws Exception {
        // Connections stop before the server, then the data is removed; deleteQuietly ignores a
        // failure to delete.
        m_connections.shutdown();
        m_server.shutdown();
        FileUtils.deleteQuietly(m_dataDir);
    }
}
