package com.elverel.tabadmin.topology;

import com.google.common.collect.Sets;
import com.google.common.collect.TreeBasedTable;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.service.hosts.HostIdentifiers;
import com.elverel.tabadmin.service.hosts.HostServiceSummary;
import com.elverel.tabadmin.service.state.ServerNodeStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains code helpful for getting information
 * about what real services are running in the current
 * active topology.
 */
public class ServiceState {
    private Logger m_logger = LoggerFactory.getLogger(ServiceState.class);
    private static final String GATEWAY_SERVICE = "gateway";
    private static final String FILESTORE_SERVICE = "filestore";
    private static final String DATAENGINE_SERVICE = "dataengine";
    private static final String TABADMINCONTROLLER_SERVICE = "tabadmincontroller";
    public static final String LICENSE_SERVICE = "licenseservice";
    private static final String ZOOKEEPER_SERVICE = "appzookeeper";

    private final ServerNodeStore m_serverNodeStore;
    private final TopologyStore m_topologyStore;

    /**
     * POJO for count of services
     */
    public class NameAndCount {
        public final HostIdentifier m_hostIdentifier;
        public final String m_canonicalAddress;
        public final int m_count;


        public NameAndCount (HostIdentifier hostIdentifier, String canonicalAddress, int count) {
            m_hostIdentifier = hostIdentifier;
            m_canonicalAddress = canonicalAddress;
            m_count = count;
        }
    }

    /**
     * The topology store is used to resolve each host's topology version into its service list.
     */
    public ServiceState(ServerNodeStore serverNodeStore, TopologyStore topologyStore) {
        m_serverNodeStore = serverNodeStore;
        m_topologyStore = topologyStore;
    }

    /**
     *
     * @return the zk hosts
     * @throws Exception
     */
    public Set<HostIdentifier> getZookeepers() throws Exception {
        return getHostsRunningService(ZOOKEEPER_SERVICE).stream()
                                        .map(host -> host.m_hostIdentifier)
                                        .collect(Collectors.toSet());
    }

    /**
     * Returns true if there are two or more zookeeper ensembles
     * @return true if multiple ensembles
     * @throws Exception
     */
    public boolean hasTwoZookeeperEnsembles() throws Exception {
        List<NameAndCount> hosts = getHostsRunningService(ZOOKEEPER_SERVICE);
        // True when the ensemble has an even number of hosts, or when any host runs more than one
        // instance; an odd count of single instances gives false.
        if (!hosts.isEmpty() && (hosts.size() % 2 == 0 ||
                                hosts.stream().anyMatch(h -> h.m_count > 1)) ) {
            return true;
        }
        return false;
    }

    /**
     * Returns the license host
     * @return the canonical address of the license host, or empty
     * @throws Exception
     */
    public Optional<String> getLicenseServer() throws Exception {
        List<NameAndCount> hosts = getHostsRunningService(LICENSE_SERVICE);

        if (hosts.isEmpty()) {
            return Optional.empty();
        }
        // When several hosts run the license service, only the first one in host order is
        // returned.
        return Optional.of(hosts.get(0).m_canonicalAddress);
    }

    public HostServiceSummary getAllHostsAndServices() throws Exception {
        return getAllHostsAndServices(true);
    }

    /**
     * Retrieve all the hosts in the cluster regardless of initialization state.
     * @return a set of hosts in the cluster.
     * @throws Exception
     */
    public Set<HostIdentifier> getAllHosts() throws Exception {
        // Includes hosts whose topology version is still null, which getAllInitializedHosts leaves
        // out.
        return HostIdentifiers.stringsToSet(m_serverNodeStore.getServerNodes().keySet());
    }

    /**
     * Retrieve all the initialized hosts in the cluster.
     *
     * @return a set of hosts in the cluster that have completed initialization
     * @throws Exception
     */
    public Set<HostIdentifier> getAllInitializedHosts() throws Exception {
        Set<String> validHosts = Sets.newHashSet();

        for (Map.Entry<String, Host> entry : m_serverNodeStore.getServerNodes().entrySet()) {
            // A host counts as initialized once it has a topology version recorded.
            if (entry.getValue().getTopologyVersion() != null) {
                validHosts.add(entry.getKey());
            }
        }
        return HostIdentifiers.stringsToSet(validHosts);
    }

