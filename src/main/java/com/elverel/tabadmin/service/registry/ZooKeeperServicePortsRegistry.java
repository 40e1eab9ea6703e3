package com.elverel.tabadmin.service.registry;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Throwables.throwIfUnchecked;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceInstance;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperServicePortsRegistry implements IServicePortsRegistry, Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZooKeeperServicePortsRegistry.class);
    private static final long BAD_VERSION_DELAY_MS = 200l;
    private static final long BAD_VERSION_MAX_DELAY_MS = 10000l;

    private final ZooKeeperWorker m_zkWorker;
    private final TabadminZNodeLayout m_zNodeLayout;
    private final String m_portsRootPath;
    private final ObjectMapper m_mapper;

    /**
     * Initializes a new ZooKeeperServicePortsRegistry.
     * @param zkConnection ZooKeeper connection to use.
     * @param zNodeLayout ZNode layout to use for storage.
     * @param mapper object mapper for serialization.
     */
    public ZooKeeperServicePortsRegistry(ZooKeeperConnection zkConnection, TabadminZNodeLayout zNodeLayout, ObjectMapper mapper) {
        m_zNodeLayout = checkNotNull(zNodeLayout, "zNodeLayout must not be null");
        // The root path is read once at construction, so all reads and writes use the same znode.
        m_portsRootPath = m_zNodeLayout.getPortsRootPath();
        m_zkWorker = new ZooKeeperWorker(zkConnection);
        m_mapper = checkNotNull(mapper, "mapper must not be null");
    }

    /**
     * Starts the ZooKeeper connection.
     */
    @PostConstruct
    public void start() throws Exception {
        m_zkWorker.start();
    }

    /**
     * Starts the ZooKeeper connection and waits for it to be established.
     * @throws Exception
     */
    public void startAndWaitForConnection() throws Exception {
        start();
        LOGGER.info("Waiting for ZooKeeper connection...");
        // Blocks for up to the worker's configured connection timeout.
        m_zkWorker.waitForConnection(1, m_zkWorker.getZookeeperConnectionTimeoutInSecs(), TimeUnit.SECONDS);
        LOGGER.info("Connected to ZooKeeper");
    }

    /**
     * Stops the ZooKeeper connection.
     */
    @PreDestroy
    public void stop() {
        m_zkWorker.stop();
    }

    @Override
    public void close() throws IOException {
        stop();
    }

    @Override
    public void register(ServiceInstance serviceInstance, PortDescriptor portDescriptor) throws PortAlreadyUsedException {
        // The host identifier is lowercased so entries for the local node are stored in one
        // consistent form.
        register(m_zNodeLayout.getZooKeeperHostIdentifier().toLowerCase(), serviceInstance, portDescriptor);
    }

    @Override
    public void register(String nodeId, ServiceInstance serviceInstance, PortDescriptor portToRegister) throws PortAlreadyUsedException {
        checkNotNull(nodeId, "nodeId must not be null");
        checkNotNull(serviceInstance, "serviceIdentity must not be null");
        checkNotNull(portToRegister, "portDescriptor must not be null");

        LOGGER.debug("Registering service {} for port {} on node {}", serviceInstance, portToRegister, nodeId);
        try {
            // We use Failsafe to retry the entire "transaction", because otherwise a ZK BAD_VERSION exception thrown during writing the cached port data to ZooKeeper means
            // we would have to re-read the current port data from ZK and re-calculate the ports anyway. If the caller retries `register`, as we idempotent and won't try to re-register already-registered ports.
            // TODO: Maybe we could figure out a more elegant solution for this?
            Failsafe.with(getRetryPolicy()).run(() -> {
                doRegister(nodeId, serviceInstance, portToRegister);
            });
        } catch (Exception e) {
            // All of these cause by Failsafe wrapping any actual exception in a FailsafeException, we need to throw original exception on to the caller
            if (e instanceof FailsafeException) {
                throwIfUnchecked(e.getCause());
                throw new RuntimeException(e.getCause());
            }

            throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void unregister(ServiceInstance instanceToUnregister) {
        checkNotNull(instanceToUnregister, "serviceIdentity must not be null");
        LOGGER.debug("Un-registering service {}", instanceToUnregister);

        // The local host identifier is compared ignoring case. The service name and instance id
        // must match exactly.
        unregister(nodeId -> nodeId.equalsIgnoreCase(m_zNodeLayout.getZooKeeperHostIdentifier()),
                serviceName -> serviceName.equals(instanceToUnregister.getBaseName()),
                instanceId -> instanceId == instanceToUnregister.getInstanceId());
    }

    @Override
    public void unregister(Predicate<String> nodeFilter,
                           Predicate<String> serviceFilter,
                           Predicate<Integer> instanceFilter) {
        LOGGER.debug("Un-registering with filters");
        try {
            // Filtering and writing run inside the retry, so a BadVersion failure re-reads the
            // data and filters it again.
            Failsafe.with(getRetryPolicy()).run(() -> {
                ZNode<ServiceInstancePorts[]> portsZNode = getPortsZNode();

                List<ServiceInstancePorts> instancePortsToWrite =
                        Arrays.stream(portsZNode.getData())
                                .filter(instancePorts -> !matchesFilters(nodeFilter, serviceFilter, instanceFilter, instancePorts))
                                .collect(Collectors.toList());
                // Only write data if we made a change
                if (instancePortsToWrite.size() != portsZNode.getData().length) {
                    writeInstancePortsToZooKeeper(instancePortsToWrite, portsZNode.getStat().getVersion());
                }
            });
        } catch (Exception e) {
            // All of these cause by Failsafe wrapping any actual exception in a FailsafeException, we need to throw original exception on to the caller
            if (e instanceof FailsafeException) {
                throwIfUnchecked(e.getCause());
                throw new RuntimeException(e.getCause());
            }

            throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    public List<ServiceInstancePorts> getServiceInstancePortsList() {
        // Returns entries for every node, service and instance.
        return getServiceInstancePortsList(ANY_NODE, ANY_SERVICE, ANY_INSTANCE);
    }

    @Override
    public List<ServiceInstancePorts> getServiceInstancePortsList(Predicate<String> serviceFilter, Predicate<Integer> instanceFilter) {
        // Restricts results to the local node by exact equality with the lowercased host
        // identifier, the same form that register(ServiceInstance, PortDescriptor) stores.
        return getServiceInstancePortsList(Predicate.isEqual(m_zNodeLayout.getZooKeeperHostIdentifier().toLowerCase()), serviceFilter, instanceFilter);
    }

    @Override
    public List<ServiceInstancePorts> getServiceInstancePortsList(Predicate<String> nodeFilter, Predicate<String> serviceFilter, Predicate<Integer> instanceFilter) {
        checkNotNull(nodeFilter, "nodeFilter must not be null");
        checkNotNull(serviceFilter, "serviceFilter must not be null");
        checkNotNull(instanceFilter, "instanceFilter must not be null");

        // This read is not retried. Only the exception unwrapping is shared with the other
        // methods.
        try {
            ZNode<ServiceInstancePorts[]> portsZNode = getPortsZNode();
            return Arrays.stream(portsZNode.getData()).filter(instancePorts -> nodeFilter.test(instancePorts.getNodeId()))
                    .filter(instancePorts -> serviceFilter.test(instancePorts.getServiceName()))
                    .filter(instancePorts -> instanceFilter.test(instancePorts.getInstanceId()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            if (e instanceof FailsafeException) {
                throwIfUnchecked(e.getCause());
                throw new RuntimeException(e.getCause());
            }

            throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Read-modify-write against one cluster-wide znode. The write passes the version read here, so
     * a concurrent change makes it fail with BadVersionException and the retry policy reruns this
     * whole method on fresh data.
     */
    private void doRegister(String nodeId, ServiceInstance serviceInstance, PortDescriptor portToRegister) throws Exception {
        ZNode<ServiceInstancePorts[]> portsZNode = getPortsZNode();
        ServiceInstancePorts[] allInstancePorts = portsZNode.getData();

        // This check must come before the conflict check below. Otherwise re-registering a
        // descriptor the instance already holds would find its own port and throw, so a repeated
        // register call could never succeed.
        if (portAlreadyRegistered(nodeId, serviceInstance, portToRegister, allInstancePorts)) {
            LOGGER.debug("Already successfully registered port {} for service instance {} on node {}. No need to re-register port.",
                    portToRegister.toString(), serviceInstance.getName(), nodeId);
            return;
        }

        // A port is unique per node across every instance, including this instance's entries of
        // other types. For example, registering port 8080 as a new type fails if this same
        // instance already lists 8080 under another type.
        throwIfPortRegisteredOnDifferentInstance(nodeId, portToRegister.getPort(), allInstancePorts);

        List<ServiceInstancePorts> instancePortsToWrite = new ArrayList<>();
        ServiceInstancePorts existingInstancePorts = null;

        // The loop splits the data into the entry for this node, service and instance, which is
        // rebuilt below, and every other entry, which is written back unchanged.
        for (ServiceInstancePorts instancePorts : allInstancePorts) {
            if (instancePorts.getNodeId().equalsIgnoreCase(nodeId) &&
                    instancePorts.getServiceName().equals(serviceInstance.getBaseName()) &&
                    instancePorts.getInstanceId() == serviceInstance.getInstanceId()) {
                existingInstancePorts = instancePorts;
            } else {
                instancePortsToWrite.add(instancePorts);
            }
        }

        // This is list of ports the caller wants to be registered
        List<PortDescriptor> portDescriptors = new ArrayList<>();

        // At most one port per type is kept for an instance. An existing descriptor of the same
        // type is dropped and replaced. For example, existing {A:80, B:81} plus B:90 gives {A:80,
        // B:90}.
        if (null != existingInstancePorts) {
            portDescriptors.addAll(existingInstancePorts.getPorts()
                    .stream()
                    .filter(portDescriptor -> !portDescriptor.getType().equals(portToRegister.getType()))
                    .collect(Collectors.toList()));
        }

        // Finally, add the port we want to register...
        LOGGER.debug("Adding port {} to port list {}", portToRegister, portDescriptors);
        portDescriptors.add(portToRegister);

        // .. and add to the list of ports that need to be persisted
        instancePortsToWrite.add(new ServiceInstancePorts(nodeId, serviceInstance.getBaseName(), serviceInstance.getInstanceId(), portDescriptors));
        writeInstancePortsToZooKeeper(instancePortsToWrite, portsZNode.getStat().getVersion());
    }

    private boolean matchesFilters(Predicate<String> nodeFilter,
                                   Predicate<String> serviceFilter,
                                   Predicate<Integer> instanceFilter,
                                   ServiceInstancePorts instancePorts) {
        // An entry matches only when all three filters accept it.
        return nodeFilter.test(instancePorts.getNodeId()) &&
                serviceFilter.test(instancePorts.getServiceName()) &&
                instanceFilter.test(instancePorts.getInstanceId());
    }

    /**
     * Reads the znode for the cluster-global ports data.
     * @return ports data znode.
     * @throws Exception
     */
    private ZNode<ServiceInstancePorts[]> getPortsZNode() throws Exception {
        ZNode<byte[]> node = m_zkWorker.getDataForPath(m_portsRootPath);

        ServiceInstancePorts[] data;
        // A missing or empty payload counts as no registrations. The stat is still kept so the
        // first write can use its version.
        if (node.getData() == null || node.getData().length == 0) {
            data = new ServiceInstancePorts[0];
        } else {
            data = m_mapper.readValue(node.getData(), ServiceInstancePorts[].class);
        }

        // Data and stat come from the same read, so the version passed to
        // writeInstancePortsToZooKeeper matches the data the caller modified.
        return new ZNode<>(m_portsRootPath, node.getStat(), data);
    }

    /**
     * Writes the ports data to ZooKeeper in JSON form.
     * @param instancePortsToWrite
     * @param zNodeVersion
     * @throws Exception
     */
    private void writeInstancePortsToZooKeeper(List<ServiceInstancePorts> instancePortsToWrite, int zNodeVersion) throws Exception {
        m_zkWorker.createOrSetDataForPath(m_portsRootPath,
                m_mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(instancePortsToWrite),
                zNodeVersion);
    }

    private boolean portAlreadyRegistered(String nodeId,
                                          ServiceInstance serviceInstance,
                                          PortDescriptor portToRegister,
                                          ServiceInstancePorts[] allInstancePorts) {
        Optional<ServiceInstancePorts> matchingServiceInstance = Arrays.stream(allInstancePorts)
                .filter(instancePorts -> instancePorts.getNodeId().equalsIgnoreCase(nodeId))
                .filter(instancePorts -> instancePorts.getServiceName().equals(serviceInstance.getBaseName()))
                .filter(instancePorts -> instancePorts.getInstanceId() == serviceInstance.getInstanceId())
                .filter(instancePorts -> instancePorts.getPorts().stream().filter(portDescriptor -> portDescriptor.equals(portToRegister)).limit(1).count() > 0)
                .findAny();

        return matchingServiceInstance.isPresent();
    }

    /**
     * Throws a PortAlreadyUsedException if any instance on the specified node already uses the given port.
     * <p/>
     * Call portAlreadyRegistered first to skip a port descriptor the instance has already registered.
     *
     * @param nodeId          the node to check if port is used.
     * @param port            the port to check if used.
     * @param allInstancePorts all services and ports currently registered
     * @throws PortAlreadyUsedException if the port is already in use on the node.
     */
    private void throwIfPortRegisteredOnDifferentInstance(String nodeId, int port, ServiceInstancePorts[] allInstancePorts) {
        Optional<ServiceInstancePorts> matchingServiceInstance = Arrays.stream(allInstancePorts)
                .filter(instancePorts -> instancePorts.getNodeId().equalsIgnoreCase(nodeId))
                .filter(instancePorts -> instancePorts.getPorts().stream().filter(portDescriptor -> portDescriptor.getPort() == port).limit(1).count() > 0)
                .findAny();

        if (matchingServiceInstance.isPresent()) {
            LOGGER.debug("Port {} is already in use by service instance {}_{} on node {}", port, matchingServiceInstance.get().getServiceName(), matchingServiceInstance.get().getInstanceId(), nodeId);
            throw new PortAlreadyUsedException(matchingServiceInstance.get(), port);
        }
    }

    private RetryPolicy getRetryPolicy() {
        // BadVersion means another writer changed the znode after we read it. NodeExists covers a
        // concurrent creation of the znode. Delays start at 200 ms, grow by backoff, and are
        // capped at 10 s. Other exceptions, including PortAlreadyUsedException, are not retried.
        return new RetryPolicy()
                .retryOn(ImmutableList.of(KeeperException.BadVersionException.class, KeeperException.NodeExistsException.class))
                .withBackoff(BAD_VERSION_DELAY_MS, BAD_VERSION_MAX_DELAY_MS, TimeUnit.MILLISECONDS);
    }
}
