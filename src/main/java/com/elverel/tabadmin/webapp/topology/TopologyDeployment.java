package com.elverel.tabadmin.webapp.topology;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a mapping of nodes to the services running on that node.
 *
 * A node can have multiple instances of the same service running on it.
 */
public class TopologyDeployment {
    private static final Logger LOGGER = LoggerFactory.getLogger(TopologyDeployment.class);

    /**
     * Orders by name, then instance id, then version, so a node can hold several instances or
     * versions of the same service as distinct entries.
     */
    public static final Comparator<ControllerRequestedService> CONTROLLER_REQUESTED_SERVICE_COMPARATOR = (o1, o2) ->
        ComparisonChain.start()
            .compare(o1.getName(), o2.getName())
            .compare(o1.getInstanceId(), o2.getInstanceId())
            .compare(o1.getVersion(), o2.getVersion())
            .result();
    /**
     * Node ids sort naturally and each node's services form a sorted set under the comparator
     * above; two services comparing equal on name, instance and version collapse into one entry
     * even if their states differ.
     */
    private final SortedSetMultimap<String, ControllerRequestedService> m_servicesPerNode = TreeMultimap.create(
            Ordering.natural(), CONTROLLER_REQUESTED_SERVICE_COMPARATOR);

    /**
     * Only filled by the two-map constructor; equals, hashCode and toString ignore roles.
     */
    private final TreeMap<String, String> m_rolePerNode = new TreeMap<>();

    public TopologyDeployment() {
    }

    public TopologyDeployment(Multimap<String, ControllerRequestedService> servicesPerNode) {
        this();
        m_servicesPerNode.putAll(servicesPerNode);
    }

    /**
     * The role map is copied into this deployment, so later changes to the caller's TreeMap do not
     * affect it.
     */
    public TopologyDeployment(Multimap<String, ControllerRequestedService> servicesPerNode,
                              TreeMap<String, String> rolePerNode) {
        this();
        m_servicesPerNode.putAll(servicesPerNode);
        m_rolePerNode.putAll(rolePerNode);
    }

    /**
     * Factory method for getting the intersection of two TopologyDeployments.
     *
     * Returns a new TopologyDeployment with services that are present on a node in BOTH deployments.
     * @param topologyDeployment1 a TopologyDeployment
     * @param topologyDeployment2 another TopologyDeployment
     * @return a TopologyDeployment that is the intersection of the two input deployments
     */
    public static TopologyDeployment intersection(TopologyDeployment topologyDeployment1,
                                                  TopologyDeployment topologyDeployment2) {
        // Membership is tested with containsEntry on the second deployment's sorted set, so a
        // match needs equal name, instance and version under the comparator, not full equality.
        final TopologyDeployment result = new TopologyDeployment();

        topologyDeployment1.getServicesPerNode().entries().stream()
            .filter(entry -> topologyDeployment2.getServicesPerNode().containsEntry(entry.getKey(), entry.getValue()))
            .forEach(entry -> result.addService(entry.getKey(), entry.getValue()));

        return result;
    }

    /**
     * Factory method for getting the changes between the two input topologies.
     * Returns a new TopologyDeployment object with the essential difference between the two passed in topologies.
     * Effectively returns the changes that need to be made on the currentTopology in
     * order for it to become the requestedTopology.
     *
     * @param currentTopology The current topology of the nodes that exist in current Deployment
     * @param requestedTopology The topology we would like to move the currentDeployment to
     * @return A new TopologyDeployment representing the deploymentChanges that would need to be made in order for the
     *          currentTopology to become the requestedTopology
     */
    public static TopologyDeployment between(Map<String, ClusterNode> currentTopology,
                                             Map<String, ClusterNode> requestedTopology) {
        return between(currentTopology, requestedTopology, false);
    }

