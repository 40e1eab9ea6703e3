/*
 * Keeps service port registrations in memory, keyed by node, service base name and instance id,
 * with several port descriptors allowed per key. Registration first scans every port already held
 * on the target node and refuses a port number that is already taken. It then drops any descriptor
 * of the same type for that key before adding the new one. Lookups and unregistration walk all
 * keys and require all three filters to match. Methods without a node argument resolve the node
 * from the node info provider on each call.
 */
package com.elverel.tabadmin.service.registry;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.elverel.service.INodeInfoProvider;
import com.elverel.service.ServiceInstance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

public class InMemoryServicePortsRegistry implements IServicePortsRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryServicePortsRegistry.class);
    private final INodeInfoProvider m_nodeInfoProvider;
    /**
     * HashMultimap holds at most one copy of an equal descriptor per key, using PortDescriptor
     * equality on type and port.
     */
    private final Multimap<PortDescriptorKey, PortDescriptor> m_registeredPorts;

    public InMemoryServicePortsRegistry(INodeInfoProvider nodeInfoProvider) {
        m_nodeInfoProvider = checkNotNull(nodeInfoProvider, "nodeInfoProvider must not be null");
        m_registeredPorts = HashMultimap.create();
    }

    @Override
    public void register(ServiceInstance serviceInstance, PortDescriptor portDescriptor) throws PortAlreadyUsedException {
        // The local node id is lower-cased here, so entries registered this way are stored under
        // the lower-case form.
        register(m_nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase(), serviceInstance, portDescriptor);
    }

    @Override
    public void register(String nodeId, ServiceInstance serviceInstance, PortDescriptor portDescriptor) throws PortAlreadyUsedException {
        checkNotNull(serviceInstance, "serviceIdentity must not be null");
        checkNotNull(portDescriptor, "portDescriptor must not be null");

        LOGGER.debug("Registering service {} for port {} on node {}", serviceInstance, portDescriptor, nodeId);

        // Gathers every registration on the same node id, across all services and instances, so a
        // port number conflicts whatever its type.
        List<ServiceInstancePorts> nodePorts = getServiceInstancePortsList(
                Predicate.isEqual(nodeId),
                ANY_SERVICE,
                ANY_INSTANCE);

        // Picks the first registration holding a descriptor with the same port number. For
        // example, if web_0 holds 8080 and port 8080 is requested for db_1 on that node, web_0 is
        // found.
        Optional<ServiceInstancePorts> usedPortServiceInstance = nodePorts.stream()
                .filter(ports -> ports.getPorts().stream()
                        .filter(portDescriptorForService -> portDescriptorForService.getPort() == portDescriptor.getPort())
                        .limit(1)
                        .count() > 0)
                .findFirst();

        if(usedPortServiceInstance.isPresent()) {
            LOGGER.debug("Port {} is already in use by service instance {}_{} on node {}",
                    portDescriptor.getPort(),
                    usedPortServiceInstance.get().getServiceName(),
                    usedPortServiceInstance.get().getInstanceId(),
                    nodeId);
            // Nothing has been changed when this throws, so a refused registration leaves the
            // registry as it was.
            throw new PortAlreadyUsedException(usedPortServiceInstance.get(), portDescriptor.getPort());
        }

        PortDescriptorKey key = new PortDescriptorKey(nodeId, serviceInstance.getBaseName(), serviceInstance.getInstanceId());

        // Removing descriptors of the same type first keeps at most one port per type for each
        // key, so re-registering type http with a new number replaces the old http entry.
        removeOldPort(key, portDescriptor);

        m_registeredPorts.put(key, portDescriptor);
    }

    @Override
    public void unregister(ServiceInstance serviceInstance) {
        checkNotNull(serviceInstance, "serviceIdentity must not be null");

        LOGGER.debug("Un-registering service {}", serviceInstance);

        unregister(
                nodeId -> nodeId.equalsIgnoreCase(m_nodeInfoProvider.getUniqueNodeIdentifier()),
                serviceName -> serviceName.equals(serviceInstance.getBaseName()),
                instanceId -> instanceId == serviceInstance.getInstanceId()
        );
    }

    @Override
    public void unregister(Predicate<String> nodeFilter, Predicate<String> serviceFilter, Predicate<Integer> instanceFilter) {
        LOGGER.debug("Un-registering with filters");

        // Removes through the entries view, so matching pairs are deleted from the backing
        // multimap; a key that loses its last descriptor drops out of keySet.
        m_registeredPorts.entries().removeIf(entry -> nodeFilter.test(entry.getKey().m_nodeId) &&
                serviceFilter.test(entry.getKey().m_serviceName) &&
                instanceFilter.test(entry.getKey().m_instanceId));
    }

    @Override
    public List<ServiceInstancePorts> getServiceInstancePortsList(Predicate<String> serviceFilter, Predicate<Integer> instanceFilter) {
        return getServiceInstancePortsList(
                Predicate.isEqual(m_nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase()),
                serviceFilter,
                instanceFilter);
    }

    @Override
    public List<ServiceInstancePorts> getServiceInstancePortsList(Predicate<String> nodeFilter, Predicate<String> serviceFilter, Predicate<Integer> instanceFilter) {
        checkNotNull(nodeFilter, "nodeFilter must not be null");
        checkNotNull(serviceFilter, "serviceFilter must not be null");
        checkNotNull(instanceFilter, "instanceFilter must not be null");

        final List<ServiceInstancePorts> ports = new ArrayList<>();
        for(PortDescriptorKey key : m_registeredPorts.keySet()) {
            String nodeId = key.m_nodeId;
            String serviceName = key.m_serviceName;
            int instanceId = key.m_instanceId;
            if (nodeFilter.test(nodeId) && serviceFilter.test(serviceName) && instanceFilter.test(instanceId)) {
                // Each result wraps the key's current descriptors, copied into an immutable list,
                // so later registry changes do not alter returned results.
                ports.add(new ServiceInstancePorts(nodeId, serviceName, instanceId, m_registeredPorts.get(key)));
            }
        }
        return ports;
    }

    private void removeOldPort(PortDescriptorKey key, PortDescriptor portDescriptor) {
        Iterator<PortDescriptor> iter = m_registeredPorts.get(key).iterator();
        while (iter.hasNext()) {
            PortDescriptor next = iter.next();
            // Only the type is compared, so a descriptor with the same type but a different port
            // is removed as well.
            if (next.getType().equals(portDescriptor.getType())) {
                iter.remove();
            }
        }
    }

    //This key allows multiple ports for a service.
    private class PortDescriptorKey {
        public final String m_nodeId;
        public final String m_serviceName;
        public final int m_instanceId;

        PortDescriptorKey(String nodeId, String serviceName, int instanceId) {
            m_nodeId = nodeId;
            m_serviceName = serviceName;
            m_instanceId = instanceId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PortDescriptorKey that = (PortDescriptorKey) o;
            // Equality and hashing cover all three fields, so registrations for the same node,
            // service and instance share one multimap key.
            return m_instanceId == that.m_instanceId &&
                    Objects.equals(m_nodeId, that.m_nodeId) &&
                    Objects.equals(m_serviceName, that.m_serviceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_nodeId, m_serviceName, m_instanceId);
        }
    }
}
