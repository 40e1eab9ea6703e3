package com.elverel.cluster.zk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZooKeeperMasterNodeRetrieverTest {

    @Test
    void readsMasterFromZooKeeperElseFromConfiguration(@TempDir Path dataDir) throws Exception {
        // curator-test 4.3's TestingServer does not start with ZooKeeper 3.6, so a plain server is used
        ZooKeeperServer server = new ZooKeeperServer(dataDir.toFile(), dataDir.toFile(), 2000);
        // Port 0 lets the system pick a free port; at most 10 connections per client address.
        ServerCnxnFactory connections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        connections.startup(server);
        String connectString = "127.0.0.1:" + connections.getLocalPort();
        try {
            Map<String, Object> config = Map.of("coordinationservice.hosts", connectString,
                    "pgsql.host", "configured", "pgsql.port", "8060");
            // Takes the first implementation registered for ServiceLoader; with none registered,
            // next() throws NoSuchElementException.
            IMasterNodeRetriever retriever = ServiceLoader.load(IMasterNodeRetriever.class).iterator().next();

            // No master node exists yet, so ZooKeeper alone gives no answer.
            assertNull(retriever.getPgsqlMasterFromZookeeper(config));
            // Falls back to pgsql.host from the configuration and marks the value CONFIGURED.
            IMasterNodeValue configured = retriever.getPgsqlMasterWithConfigFallback(config);
            assertEquals("configured", configured.getHost());
            assertEquals(IMasterNodeValue.State.CONFIGURED, configured.getState());

            // The client is closed before the retriever reads; the create below has already
            // finished by then.
            try (CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, new RetryOneTime(100))) {
                client.start();
                // The stored JSON gives host and port; parent nodes are created as needed.
                client.create().creatingParentsIfNeeded().forPath(ZooKeeperMasterNodeRetriever.MASTER_PATH,
                        "{\"host\":\"node2\",\"port\":8061}".getBytes(StandardCharsets.UTF_8));
            }
            // Now the ZooKeeper entry wins over the configuration and is marked ACTIVE.
            IMasterNodeValue active = retriever.getPgsqlMasterWithConfigFallback(config);
            assertEquals("node2", active.getHost());
            assertEquals(8061, active.getPort());
            assertEquals(IMasterNodeValue.State.ACTIVE, active.getState());
        } finally {
            // Stops accepting connections first, then shuts the server down.
            connections.shutdown();
            server.shutdown();
        }
    }
}
