package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceInstance;
import com.elverel.tabadmin.service.registry.IServicePortsRegistry;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ServiceInstancePorts;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ClusterPortsType;
import com.elverel.tabadmin.webapp.viewmodels.InstancePortsType;
import com.elverel.tabadmin.webapp.viewmodels.NodePortsType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;
import com.elverel.tabadmin.webapp.viewmodels.ServicePortsType;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service to wrap the service ports registry. Maps the registry entries to view model objects used by the APIs.
 */
@Component
public class ServicePortsService {

    /**
     * Maps between the service ports registry and the nested cluster, node, service, instance and
     * port view models.
     */
    private static Logger s_logger = LoggerFactory.getLogger(ServicePortsService.class);

    /**
     * Valid ports are 1 to 65535 inclusive; both limits are accepted.
     */
    public static final int MAX_PORT = 65535;
    public static final int MIN_PORT = 1;
    private final IServicePortsRegistry m_servicePortsRegistry;

    @Autowired
    public ServicePortsService(final IServicePortsRegistry servicePortsRegistry) {
        m_servicePortsRegistry = servicePortsRegistry;
    }

    /**
     * Sets the ports for services running on nodes in the cluster.
     * 
     * @param clusterPortsType
     *            the ports for services running on every node in the cluster
     */
    public void setClusterPorts(final ClusterPortsType clusterPortsType) {
        Preconditions.checkNotNull(clusterPortsType, "ClusterPortsType cannot be null.");
        // Each level passes its own id down, so nodes, services and instances are registered one
        // port at a time through setPorts.
        for (NodePortsType nodePortsType : clusterPortsType.getNodes()) {
            setNodePorts(nodePortsType.getNodeId(), nodePortsType);
        }
    }

    /**
     * Sets the ports for services running on a node in the cluster.
     * 
     * @param nodeId
     *            the ID of the node on which the process is running
     * @param nodePortsType
     *            the ports for services running on the node
     */
    public void setNodePorts(final String nodeId, final NodePortsType nodePortsType) {
        Preconditions.checkNotNull(nodePortsType, "NodePortsType cannot be null.");
        for (ServicePortsType servicePortsType : nodePortsType.getServices()) {
            setServicePorts(nodeId, servicePortsType.getServiceName(), servicePortsType);
        }
    }

    /**
     * Sets the ports for all instances of the specified service running on the specified node.
     *
     * @param nodeId
     *            the ID of the node on which the process is running
     * @param serviceName
     *            the identifier that associates the services process with a native service
     * @param servicePortsType
     *            the ports being used by the service instances
     */
    public void setServicePorts(final String nodeId, final String serviceName, final ServicePortsType servicePortsType) {
        Preconditions.checkNotNull(servicePortsType, "ServicePortsType cannot be null.");
        for (InstancePortsType instancePortsType : servicePortsType.getInstances()) {
            setInstancePorts(nodeId, serviceName, instancePortsType.getInstanceId(), instancePortsType);
        }
    }

    /**
     * Sets the ports for the specified instance being run on the specified node.
     * 
     * @param nodeId
     *            the ID of the node on which the process is running
     * @param serviceName
     *            the identifier that associates the service process with a native service
     * @param instanceId
     *            the identifier that associates a service process with a specific instance of the native service
     * @param instancePortsType
     *            the ports being used by the service
     */
    public void setInstancePorts(final String nodeId, final String serviceName, final Integer instanceId,
            final InstancePortsType instancePortsType) {
        Preconditions.checkNotNull(instancePortsType, "InstancePortsType cannot be null.");
        for (PortType portType : instancePortsType.getPorts()) {
            setPorts(nodeId, serviceName, instanceId, portType.getPortType(), portType.getPort());
        }
    }

    /**
     * Sets the specified port for a service running on the specified node.
     * 
     * @param nodeId
     *            the ID of the node
     * @param serviceName
     *            the identifier that associates the service with a native service
     * @param instanceId
     *            the ID that associates the service with a specific instance of the service
     * @param portType
     *            the types of the port that are being used by the service. Examples: primary, auth, downloads.
     * @param port
     *            the number of the port being used by the specified service
     */
    public void setPorts(final String nodeId, final String serviceName, final Integer instanceId, final String portType,
            final Integer port) {
        // port is unboxed here, so a null port throws NullPointerException before the range check.
        if ((port < MIN_PORT) || (port > MAX_PORT)) {
            s_logger.error("Port {} is invalid. Valid ports are between {} and {}", port, MIN_PORT, MAX_PORT);
            throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                    "errors.request_content_not_allowed.summary",
                    "errors.request_content_not_allowed.invalid_port", port, MIN_PORT, MAX_PORT);
        }

