package com.elverel.tabadmin.service.registry;

import com.elverel.service.ServiceInstance;

import java.util.List;
import java.util.function.Predicate;

/**
 * Tracks which ports each service instance holds on each node, keyed by node id, service name and
 * instance id.
 */
public interface IServicePortsRegistry {

    /**
     * Match-all filters for the predicate-based methods below.
     */
    Predicate<String> ANY_NODE = node -> true;
    Predicate<String> ANY_SERVICE = service -> true;
    Predicate<Integer> ANY_INSTANCE = instance -> true;

    /**
     * Registers the service's port in the registry
     * @param serviceInstance the service to register
     * @param portDescriptor the service's port descriptor
     * @throws PortAlreadyUsedException if the port is already taken by a registered service instance
     */
    void register(ServiceInstance serviceInstance, PortDescriptor portDescriptor) throws PortAlreadyUsedException;

    /**
     * Same as the single-argument form, but for an explicit node id instead of the local one.
     */
    void register(String nodeId, ServiceInstance serviceInstance, PortDescriptor portDescriptor) throws PortAlreadyUsedException;

    /**
     * Unregisters the service's port from the registry. No-op if the service isn't registered
     * @param serviceInstance the service to unregister
     */
    void unregister(ServiceInstance serviceInstance);
    void unregister(Predicate<String> nodeFilter, Predicate<String> serviceFilter, Predicate<Integer> instanceFilter);

    List<ServiceInstancePorts> getServiceInstancePortsList(Predicate<String> serviceFilter, Predicate<Integer> instanceFilter);
    List<ServiceInstancePorts> getServiceInstancePortsList(Predicate<String> nodeFilter, Predicate<String> serviceFilter, Predicate<Integer> instanceFilter);
}
