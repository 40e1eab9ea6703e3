/*
 * Supports moving ZooKeeper ensemble data and membership: it checks that an ensemble is reachable,
 * builds a client connection string for an ensemble id, waits until expected hosts appear as
 * children under the status root, and adds or removes "appzookeeper" instances in the cluster
 * topology. A connection string is built from the hosts recorded in the local configuration
 * version, each mapped to its node id and then its client port. Topology changes share one path:
 * getTopologyDeployment builds the requests from per-host versions, the topology service adds or
 * removes them as pending and promotes them, and the status watcher then blocks until the matching
 * services report. The only state is the injected collaborators, set once in the constructor.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.ServiceInstance;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.service.hosts.HostIdentifiers;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.StatusStore;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.PortType;
import com.elverel.tabadmin.zookeeper.ZKMigrationUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiPredicate;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ZooKeeperSupportService {

    /**
     * Service name used both to look up client ports and to name the requested services in a
     * deployment.
     */
    private static final String ZK_SERVICE_NAME = "appzookeeper";
    /**
     * Base sleep for the exponential backoff in waitForZooKeeper; it is multiplied by 1000, so
     * Curator gets 5000 ms.
     */
    private static final int ZK_CONNECTION_RETRY_SLEEP_INTERVAL_SECOND = 5;

    private final TopologyService m_topologyService;
    private final ConfigurationVersionHelper m_configVersionHelper;
    private final TabadminZNodeLayout m_tabadminZNodeLayout;
    private final ServicePortsService m_servicePortService;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final StatusStore m_statusStore;
    private final IConfiguration m_configuration;

    private static Logger s_logger =
        LoggerFactory.getLogger(ZooKeeperSupportService.class);

    @Autowired
    public ZooKeeperSupportService(TopologyService topologyService,
                                   ConfigurationVersionHelper configVersionHelper,
                                   TabadminZNodeLayout znodeLayout,
                                   ServicePortsService servicePortService,
                                   ServiceStatusWatcher statusWatcher,
                                   NodeInfoService nodeInfoService,
                                   StatusStore statusStore,
                                   IConfiguration configuration
    )
    {
        m_topologyService = topologyService;
        m_configVersionHelper = configVersionHelper;
        m_tabadminZNodeLayout = znodeLayout;
        m_servicePortService = servicePortService;
        m_statusWatcher = statusWatcher;
        m_nodeInfoService = nodeInfoService;
        m_statusStore = statusStore;
        m_configuration = configuration;
    }

    /**
     * Wraps every failure, including a connection timeout, in an unchecked RuntimeException, so
     * callers such as waitForConnectedHosts and the migrate operation need not declare checked
     * exceptions. The wait limit comes from the worker's own configured timeout.
     */
    public void startAndWaitForZooKeeperClient(ZooKeeperWorker zkWorker) {
        try {
            zkWorker.start();
            zkWorker.waitForConnection(1, zkWorker.getZookeeperConnectionTimeoutInSecs(), TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to connect to ZooKeeper: ", ex);
        }
    }


    /**
     * Probes reachability with a short-lived Curator client that is always closed, whether
     * blockUntilConnected returns or throws. For example, a 30 s timeout with 3 retries gives a
     * 5000 ms base backoff, up to 3 retries, and at most 30 s of blocking. An interrupt propagates
     * as InterruptedException, and both properties are required.
     */
    public void waitForZooKeeper(String connStr) throws InterruptedException, TimeoutException {
        int zkConnectionTimeoutSeconds = m_configuration.getRequiredProperty(
            "coordinationservice.connectionTimeoutInSecs", Integer.class);
        int zkConnectionMaxNumberOfRetries = m_configuration.getRequiredProperty(
            "coordinationservice.connectionMaxNumberOfRetries", Integer.class);

        s_logger.info("Waiting for Coordination Service ensemble '{}' for timeout = {} sec, "
                + "maxNumberOfRetries = {}",
            connStr, zkConnectionTimeoutSeconds, zkConnectionMaxNumberOfRetries);
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(
            ZK_CONNECTION_RETRY_SLEEP_INTERVAL_SECOND * 1000, zkConnectionMaxNumberOfRetries);
        CuratorFramework zkClient = CuratorFrameworkFactory.newClient(connStr, retryPolicy);
        boolean connected = false;
        zkClient.start();
        try {
            connected = zkClient.blockUntilConnected(zkConnectionTimeoutSeconds, TimeUnit.SECONDS);
        } finally {
            CloseableUtils.closeQuietly(zkClient);
        }
        // blockUntilConnected returns false rather than throwing when the time runs out, so the
        // timeout is turned into an exception here.
        if (!connected) {
            throw new TimeoutException(
                String.format("Timed out waiting for Coordination Service ensemble '%s'", connStr));
        }
    }

    /**
     * Throws a RuntimeException if any listed host has no node id or no matching client port, so a
     * partial connection string is never returned.
     */
    public String getConnStringByEnsembleId(int ensembleId) throws Exception {
        Set<HostIdentifier> hosts = getHostsByEnsembleId(ensembleId);
        Map<String, String> hostsToPorts = getClientPortsForHosts(hosts, ensembleId);
        return ZKMigrationUtil.generateConnString(hostsToPorts);
    }

    private Map<String, String> getClientPortsForHosts(
        Set<HostIdentifier> hosts,
        int ensembleId) throws Exception {

        // Keys are canonical addresses. Values are ports as decimal strings, for example 2181
        // becomes "2181".
        Map<String, String> hostsToPorts = new HashMap<>();
        for (HostIdentifier host : hosts) {
            String canonicalAddress = host.getIdentifier();
            String nodeId =
                m_nodeInfoService.getNodeIdForCanonicalAddress(canonicalAddress)
                    .orElseThrow(() -> new RuntimeException(
                        "Failed to get node id for address: "
                            + canonicalAddress)
                    );
            // The flag is read again for each host. When it is true, the "secure_client" port is
            // looked up instead of "client".
            boolean isSecure = m_configuration.getRequiredProperty(
                "features.ZkMTLS", Boolean.class);
            String portType = isSecure ? "secure_client"
                : "client";
            PortType port =
                m_servicePortService.getPortType(
                    nodeId,
                    ZK_SERVICE_NAME,
                    ensembleId,
                    portType)
                    .orElseThrow(() -> new RuntimeException(
                        String.format(
                            "Failed to get client port for node id %s, ensemble %d",
                            nodeId, ensembleId
                        )
                    ));
            hostsToPorts.put(canonicalAddress, String.valueOf(port.getPort()));
        }
        return hostsToPorts;
    }

    /**
     * The hosts come from the configuration version on the local host, stored as one
     * comma-separated string. For example, "h1,h2" splits into two entries before conversion to
     * identifiers.
     */
    public Set<HostIdentifier> getHostsByEnsembleId(int ensembleId)
        throws Exception {
        String hostKey = ZKMigrationUtil.getCoordinationServiceHostsKey(ensembleId);
        String hosts = m_configVersionHelper.getConfigurationVersionOnLocalHost().getString(hostKey);
        return HostIdentifiers.stringsToSet(Lists.newArrayList(hosts.split(",")));
    }

    /**
     * Only nodeAdded acts. On each added child it recomputes which expected hosts are still
     * missing from the worker's current children. It rewrites unconnectedHosts in place because
     * waitForConnectedHosts holds the same set and logs it on timeout. The latch is counted down
     * once nothing is missing.
     */
    private static TreeCacheWorker.INodeChangedCallback newCountDownOnAllHostConnected(
        final CountDownLatch countDownLatch, final Set<HostIdentifier> unconnectedHosts,
        final Set<HostIdentifier> expectedHosts, final long startTimeMillis,
        final Duration timeout, final TreeCacheWorker worker) {
        return new TreeCacheWorker.INodeChangedCallback() {
            @Override
            public void nodeUpdated(ChildData childData) {
                // Unused.
            }

            @Override
            public void nodeRemoved(ChildData childData) {
                // Unused.
            }

            @Override
            public void nodeAdded(ChildData childData) {
                Set<String> joinedHostsStr = worker.getCurrentChildren().keySet();
                // No children yet means nothing to compare; the expected set is left as it was.
                if (joinedHostsStr.isEmpty()) {
                    return;
                }
                Set<HostIdentifier> joinedHosts = HostIdentifiers.stringsToSet(joinedHostsStr);
                // Only count down if we obtain the list of hosts
                if (!joinedHostsStr.isEmpty()) {
                    // Clearing and refilling, rather than replacing, keeps the caller's reference
                    // current. For example, expected {a,b,c} with children {a,c} leaves {b}.
                    unconnectedHosts.clear();
                    unconnectedHosts.addAll(Sets.difference(expectedHosts, joinedHosts));
                    if (unconnectedHosts.isEmpty()) {
                        // The latch starts at 1, so the first full match releases the waiter.
                        // Later countDowns on a zero latch have no effect.
                        countDownLatch.countDown();
                    } else {
                        // Elapsed time runs from the start of waitForConnectedHosts, so the logged
                        // remaining time is timeout minus elapsed and can go negative once the
                        // connection wait is counted.
                        Duration elapsed = Duration.ofMillis(System.currentTimeMillis() - startTimeMillis);
                        s_logger.info("Hosts {} already joined the ensemble. " +
                                "Waiting for hosts {}. Remaining time until timeout = {} s",
                            joinedHosts, unconnectedHosts, timeout.minus(elapsed).getSeconds());
                    }
                } else {
                    s_logger.info("Unable to get hosts or no hosts joined the ensemble");
                }
            }
        };
    }

    /**
     * Wait for the specified hosts to join the Coordination Service ensemble until timeout.
     *
     * @param zkConn        connection to the ensemble
     * @param expectedHosts hosts expected to join the ensemble
     * @param timeout       maximum time to wait for hosts to connect
     * @return true if all hosts join the ensemble within timeout. False otherwise.
     */
    public boolean waitForConnectedHosts(ZooKeeperConnection zkConn,
                                         Set<HostIdentifier> expectedHosts,
                                         Duration timeout) {
        Preconditions.checkArgument(zkConn != null, "Coordination Service ensemble connection cannot be null");
        Preconditions.checkArgument(expectedHosts != null, "hosts cannot be null");
        Preconditions.checkArgument(!expectedHosts.isEmpty(), "hosts cannot be empty");
        // A zero timeout is accepted. The latch wait then returns at once unless the hosts had
        // already matched.
        Preconditions.checkArgument(!timeout.isNegative(), "wait time must be a positive number");

        s_logger.info("Waiting for hosts {} to join the ensemble within timeout = {} s",
            expectedHosts, timeout.getSeconds());
        boolean matchedWithinTimeout = false;
        // Taken before the worker connects, so elapsed times and the remaining time include the
        // connection wait.
        long startTime = System.currentTimeMillis();
        TreeCacheWorker worker = new TreeCacheWorker(zkConn, m_tabadminZNodeLayout.getStatusRootPath());
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // Starts as every expected host, so a timeout before any child event logs the full
        // expected set.
        Set<HostIdentifier> unconnectedHosts = new HashSet<>(expectedHosts);
        worker.setCallback(newCountDownOnAllHostConnected(
            countDownLatch, unconnectedHosts, expectedHosts, startTime, timeout, worker)
        );
        Duration elapsed = Duration.ZERO;
        try {
            startAndWaitForZooKeeperClient(worker);
            // The latch gets the whole timeout on top of the connection wait, and getSeconds drops
            // fractions: 1.5 s waits 1 s.
            matchedWithinTimeout = countDownLatch.await(timeout.getSeconds(), TimeUnit.SECONDS);
            elapsed = Duration.ofMillis(System.currentTimeMillis() - startTime);
        } catch (InterruptedException ex) {
            // Restore the interrupted status before giving up.
            Thread.currentThread().interrupt();
            s_logger.info("Thread is interrupted. Stop waiting.");
            return false;
        } finally {
            // The worker is stopped on every path, including when startAndWaitForZooKeeperClient
            // throws its RuntimeException, which still propagates.
            worker.stop();
        }

        if (matchedWithinTimeout) {
            s_logger.info("All hosts {} joined the ensemble in {} s",
                expectedHosts, elapsed.getSeconds());
        } else {
            s_logger.info("Hosts {} failed to join the ensemble within timeout {} s",
                unconnectedHosts, timeout.getSeconds());
        }
        return matchedWithinTimeout;
    }

    /**
     * Maps each requested host found in the current topology to the version of the first service
     * its node lists. Hosts absent from the topology are left out, and a node with no services
     * makes get() throw NoSuchElementException.
     */
    public Map<HostIdentifier, String> getHostToZKVersionMap(Set<HostIdentifier> hostsToDeploy) throws Exception {
        Map<String, ClusterNode> topologies =
            m_topologyService.getCurrentTopology();

        Map<HostIdentifier, String> hosts = new HashMap<>();
        for (HostIdentifier nodeId : hostsToDeploy) {
            ClusterNode nodeTopology = topologies.get(nodeId.getIdentifier());
            if (nodeTopology != null) {
                String version = nodeTopology.getServices().stream().findFirst().get().getVersion();
                hosts.put(new HostIdentifier(nodeId.getIdentifier()), version);
            }
        }
        return hosts;
    }


    /**
     * Hosts with no version are skipped by getTopologyDeployment. The call returns only after the
     * status watcher sees the deployed services, so it blocks for as long as the watcher waits.
     */
    public void addZKToTopology(int ensembleId, Set<HostIdentifier> hostsToDeploy) throws Exception {
        TopologyDeployment deployment = getTopologyDeployment(ensembleId, hostsToDeploy,
            ControllerRequestedService.ControllerRequestedServiceState.ENABLED);
        m_topologyService.addPendingServices(deployment);
        m_topologyService.promotePendingSetRequestedAndUpdateNodes();
        s_logger.info("Applying deployment. " + deployment);
        m_statusWatcher
            .getBuilder()
            .withServiceFilter(deployment.getServicePredicate())
            .waitForServices();
    }


    /**
     * The hosts come from the requested topology, found by ensemble id, rather than from the
     * caller. Requests use state NONE. Hosts in ignoreNodeStatus are still part of the removal;
     * only their status reports are not waited on.
     */
    public void removeZKFromTopology(int ensembleId, Set<HostIdentifier> ignoreNodeStatus) throws Exception {
        Set<HostIdentifier> hostsToRemove = getAllHostsContainingEnsembleId(ensembleId);
        TopologyDeployment deployment = getTopologyDeployment(ensembleId, hostsToRemove,
            ControllerRequestedService.ControllerRequestedServiceState.NONE);
        m_topologyService.removePendingServices(deployment);
        m_topologyService.promotePendingSetRequestedAndUpdateNodes();
        s_logger.info("Applying deployment. " + deployment);
        waitForZKToBeRemoved(deployment, hostsToRemove, ignoreNodeStatus);
    }

    private void waitForZKToBeRemoved(TopologyDeployment deployment,
                                      Set<HostIdentifier> hostsToRemove,
                                      Set<HostIdentifier> ignoreNodeStatus) throws Exception {
        // Also waits on the tabadmin agent of each removed host, not only the ZooKeeper services
        // named in the deployment.
        BiPredicate<String, ServiceIdentity> agentFilter = (nodeId, service) ->
            hostsToRemove.contains(new HostIdentifier(nodeId)) &&
                service.getBaseName().equals(ServiceConfiguration.TABADMINAGENT.getServiceName());

        // The first filter drops reports from ignored hosts. The second selects the deployment's
        // services or a removed host's agent.
        m_statusWatcher
            .getBuilder()
            // Skip status updates from nodes whose status is to be ignored.
            .withServiceFilter((nodeId, service) -> !ignoreNodeStatus.contains(new HostIdentifier(nodeId)))
            .withServiceFilter(deployment.getServicePredicate().or(agentFilter))
            .waitForServices();
    }

    /**
     * Adds one request per host that has a non-blank version, named "appzookeeper" with the
     * ensemble id as its instance id. The request is keyed by host.toString(), so hosts without a
     * version contribute nothing.
     */
    private TopologyDeployment getTopologyDeployment(int ensembleId,
                                                     Set<HostIdentifier> hostsToDeploy,
                                                     ControllerRequestedService.ControllerRequestedServiceState state) throws Exception {
        TopologyDeployment deployment = new TopologyDeployment();
        Map<HostIdentifier, String> hostToVersion = null;
        hostToVersion = getHostToZKVersionMap(hostsToDeploy);

        for (HostIdentifier host : hostsToDeploy) {
            String serviceVersion = hostToVersion.get(host);
            if (StringUtils.isNotBlank(serviceVersion)) {
                ControllerRequestedService zkToModify = (new ControllerRequestedService.Builder())
                    .withInstanceId(ensembleId)
                    .withName(ZK_SERVICE_NAME)
                    .withVersion(serviceVersion)
                    .withRequestedDeploymentState(state)
                    .build();
                deployment.addService(host.toString(), zkToModify);
            }
        }
        return deployment;
    }

    /**
     * Scans every node of the requested topology version. A node counts when any of its service
     * instances equals the ZooKeeper service name paired with this ensemble id. The Optional get
     * throws if that version cannot be loaded.
     */
    protected Set<HostIdentifier> getAllHostsContainingEnsembleId(int ensembleId) throws Exception {
        ServiceInstance appZookeeper = new ServiceInstance(
            ServiceConfiguration.ZOOKEEPER.getServiceName(), ensembleId);

        Set<HostIdentifier> hostsWithZookeeperEnsemble = Sets.newHashSet();

        for (Map.Entry<String, Versioned<ClusterNode>> entry
            : m_topologyService.getTopology(m_topologyService.getRequestedVersion()).get().getClusterNodes().entrySet()) {
            if (entry.getValue().getObject().getServices()
                .stream()
                .anyMatch(s -> s.getServiceIdentity().getInstance().equals(appZookeeper))) {
                hostsWithZookeeperEnsemble.add(new HostIdentifier(entry.getKey()));
            }
        }
        return hostsWithZookeeperEnsemble;
    }

}