    /**
     * Factory method for getting the changes between the two input topologies.
     * Returns a new TopologyDeployment object with the essential difference between the two passed in topologies.
     * Effectively returns the changes that need to be made on the currentTopology in
     * order for it to become the requestedTopology.
     *
     * @param currentTopology The current topology of the nodes that exist in current Deployment
     * @param requestedTopology The topology we would like to move the currentDeployment to
     * @param ignoreRequestedServiceState if true, the service-state is not considered in the diff
     * @return A new TopologyDeployment representing the deploymentChanges that would need to be made in order for the
     *          currentTopology to become the requestedTopology
     */
    public static TopologyDeployment between(Map<String, ClusterNode> currentTopology,
                                             Map<String, ClusterNode> requestedTopology,
                                             boolean ignoreRequestedServiceState) {
        // Step 0: Create a union set of all nodes
        Set<String> allNodeIds = Sets.union(currentTopology.keySet(), requestedTopology.keySet());

        // Step 1: Create a multimap of fromNode -> service
        Multimap<String, ControllerRequestedService> fromNodeToServices = HashMultimap.create();
        // Hash multimaps here use ControllerRequestedService equality, not the sorted comparator,
        // so entries differing only in state remain separate.
        Multimap<String, ControllerRequestedService> toNodeToServices = HashMultimap.create();
        Map<String, String> fromNodeToRole = new HashMap<>();
        Map<String, String> toNodeToRole = new HashMap<>();

        // Null ClusterNode values are skipped, so such a node counts as having no services and a
        // null role.
        currentTopology.forEach((key, value) -> {
            if (value != null) {
                fromNodeToServices.putAll(key, value.getServices());
                fromNodeToRole.put(key, value.getRole());
            }
        });
        requestedTopology.forEach((key, value) -> {
            if (value != null) {
                toNodeToServices.putAll(key, value.getServices());
                toNodeToRole.put(key, value.getRole());
            }
        });

        // Step 2: Figure out what needs to be added to each 'from' node and removed from each 'from' node
        Multimap<String, ControllerRequestedService> servicesToMove = HashMultimap.create();
        // A node whose role disappears is recorded with a null role value, meaning the role is to
        // be cleared.
        TreeMap<String, String> roleChangesToMake = new TreeMap<>();

        for (String node: allNodeIds) {
            // Multimap.get returns an empty collection for absent keys, so the Optional fallback
            // is never reached.
            Collection<ControllerRequestedService> fromServices = Optional.ofNullable(fromNodeToServices.get(node))
                    .orElseGet(Sets::newHashSet);
            String fromRole = fromNodeToRole.get(node);
            Collection<ControllerRequestedService> toServices = Optional.ofNullable(toNodeToServices.get(node))
                    .orElseGet(Sets::newHashSet);
            String toRole = toNodeToRole.get(node);

            // Objects.equal treats two null roles as equal, so a node absent on both sides yields
            // no role change.
            if (!Objects.equal(fromRole, toRole)) {
                roleChangesToMake.put(node, toRole);
            }

            // Create the indexes
            Map<ServiceIdentity, ControllerRequestedService.ControllerRequestedServiceState> fromIndex =
                    fromServices.stream().collect(Collectors.toMap(x -> x.getServiceIdentity(),
                                                                   x -> x.getRequestedDeploymentState()));

            // Collectors.toMap throws IllegalStateException if one node lists the same
            // ServiceIdentity twice, for example twice with different states.
            Map<ServiceIdentity, ControllerRequestedService.ControllerRequestedServiceState> toIndex =
                    toServices.stream().collect(Collectors.toMap(x -> x.getServiceIdentity(),
                                                                 x -> x.getRequestedDeploymentState()));

            // See what needs to be removed.  This is in fromIndex but not in toIndex.
            Set<ServiceIdentity> removed = Sets.difference(fromIndex.keySet(), toIndex.keySet());
            // Removals are expressed as the identity with state NONE rather than as a missing
            // entry, so callers can tell them from unchanged services.
            removed.forEach((removedService) -> {
                final ControllerRequestedService crs = new ControllerRequestedService.Builder()
                        .withServiceIdentity(removedService)
                        .withRequestedDeploymentState(ControllerRequestedService.ControllerRequestedServiceState.NONE)
                        .build();

                servicesToMove.put(node, crs);
            });

            // With the flag set, services on both sides are left out entirely, so only additions
            // and removals appear in the diff.
            if (!ignoreRequestedServiceState) {
                // Now, in the intersection, if the state is different, then add them in.
                Set<ServiceIdentity> intersection = Sets.intersection(fromIndex.keySet(), toIndex.keySet());
                intersection.forEach((service) -> {
                    ControllerRequestedService.ControllerRequestedServiceState fromState = fromIndex.get(service);
                    ControllerRequestedService.ControllerRequestedServiceState toState = toIndex.get(service);

                    if (fromState != toState ) {
                        final ControllerRequestedService crs = new ControllerRequestedService.Builder()
                                .withServiceIdentity(service)
                                .withRequestedDeploymentState(toState)
                                .build();

                        servicesToMove.put(node, crs);
                    }
                });
            }

            // See what extra needs to be added.  This is in toIndex but not in fromIndex
            Set<ServiceIdentity> added = Sets.difference(toIndex.keySet(), fromIndex.keySet());
            // Additions carry the requested state, so a service added as disabled is still emitted
            // with that state.
            added.forEach((service) -> {
                ControllerRequestedService.ControllerRequestedServiceState toState = toIndex.get(service);
                final ControllerRequestedService crs = new ControllerRequestedService.Builder()
                        .withServiceIdentity(service)
                        .withRequestedDeploymentState(toState)
                        .build();
                servicesToMove.put(node, crs);
            });
        }

        // Create a deployment.
        return new TopologyDeployment(servicesToMove, roleChangesToMake);
    }