        // Port types ending in ".port" are rejected, so a type such as "primary.port" fails while
        // "primary" passes.
        if (portType.endsWith(".port")) {
            throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                    "errors.request_content_not_allowed.summary",
                    "errors.request_content_not_allowed.invalid_type");
        }

        // A singleton service may only be registered as instance 0; a service with no known
        // configuration is not treated as a singleton. A null instanceId throws on unboxing.
        if (0 != instanceId && isSingletonService(serviceName)) {
            s_logger.error("InstanceId {} is invalid. {} is a singleton process whose instanceId must be 0", instanceId,
                    serviceName);
            throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                    "errors.request_content_not_allowed.summary",
                    "errors.request_content_not_allowed.invalid.instance_id.singleton", serviceName);
        }

        final PortDescriptor portDescriptor = new PortDescriptor(portType, port);
        final ServiceInstance serviceInstance = new ServiceInstance(serviceName, instanceId);

        m_servicePortsRegistry.register(nodeId, serviceInstance, portDescriptor);
    }

    /**
     * Removes the ports being used for services running on the specified nodes.
     * 
     * @param nodeIds
     *            the IDs of the nodes for which service information is to be removed
     */
    public void removePortsForNodes(final List<String> nodeIds) {
        // Removes every service and every instance on any listed node; nodes not in the list are
        // kept.
        m_servicePortsRegistry.unregister(nodeId -> {
            return nodeIds.contains(nodeId);
        }, // For each single node
                service -> { return true; }, // For each registered service on this node
                instanceId -> { return true; }); // For matching instances of this service
    }

    /**
     * Gets the ports being used by services running on nodes in the cluster.
     * 
     * @return the ports for services running on every node in the cluster
     */
    public ClusterPortsType getClusterPorts() {
        return getClusterPorts(IServicePortsRegistry.ANY_NODE,
                IServicePortsRegistry.ANY_SERVICE, IServicePortsRegistry.ANY_INSTANCE);
    }

    /**
     * Gets the ports being used by services running on a specified node in the cluster.
     * 
     * @return the ports for services running on the specified node
     */
    public NodePortsType getNodePorts(final String nodeId) {
        Preconditions.checkNotNull(nodeId, "nodeId must not be null");
        // The node id is lowercased before matching, so lookups are case-insensitive only if the
        // registry holds lowercase ids.
        final ClusterPortsType clusterPortsType = getClusterPorts(Predicate.isEqual(nodeId.toLowerCase()),
                IServicePortsRegistry.ANY_SERVICE, IServicePortsRegistry.ANY_INSTANCE);
        try {
            // getOnlyElement throws NoSuchElementException when nothing matched, which becomes a
            // not-found error; more than one match would throw IllegalArgumentException instead,
            // which is not caught.
            return Iterables.getOnlyElement(clusterPortsType.getNodes());
        } catch (final NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.node", nodeId);
        }
    }

    /**
     * Gets the ports being used by instances of a service running on the specified node.
     *
     * @return the ports for instances of a specified service running on the specified node
     */
    public ServicePortsType getServicePorts(final String nodeId, final String serviceName) {
        Preconditions.checkNotNull(nodeId, "nodeId must not be null");
        Preconditions.checkNotNull(serviceName, "serviceName must not be null");
        // Both the node and service names are lowercased; the instance filter accepts any
        // instance.
        final ClusterPortsType clusterPortsType = getClusterPorts(Predicate.isEqual(nodeId.toLowerCase()),
                Predicate.isEqual(serviceName.toLowerCase()), IServicePortsRegistry.ANY_INSTANCE);
        try {
            final NodePortsType nodePorts = Iterables.getOnlyElement(clusterPortsType.getNodes());
            return Iterables.getOnlyElement(nodePorts.getServices());
        } catch (final NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.service", serviceName);
        }
    }

    /**
     * Gets the ports being used by a specified instance of the specified service running on the specified node.
     * 
     * @param nodeId
     *            the ID of the node
     * @param serviceName
     *            the service
     * @param instanceId
     *            the instance
     * @return the ports being used by the specified instance of the specified service running on the specified node
     */
    public InstancePortsType getInstancePorts(final String nodeId, final String serviceName,
            final Integer instanceId) {
        Preconditions.checkNotNull(nodeId, "nodeId must not be null");
        Preconditions.checkNotNull(serviceName, "serviceName must not be null");
        Preconditions.checkNotNull(instanceId, "instanceId must not be null");
        final ClusterPortsType clusterPortsType = getClusterPorts(Predicate.isEqual(nodeId.toLowerCase()),
                Predicate.isEqual(serviceName.toLowerCase()), Predicate.isEqual(instanceId));
        try {
            final NodePortsType nodePorts = Iterables.getOnlyElement(clusterPortsType.getNodes());
            final ServicePortsType servicePorts = Iterables.getOnlyElement(nodePorts.getServices());
            return Iterables.getOnlyElement(servicePorts.getInstances());
        } catch (final NoSuchElementException e) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.instance", instanceId);
        }
    }

    /**
     * Gets the specified port type used by the specified service instance.
     * 
     * @param nodeId
     *            the ID of the node on which the service is running
     * @param serviceName
     *            the service
     * @param instanceId
     *            the instance
     * @param portType
     *            the port type
     * @return the requested port
     * @throws ResourceNotFoundException
     *             if the requested port could not be found
     */
    public Optional<PortType> getPortType(final String nodeId, final String serviceName,
            final Integer instanceId, final String portType) {

        Preconditions.checkNotNull(nodeId, "nodeId must not be null");
        Preconditions.checkNotNull(serviceName, "serviceName must not be null");
        Preconditions.checkNotNull(instanceId, "instanceId must not be null");
        Preconditions.checkNotNull(portType, "porttype must not be null");

        s_logger.debug("getPortType. nodeId {}, serviceName {}, instanceId {}, portType {}", nodeId, serviceName,
                instanceId, portType);

        final ClusterPortsType clusterPortsType = getClusterPorts(Predicate.isEqual(nodeId.toLowerCase()),
                Predicate.isEqual(serviceName.toLowerCase()), Predicate.isEqual(instanceId));
        try {
            final NodePortsType nodePorts = Iterables.getOnlyElement(clusterPortsType.getNodes());
            final ServicePortsType servicePorts = Iterables.getOnlyElement(nodePorts.getServices());
            final InstancePortsType instancePorts = Iterables.getOnlyElement(servicePorts.getInstances());
            // A missing node, service or instance throws, but a found instance without the port
            // type returns empty; the first port with that type wins.
            return instancePorts.getPorts().stream().filter(p -> p.getPortType().equals(portType)).findFirst();
        } catch (final NoSuchElementException e) {
            s_logger.error("Unable to find requested port. nodeId {}, serviceName {}, instanceId {}, portType {}", nodeId, serviceName, instanceId, portType);
            throw new ResourceNotFoundException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND,
                    "errors.resource_not_found.detail.port_type", e, portType);
        }
    }

    /**
     * Gets the ports being used by services running on the specified nodes.
     * 
     * @param nodeFilter
     *            a predicate that returns 'true' if a given node ID is matching
     * @param serviceFilter
     *            a predicate that returns 'true' if a given service is matching
     * @param instanceFilter
     *            a predicate that returns 'true' if a given service instance is matching
     * @return the ports for services running on the specified nodes
     */
    private ClusterPortsType getClusterPorts(final Predicate<String> nodeFilter,
            final Predicate<String> serviceFilter,
            final Predicate<Integer> instanceFilter) {
        // After this all the services in the list will only be of the desired node,
        // service and instance
        final List<ServiceInstancePorts> ports = m_servicePortsRegistry.getServiceInstancePortsList(nodeFilter,
                serviceFilter, instanceFilter);

        // Now arrange this list in a way that we can easily dump it into the view model
        final Map<String, Map<String, Map<Integer, List<ServiceInstancePorts>>>> indexedServiceInstancePorts =
                ports.stream()
                .collect(Collectors.groupingBy(ServiceInstancePorts::getNodeId,
                        Collectors.groupingBy(ServiceInstancePorts::getServiceName,
                                Collectors.groupingBy(ServiceInstancePorts::getInstanceId))));

        // The registry list is grouped into node, then service, then instance maps; groupingBy
        // uses HashMaps, so the order of nodes, services and instances in the result is not fixed.
        final ClusterPortsType clusterPortsType = new ClusterPortsType();

        indexedServiceInstancePorts.entrySet().forEach(nodeEntry -> {
            final NodePortsType nodePortsType = new NodePortsType();
            s_logger.trace("nodeId: {}", nodeEntry.getKey());
            nodePortsType.setNodeId(nodeEntry.getKey());
            clusterPortsType.addNodes(nodePortsType);
            nodeEntry.getValue().entrySet().forEach(serviceEntry -> {
                final ServicePortsType servicePortsType = new ServicePortsType();
                s_logger.trace("serviceName: {}", serviceEntry.getKey());
                servicePortsType.setServiceName(serviceEntry.getKey());
                nodePortsType.addServices(servicePortsType);
                serviceEntry.getValue().entrySet().forEach(instanceEntry -> {
                    final InstancePortsType instancePortsType = new InstancePortsType();
                    s_logger.trace("instanceId: {}", instanceEntry.getKey());
                    instancePortsType.setInstanceId(instanceEntry.getKey());
                    servicePortsType.addInstances(instancePortsType);
                    // Several registry entries for the same node, service and instance are merged,
                    // and all their ports are appended to one instance.
                    instanceEntry.getValue().forEach(serviceInstancePorts -> instancePortsType.addPorts(
                            serviceInstancePorts.getPorts().stream()
                                    .map(p -> new PortType().setPort(p.getPort()).setPortType(p.getType()))
                                    .toArray(PortType[]::new)));
                });
            });
        });

        return clusterPortsType;
    }

    private boolean isSingletonService(final String serviceName) {
        // Unknown service names give an empty configuration and count as non-singleton.
        Optional<ServiceConfiguration> svcCfg = ServiceConfiguration.getServiceConfigurationForServiceName(serviceName);
        return svcCfg.isPresent() && svcCfg.get().isSingleton();
    }
}
