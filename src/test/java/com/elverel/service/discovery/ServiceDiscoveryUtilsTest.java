package com.elverel.service.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceDiscoveryUtilsTest {

    /**
     * An instance with only its primary port set.
     */
    private static ServiceInstanceInfo instance(String service, String id, String host, int port) {
        return new ServiceInstanceInfo.Builder().service(service).id(id).host(host).port(StandardPort.PRIMARY, port).build();
    }

    @Test
    void flattenListsAllAndLocalInstances() {
        ListMultimap<String, ServiceInstanceInfo> instances = ArrayListMultimap.create();
        instances.put("vizqlserver", instance("vizqlserver", "0:0", "node1", 9100));
        instances.put("vizqlserver", instance("vizqlserver", "1:0", "node2", 9200));

        // "NODE2" still finds host "node2", so matching the local host ignores case.
        Map<String, Object> flat = ServiceDiscoveryUtils.flatten(instances, "NODE2");

        // Instances are indexed from 0 in list order; the local section numbers its own instances
        // from 0 again, so node2's is local instance0.
        assertEquals(2, flat.get("discovery.vizqlserver.count"));
        assertEquals("node1", flat.get("discovery.vizqlserver.instance0.host"));
        assertEquals(1, flat.get("discovery.local.vizqlserver.count"));
        assertEquals("1:0", flat.get("discovery.local.vizqlserver.instance0.instanceId"));
        assertEquals(9200, flat.get("discovery.local.vizqlserver.instance0.port.primary"));
    }

    @Test
    void equivalentNeedsSameServiceHostAndPorts() {
        ServiceRegistrationInfo registration = new ServiceRegistrationInfo.Builder()
                .service("vizqlserver").host("node1").port(StandardPort.PRIMARY, 9100).build();
        // Hosts compare ignoring case and the instance id is ignored, but a different port breaks
        // equivalence.
        assertTrue(ServiceDiscoveryUtils.equivalent(instance("vizqlserver", "0:0", "Node1", 9100), registration));
        assertFalse(ServiceDiscoveryUtils.equivalent(instance("vizqlserver", "0:0", "node1", 9101), registration));
    }

    @Test
    void namedRegistryAloneProvidesItsService() {
        ServiceDiscoveryClient client = new ServiceDiscoveryClient();
        // The unnamed registry offers a stale pgsql and a gateway; the registry named "pgsql" then
        // supplies pgsql alone.
        client.register(registry("pgsql", instance("pgsql", "stale", "old", 1), "gateway", instance("gateway", "0", "n1", 80)), null);
        client.register(registry("pgsql", instance("pgsql", "0", "db", 8060)), "pgsql");
        client.refresh(true);

        // Two services remain, pgsql and gateway, and pgsql has only the named registry's "db"
        // instance.
        assertEquals(2, client.findServices().size());
        assertEquals("db", client.findInstances("pgsql").get(0).getHost());
        assertEquals(1, client.findInstances("pgsql").size());
    }

    /**
     * Arguments alternate service name and instance; a repeated name adds another instance to that
     * service.
     */
    private static ServiceRegistry registry(Object... servicesAndInstances) {
        ImmutableListMultimap.Builder<ServiceInfo, ServiceInstanceInfo> builder = ImmutableListMultimap.builder();
        for (int i = 0; i < servicesAndInstances.length; i += 2) {
            builder.put(new ServiceInfo((String) servicesAndInstances[i]), (ServiceInstanceInfo) servicesAndInstances[i + 1]);
        }
        ListMultimap<ServiceInfo, ServiceInstanceInfo> instances = builder.build();
        // Fetch-only registry: registering throws, unregistering does nothing, fetching returns
        // the fixed instances.
        return new ServiceRegistry() {
            @Override
            protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void doUnregister(ServiceRegistrationId registrationId) {
            }

            @Override
            protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
                return instances;
            }
        };
    }
}