    /**
     * Gets all of the hosts currently in ZK and all of the services of that host.
     * If includeDisabled is false, only enabled services will be tabulated.
     * If true, enabled and disabled services will be tabulated.
     * @param includeDisabled if true, disabled services will be included in the count.
     * @return the hosts and the count of services per host
     * @throws Exception
     */
    public HostServiceSummary getAllHostsAndServices(boolean includeDisabled) throws Exception {
        m_logger.debug("Starting getAllHostsAndServices method");

        // Tree-based maps keep hosts and services sorted, so iteration order is stable across
        // calls.
        TreeMap<HostIdentifier, Host> allHosts = new TreeMap<>();
        TreeBasedTable<HostIdentifier, String, Integer> allServices = TreeBasedTable.create();
        Map<String, Host> serverNodeMap = m_serverNodeStore.getServerNodes();
        for (Map.Entry<String, Host> entry : serverNodeMap.entrySet()) {
            HostIdentifier hostIdentifier = new HostIdentifier(entry.getKey());
            Host host = entry.getValue();
            allHosts.put(hostIdentifier, host);

            // A null topology version gives empty here, so hosts not yet initialized are kept in
            // allHosts but have no services counted.
            Optional<VersionedTopology> versionedTopology = m_topologyStore.getTopology(host.getTopologyVersion());
            if (!versionedTopology.isPresent()) {
                m_logger.warn("Couldn't find topology version {} for host with ID {}", host.getTopologyVersion(), hostIdentifier);
                continue;
            }

            ClusterNode clusterNode = versionedTopology.get().getClusterNode(hostIdentifier.toString());
            if (clusterNode == null) {
                // The node may be recorded in the server store before it is written into its
                // topology version.
                m_logger.warn("Cluster node {} does not exit in topology version {} yet.", hostIdentifier, host.getTopologyVersion());
                continue;
            }

            for (ControllerRequestedService service : clusterNode.getServices()) {
                ControllerRequestedService.ControllerRequestedServiceState serviceState = service.getRequestedDeploymentState();
                // ENABLED always counts; other states count only when includeDisabled is true and
                // the state is not NONE.
                if (serviceState != ControllerRequestedService.ControllerRequestedServiceState.ENABLED
                        && (!includeDisabled || serviceState == ControllerRequestedService.ControllerRequestedServiceState.NONE) ) {
                    continue;
                }
                String serviceName = service.getName();
                // Counts instances per host and service, e.g. two appzookeeper entries on one node
                // give 2.
                if (!allServices.contains(hostIdentifier, serviceName)) {
                    allServices.put(hostIdentifier, serviceName, 1);
                } else {
                    allServices.put(hostIdentifier, serviceName, allServices.get(hostIdentifier, serviceName) + 1);
                }
            }
        }

        m_logger.debug("Finished fetching information in getAllHostsAndServices method");
        return new HostServiceSummary(allHosts, allServices);
    }

    /**
     * Get the list of hosts that contain a particular service, and a count
     * of how many instances they contain.
     * @param serviceName name of the service
     * @return the list or the hosts are owning that service.
     * @throws Exception
     */
    private List<NameAndCount> getHostsRunningService(String serviceName) throws Exception {
        m_logger.debug("Calling serviceName({})", serviceName);
        List<NameAndCount> list = new ArrayList<>();
        Map<HostIdentifier, Integer> hostsRunningService =
                getAllHostsAndServices(false).getAllServices().column(serviceName);
        for (Map.Entry<HostIdentifier,Integer> entry : hostsRunningService.entrySet()) {
            if (entry.getValue() > 0) {
                // Assumes the host from the summary is still present in the server node store;
                // get() throws if it has gone in the meantime.
                Host hostRecord = m_serverNodeStore.getServerNode(entry.getKey().toString()).get().getData();
                list.add(new NameAndCount(entry.getKey(), hostRecord.getCanonicalAddress(), entry.getValue()));
            }
        }
        return list;
    }

}
