/*
 * Runs a port registry on an in-process ZooKeeper and checks which service instances may hold the
 * same port. The registered helper lists every registration through the wildcard query, so
 * assertions compare the whole registry state at once.
 */
package com.elverel.tabadmin.service.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.ServiceInstance;
import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ZooKeeperServicePortsRegistryTest {

    /**
     * Formats each registration as "node service_instance portCount" and sorts the lines so the
     * assertions do not depend on the order of the query results.
     */
    private static List<String> registered(IServicePortsRegistry registry) {
        return registry.getServiceInstancePortsList(IServicePortsRegistry.ANY_NODE, IServicePortsRegistry.ANY_SERVICE,
                IServicePortsRegistry.ANY_INSTANCE).stream()
            .map(p -> p.getNodeId() + " " + p.getServiceName() + "_" + p.getInstanceId() + " " + p.getPorts().size())
            .sorted().collect(Collectors.toList());
    }

    @Test
    void aPortIsHeldByOneInstancePerNode() throws Exception {
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper();
             ZooKeeperServicePortsRegistry registry = new ZooKeeperServicePortsRegistry(zooKeeper.connection(),
                 new TabadminZNodeLayout("cluster", "Node1"), new ObjectMapper())) {
            // The registry must be connected before register or unregister is called.
            registry.startAndWaitForConnection();
            ServiceInstance gateway = new ServiceInstance("gateway", 0);
            PortDescriptor http = new PortDescriptor("primary", 8080);

            // This overload takes no node id, and the listing below shows the gateway under node1
            // either way; the second call leaves a single entry with one port.
            registry.register(gateway, http);
            // registering the same port again changes nothing
            registry.register("node1", gateway, http);
            // A different service on another node may use the same port, 8080.
            registry.register("node2", new ServiceInstance("vizportal", 0), http);
            // Port 8080 is already held by the gateway on the local node, so a second instance
            // there is refused.
            assertThrows(PortAlreadyUsedException.class,
                () -> registry.register(new ServiceInstance("vizportal", 1), new PortDescriptor("primary", 8080)));
            assertEquals(List.of("node1 gateway_0 1", "node2 vizportal_0 1"), registered(registry));

            // Unregistering the gateway removes only its own entry; the other node's registration
            // is kept.
            registry.unregister(gateway);
            assertEquals(List.of("node2 vizportal_0 1"), registered(registry));
        }
    }
}
