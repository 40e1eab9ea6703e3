/*
 * Runs a server-node store on an in-process ZooKeeper and walks one node through its life. The
 * node is registered, looked up by canonical address and by name, rewritten under version checks,
 * and finally deleted. The checks run in order on one store, so each step depends on the state
 * left by the step before it.
 */
package com.elverel.tabadmin.service.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.topology.Host;

import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ServerNodeStoreTest {

    @Test
    void nodesAreRegisteredFoundAndRemoved() throws Exception {
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper();
             ServerNodeStore store = new ServerNodeStore(zooKeeper.connection(),
                 new TabadminZNodeLayout("cluster", "node1"), new ObjectMapper())) {
            store.startAndWaitForConnection();
            // Node ids start at 1 and go up by one on each call, even though no node has been
            // created yet.
            assertEquals(1, store.getNextUniqueNodeId());
            assertEquals(2, store.getNextUniqueNodeId());

            Host host = new Host.Builder().withCanonicalAddress("alpha.local")
                .withPotentialAddresses(Arrays.asList("alpha.local", "10.0.0.5")).withNodeOrdinal(1).build();
            // Written with version -1 and no prior read, the same way the delete below is written.
            store.createOrSetServerNode("node1", host, -1);

            assertEquals(host, store.getServerNodes().get("node1"));
            // Lookup by canonical address ignores case: "ALPHA.local" finds the node stored as
            // "alpha.local".
            assertEquals("node1", store.getNodeIdForCanonicalAddress("ALPHA.local").get());
            // Any of the potential addresses resolves to the node, not just the canonical one.
            assertEquals("node1", store.resolveHostByName("10.0.0.5").getId());
            // With only one node registered, "localhost" resolves to it as well.
            assertEquals("node1", store.resolveHostByName("localhost").getId());
            assertThrows(UnknownHostException.class, () -> store.resolveHostByName("beta.local"));
            assertTrue(store.isSingleNode());

            // a write against an old version is refused
            ZNode<Host> node = store.getLocalServerNode().get();
            // Writing with the version just read succeeds and moves the node on to a new version.
            // This leaves the same version number stale for the next write.
            store.createOrSetServerNode("node1", host, node.getStat().getVersion());
            assertThrows(RuntimeException.class,
                () -> store.createOrSetServerNode("node1", host, node.getStat().getVersion()));

            // With -1 the delete runs without a version check, and afterwards the lookup returns
            // an empty Optional.
            store.deleteServerNode("node1", -1);
            assertFalse(store.getServerNode("node1").isPresent());
        }
    }
}
