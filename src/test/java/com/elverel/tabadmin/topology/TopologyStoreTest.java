/*
 * Runs TopologyStore against a real ZooKeeper server, started in-process on a free loopback port
 * with a temporary data directory and reached through ZookeeperStorage. Each test gets a fresh
 * server: start creates the topology root's two parents, then the root holding a default
 * VersionInfo, and only then builds the store; stop closes the store before the server goes down.
 * The tests cover writing and re-reading a topology, optimistic updates that a stale copy fails
 * with BadVersionException, copying one version to another, and read-modify-write of the version
 * info.
 */
package com.elverel.tabadmin.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.storage.IVersionedStorage;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.BadVersionException;
import com.elverel.tabadmin.storage.zookeeper.ZookeeperStorage;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TopologyStoreTest {

    private final ObjectMapper m_mapper = new ObjectMapper();
    private ZooKeeperServer m_server;
    private ServerCnxnFactory m_connections;
    private TopologyStore m_store;

    @BeforeEach
    void start(@TempDir java.nio.file.Path dataDir) throws Exception {
        // Snapshots and transaction logs share the one temporary directory; the tick time is 2000
        // ms.
        m_server = new ZooKeeperServer(dataDir.toFile(), dataDir.toFile(), 2000);
        // Port 0 lets the operating system choose a free port, which getLocalPort reads back for
        // the connection string; at most 10 client connections are allowed.
        m_connections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        m_connections.startup(m_server);
        ZooKeeperConnection connection = new ZooKeeperConnection(new ZooKeeperConnectionInfo(
                "127.0.0.1:" + m_connections.getLocalPort(), new RetryOneTime(100), 10000, 10000, 10, null));
        TabadminZNodeLayout layout = new TabadminZNodeLayout("cluster1", "node1");
        IVersionedStorage storage = new ZookeeperStorage(connection, layout);
        storage.start();
        // The cluster's topology root holds the version info, as initialization leaves it.
        Path root = Path.parse(layout.getTopologyRootPath());
        // ZooKeeper creates a node only under an existing parent, so the ancestors are created top
        // down, grandparent first.
        storage.getNode(root.parent().parent()).create(new byte[0]);
        storage.getNode(root.parent()).create(new byte[0]);
        // The root holds a serialized default VersionInfo; the atomic-update test relies on its
        // next version being 2.
        storage.getNode(root).create(m_mapper.writeValueAsBytes(new VersionInfo()));
        m_store = new TopologyStore(storage, layout, m_mapper,
                IConfiguration.getIConfigurationFromProperties(new Properties()));
    }

    @AfterEach
    void stop() {
        // The store is closed first so that it does not outlive its connection to the server.
        m_store.close();
        m_connections.shutdown();
        m_server.shutdown();
    }

    /**
     * Each node carries one vizqlserver service in the given state, and its host name doubles as
     * its key in a topology.
     */
    private static ClusterNode node(String host, ControllerRequestedServiceState state) {
        ControllerRequestedService service = new ControllerRequestedService.Builder().withName("vizqlserver")
                .withVersion("2024.1.0").withInstanceId(0).withRequestedDeploymentState(state).build();
        return new ClusterNode.Builder().withHostName(host).withRole("worker").withServices(List.of(service)).build();
    }

    /**
     * Nodes are keyed by host name, so a repeated host replaces the earlier node.
     */
    private static VersionedTopology topology(String version, ClusterNode... nodes) {
        Map<String, Versioned<ClusterNode>> byId = new HashMap<>();
        for (ClusterNode node : nodes) {
            byId.put(node.getHostName(), new Versioned<>(node));
        }
        return new VersionedTopology(version, byId);
    }

    @Test
    void aTopologyIsStoredOneNodePerChildAndUpdatedAtTheVersionRead() throws Exception {
        // node2's service is in state NONE; the read-back check below shows such a node reported
        // as removed.
        VersionedTopology written = m_store.setTopology(
                topology("2", node("node1", ControllerRequestedServiceState.ENABLED), node("node2", ControllerRequestedServiceState.NONE)));

        VersionedTopology read = m_store.getTopology("2").get();
        assertEquals(written, read);
        // Only version "2" exists, because setTopology created it.
        assertEquals(Set.of("2"), m_store.getTopologyVersions());
        assertEquals(true, read.getClusterNode("node2").isRemoved());

        // The copy keeps the versions as read. Once read is written back, those versions are
        // outdated, so updating with the copy must throw BadVersionException.
        VersionedTopology stale = read.copy();
        // node1's value is swapped for one whose service is DISABLED, through the map of its
        // Versioned wrapper.
        read.getClusterNodes().put("node1", read.getClusterNodes().get("node1").map(n -> node("node1", ControllerRequestedServiceState.DISABLED)));
        m_store.updateTopology(read);
        assertEquals(ControllerRequestedServiceState.DISABLED, m_store.getTopology("2").get().getClusterNode("node1")
                .getServices().iterator().next().getRequestedDeploymentState());
        assertThrows(BadVersionException.class, () -> m_store.updateTopology(stale));
    }

    @Test
    void copyNeedsTheSourceAndWriteReplacesAllNodes() throws Exception {
        // Copying from a version that does not exist throws NoNodeException, and version "1" is
        // still absent afterwards.
        assertThrows(KeeperException.NoNodeException.class, () -> m_store.copy("1", "2"));
        assertFalse(m_store.getTopology("1").isPresent());

        m_store.setTopology(topology("1", node("node1", ControllerRequestedServiceState.ENABLED), node("node2", ControllerRequestedServiceState.ENABLED)));
        m_store.copy("1", "2");
        // Writing version "2" with only node1 removes the node2 that the copy brought in, while
        // version "1" keeps both nodes.
        m_store.setTopology(topology("2", node("node1", ControllerRequestedServiceState.ENABLED)));

        assertEquals(Set.of("node1", "node2"), m_store.getTopology("1").get().getClusterNodes().keySet());
        assertEquals(Set.of("node1"), m_store.getTopology("2").get().getClusterNodes().keySet());
    }

    @Test
    void versionInfoIsUpdatedAtomically() throws Exception {
        // Worked example: the default info has next version 2, so the function returns
        // VersionInfo("2", 3), which the store then reads back.
        m_store.updateVersionInfoAtomically(info -> new VersionInfo(String.valueOf(info.getNextVersion()), info.getNextVersion() + 1));

        assertEquals(new VersionInfo("2", 3), m_store.getVersionInfo());
    }
}