    /**
     * Creates a topology deployment out of the given versioned topology
     * @param versionedTopology topology to convert into a deployment
     * @return a topology deployment generated from the supplied versioned topology
     */
    public static TopologyDeployment fromVersionedTopology(Map<String, Versioned<ClusterNode>> versionedTopology) {
        TopologyDeployment deployment = new TopologyDeployment();
        for (Map.Entry<String, Versioned<ClusterNode>> nodeEntry : versionedTopology.entrySet()) {
            // Both a null Versioned wrapper and a null wrapped node are skipped, leaving that node
            // out of the deployment.
            if (nodeEntry.getValue() == null || nodeEntry.getValue().getObject() == null) {
                // FIXME should we be allowing nulls in our topology?
                LOGGER.debug("No ClusterNode in versionedTopology: {} for node: {}.",
                             versionedTopology, nodeEntry.getKey());
                continue;
            }

            deployment.addServices(nodeEntry.getKey(), nodeEntry.getValue().getObject().getServices());
        }

        return deployment;
    }

    /**
     * Enumerate all the services that are supposed to be running on each active (and external) node within the topology,
     * based on the VersionedTopology that is stored in the Topology Store.
     */
    public static TopologyDeployment enumerateServicesOnNodesIncludingExternal(ServerNodeStore serverNodeStore,
                                                                               TopologyStore topologyStore) {
        try {
            return enumerateServicesOnNodes(
                    serverNodeStore.getServerNodesIncludingExternal(),
                    topologyStore
                );
        } catch (Exception e) {
            // Unchecked exceptions propagate unchanged; only checked ones are wrapped in
            // RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Enumerate all the services that are supposed to be running on each active node within the topology,
     * based on the VersionedTopology that is stored in the Topology Store.
     */
    public static TopologyDeployment enumerateServicesOnNodes(ServerNodeStore serverNodeStore,
                                                              TopologyStore topologyStore) {
        try {
            return enumerateServicesOnNodes(
                    serverNodeStore.getServerNodes(),
                    topologyStore
            );
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    static TopologyDeployment enumerateServicesOnNodes(Map<String, Host> serverNodes,
                                                       TopologyStore topologyStore) throws Exception {
        final TopologyDeployment deployment = new TopologyDeployment();

        for (Map.Entry<String, Host> entry : serverNodes.entrySet()) {
            String node = entry.getKey();

            // Get the corresponding topology from the Topology store
            String topologyVersion = entry.getValue().getTopologyVersion();

            // Hosts with no topology version are skipped
            if (topologyVersion == null) {
                continue;
            }

            // Optional.get throws NoSuchElementException when the store has no topology for the
            // host's version.
            VersionedTopology versionedTopology = topologyStore.getTopology(topologyVersion).get();
            // Each host is resolved against its own topology version, so hosts on different
            // versions may draw services from different topologies.
            ClusterNode clusterNode = versionedTopology.getClusterNode(node);
            if (clusterNode == null) {
                // FIXME should we be allowing nulls in our topology?
                LOGGER.debug("No ClusterNode in VersionedTopology: {} for node: {}.", entry.getValue(), entry
                        .getKey());
                continue;
            }

            deployment.addServices(node, clusterNode.getServices());
        }

        return deployment;
    }

    public static TopologyDeployment enumerateServicesOnNodes(TopologyService topologyService) {
        try {
            TopologyDeployment deployment = new TopologyDeployment();
            Map<String, ClusterNode> nodeIdToTopologyMap = topologyService.getCurrentTopology();

            for (Map.Entry<String, ClusterNode> nodeEntry : nodeIdToTopologyMap.entrySet()) {
                if (nodeEntry.getValue() == null) {
                    // FIXME should we be allowing nulls in our topology?
                    LOGGER.debug("No ClusterNode in VersionedTopology: {} for node: {}.", nodeEntry.getValue(), nodeEntry.getKey());
                    continue;
                }
                deployment.addServices(nodeEntry.getKey(), nodeEntry.getValue().getServices());
            }
            return deployment;
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /** Returns all the services on each node in this deployment */
    public ImmutableMultimap<String, ControllerRequestedService> getServicesPerNode() {
        // Returns a snapshot; later changes to this deployment are not reflected.
        return ImmutableMultimap.copyOf(m_servicesPerNode);
    }

    /** Returns all the nodes for each service in the deployment */
    public ImmutableMultimap<String, String> getNodesPerService() {
        // Maps node to service name and then inverts it, so a node running two instances of one
        // service is listed twice for that name.
        return ImmutableMultimap.copyOf(Multimaps.invertFrom(
                m_servicesPerNode.entries().stream()
                        .collect(toMultimap(ArrayListMultimap::create, Map.Entry::getKey,
                                entry -> entry.getValue().getName(), ImmutableMultimap::copyOf)),
                ArrayListMultimap.create()));
    }

    /**
     * The result holds only services; the role map is not carried into filtered deployments.
     */
    public TopologyDeployment filter(BiPredicate<String, ControllerRequestedService> filterPredicate) {
        return new TopologyDeployment(
                m_servicesPerNode.entries().stream()
                        .filter(entry -> filterPredicate.test(entry.getKey(), entry.getValue()))
                        .collect(toMultimap(ArrayListMultimap::create, Map.Entry::getKey, Map.Entry::getValue,
                                ImmutableMultimap::copyOf)));
    }

    public TopologyDeployment filterByServiceIdentity(BiPredicate<String, ServiceIdentity> filterPredicate) {
        return new TopologyDeployment(
                m_servicesPerNode.entries().stream()
                        .filter(entry -> filterPredicate.test(entry.getKey(), entry.getValue().getServiceIdentity()))
                        .collect(toMultimap(ArrayListMultimap::create, Map.Entry::getKey, Map.Entry::getValue,
                                ImmutableMultimap::copyOf)));
    }

    public TopologyDeployment filterByServiceName(String serviceName) {
        return filterByServiceName(name -> name.equals(serviceName));
    }

    public TopologyDeployment filterByServiceName(Predicate<String> filterPredicate) {
        return new TopologyDeployment(
                m_servicesPerNode.entries().stream()
                    .filter(entry -> filterPredicate.test(entry.getValue().getName()))
                    .collect(toMultimap(ArrayListMultimap::create, Map.Entry::getKey, Map.Entry::getValue,
                            ImmutableMultimap::copyOf)));
    }

    public TopologyDeployment filterByNode(String nodeId) {
        // Node ids match case-insensitively here, while addService and getServicesOnNode use exact
        // case.
        return filterByNode(node -> node.equalsIgnoreCase(nodeId));
    }

    public TopologyDeployment filterByNode(Predicate<String> filterPredicate) {
        return new TopologyDeployment(
                m_servicesPerNode.entries().stream()
                        .filter(entry -> filterPredicate.test(entry.getKey()))
                        .collect(toMultimap(ArrayListMultimap::create, Map.Entry::getKey, Map.Entry::getValue,
                                ImmutableMultimap::copyOf)));
    }

    /** Adds a service to this deployment that will run on the specified node */
    public TopologyDeployment addService(String nodeId, ControllerRequestedService service) {
        m_servicesPerNode.put(nodeId, service);
        return this;
    }

    public TopologyDeployment addServices(String node, Collection<ControllerRequestedService> services) {
        m_servicesPerNode.putAll(node, services);
        return this;
    }

    public TopologyDeployment addServices(String nodeId, ControllerRequestedService... services) {
        m_servicesPerNode.putAll(nodeId, ImmutableList.copyOf(services));
        return this;
    }

    /**
     * Adds a service to this deployment that will run on the specified node and sets its state to ENABLED
     */
    public TopologyDeployment addService(String nodeId, String serviceName, int instanceId, String version) {
        return addService(nodeId, serviceName, instanceId, version,
                ControllerRequestedService.ControllerRequestedServiceState.ENABLED);
    }

    /** Adds a service to this deployment that will run on the specified node with the given service state */
    public TopologyDeployment addService(String nodeId, String serviceName, int instanceId, String version,
                                         ControllerRequestedService.ControllerRequestedServiceState state) {
        final ControllerRequestedService service = new ControllerRequestedService.Builder()
                                                                .withName(serviceName)
                                                                .withInstanceId(instanceId)
                                                                .withRequestedDeploymentState(state)
                                                                .withVersion(version)
                                                                .build();

        m_servicesPerNode.put(nodeId, service);
        return this;
    }

    /**
     * Adds a service to this deployment that will run on the specified nodes and sets its state to ENABLED
     */
    public TopologyDeployment addServiceOnNodes(Set<String> nodeIds, String serviceName, int instanceId, String version) {
        return addServiceOnNodes(nodeIds, serviceName, instanceId, version, ControllerRequestedService.ControllerRequestedServiceState.ENABLED);
    }
    /** Adds a service to this deployment that will run on the specified nodes with the given service state */
    public TopologyDeployment addServiceOnNodes(Set<String> nodeIds, String serviceName, int instanceId, String version,
                                                ControllerRequestedService.ControllerRequestedServiceState state) {
        final ControllerRequestedService service = new ControllerRequestedService.Builder()
                .withName(serviceName)
                .withInstanceId(instanceId)
                .withRequestedDeploymentState(state)
                .withVersion(version)
                .build();

        for (String nodeId : nodeIds) {
            m_servicesPerNode.put(nodeId, service);
        }
        return this;
    }

    /** Returns true if the service is on the specified node */
    public boolean containsService(String nodeId, ControllerRequestedService service) {
        return m_servicesPerNode.containsEntry(nodeId, service);
    }

    /**
     * Adds all of the services in the other deployment to this deployment
     * @param other source deployment
     * @return a reference to this object after adding the services
     */
    public TopologyDeployment merge(TopologyDeployment other) {
        // Only services are merged; the other deployment's roles are not copied.
        m_servicesPerNode.putAll(other.m_servicesPerNode);
        return this;
    }

    public boolean isEmpty() {
        return m_servicesPerNode.isEmpty();
    }

    /**
     * Returns only nodes that have at least one service; nodes known only by role are excluded.
     */
    @Deprecated
    public ImmutableSet<String> getNodes() {
        return ImmutableSet.copyOf(m_servicesPerNode.keySet());
    }

    /** Returns ids of all nodes that have services assigned to them in this deployment */
    public ImmutableSet<NodeIdentifier> getNodeIdentifiers() {
        Collection<NodeIdentifier> nodeList = m_servicesPerNode.keySet().stream()
                .map(NodeIdentifier::new)
                .collect(Collectors.toList());

        return ImmutableSet.copyOf(nodeList);
    }

    /** Returns all services assigned to the given node */
    @Deprecated
    public ImmutableList<ControllerRequestedService> getServicesOnNode(String nodeId) {
        return ImmutableList.copyOf(m_servicesPerNode.get(nodeId));
    }

    public ImmutableList<ControllerRequestedService> getServicesOnNode(NodeIdentifier nodeId) {
        return ImmutableList.copyOf(m_servicesPerNode.get(nodeId.getId()));
    }

    /** Returns all unique service identities of services on all nodes */
    public ImmutableMultimap<String, ServiceIdentity> getServiceIdentities() {
        // TreeMultimap keys and values are sorted, and identical identities on one node collapse
        // into one entry.
        return m_servicesPerNode.entries().stream()
                .collect(toMultimap(TreeMultimap::create, Map.Entry::getKey,
                                entry -> entry.getValue().getServiceIdentity(), ImmutableMultimap::copyOf));
    }

    public Map<String, String> getRolePerNodeMap() {
        return Collections.unmodifiableMap(m_rolePerNode);
    }

    /**
     * The predicate reads the live map on each call, so later changes to this deployment affect
     * its result; host names match case-insensitively and the first match found is used.
     */
    public BiPredicate<String, ServiceIdentity> getServicePredicate() {
        return (hostName, serviceIdentity) -> {
            Optional<String> possibleHostNameMatch = m_servicesPerNode.keySet().stream()
                    .filter(key -> key.equalsIgnoreCase(hostName))
                    .findAny();

            return possibleHostNameMatch.isPresent() && m_servicesPerNode.get(possibleHostNameMatch.get()).stream()
                    .filter(service -> service.getServiceIdentity().equals(serviceIdentity))
                    .findAny()
                    .isPresent();
        };
    }

    /** Returns the number of node/service entries in this deployment */
    public int size() {
        return m_servicesPerNode.size();
    }

    /**
     * Returns the single service identity when the deployment contains a single service.
     * Precondition: {@code size() == 1}.
     */
    public ServiceIdentity getSingletonServiceIdentity() {
        // size counts node/service entries, so one service on two nodes fails this check.
        Preconditions.checkArgument(size() == 1, "Not exactly one service in this deployment");
        return getServiceIdentities().values().iterator().next();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyDeployment that = (TopologyDeployment) o;
        // Only services count toward equality; deployments with different roles can be equal.
        return m_servicesPerNode.equals(that.m_servicesPerNode);
    }

    @Override
    public int hashCode() {
        return m_servicesPerNode.hashCode();
    }

    @Override
    public String toString() {
        return m_servicesPerNode.toString();
    }

    /**
     * Collects a stream of multimap entries (key -> value) in to a multimap.
     *
     * @param mapSupplier Factory method for creating the mutable multimap the entries are collected into
     * @param keyMapper Selects a key to use from the processed entries
     * @param valueMapper Selects a value to use from the processed entries
     * @param resultMapper Produces the final map type from the mutable multimap (e.g. for collecting as immutable objects)
     */
    private static <T, K, V, R extends Multimap<K, V>> Collector<T, ?, R> toMultimap(
            Supplier<Multimap<K, V>> mapSupplier,
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends V> valueMapper,
            Function<Multimap<K, V>, R> resultMapper
    ) {
        // Each entry is mapped to a key and a value and put into a fresh mutable multimap, which
        // resultMapper then converts, for example into an immutable copy.
        return new MultimapCollector<>(mapSupplier, keyMapper, valueMapper, resultMapper);
    }

    private static final class MultimapCollector<T, K, V, R extends Multimap<K, V>>
            implements Collector<T, Multimap<K, V>, R> {
        private final Supplier<Multimap<K, V>> m_mapSupplier;
        private final Function<? super T, ? extends K> m_keyMapper;
        private final Function<? super T, ? extends V> m_valueMapper;
        private final Function<Multimap<K, V>, R> m_resultMapper;

        public MultimapCollector(Supplier<Multimap<K, V>> mapSupplier,
                                 Function<? super T, ? extends K> keyMapper,
                                 Function<? super T, ? extends V> valueMapper,
                                 Function<Multimap<K, V>, R> resultMapper) {
            Preconditions.checkNotNull(mapSupplier);
            Preconditions.checkNotNull(keyMapper);
            Preconditions.checkNotNull(valueMapper);
            Preconditions.checkNotNull(resultMapper);
            m_mapSupplier = mapSupplier;
            m_keyMapper = keyMapper;
            m_valueMapper = valueMapper;
            m_resultMapper = resultMapper;
        }

        @Override
        public Supplier<Multimap<K, V>> supplier() {
            return m_mapSupplier;
        }

        @Override
        public BiConsumer<Multimap<K, V>, T> accumulator() {
            // Null keys or values are rejected before reaching map implementations that may reject
            // them with a less clear error.
            return (map, entry) -> {
                final K key = m_keyMapper.apply(entry);
                if (key == null) {
                    throw new IllegalArgumentException("m_keyMapper(" + entry + ") returned null");
                }

                final V value = m_valueMapper.apply(entry);
                if (value == null) {
                    throw new IllegalArgumentException("m_keyMapper(" + entry + ") returned null");
                }
                map.put(key, value);
            };
        }

        @Override
        public BinaryOperator<Multimap<K, V>> combiner() {
            // Merging into left keeps both sides in parallel streams; with ArrayListMultimap
            // duplicates are kept.
            return (left, right) -> {
                left.putAll(right);
                return left;
            };
        }

        @Override
        public Function<Multimap<K, V>, R> finisher() {
            return m_resultMapper;
        }

        @Override
        public Set<Characteristics> characteristics() {
            // No characteristics are declared: the finisher is not an identity function, and
            // ordering is kept.
            return EnumSet.noneOf(Collector.Characteristics.class);
        }
    }
}
