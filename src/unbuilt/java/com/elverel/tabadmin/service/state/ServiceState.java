package com.elverel.tabadmin.service.state;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.VersionedTopology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manage the state in Zookeeper about the TabAdminService.
 * The stores are started in postConstruct and stopped in preDestroy.
 */
@Component
public class ServiceState {

    private Logger m_logger = LoggerFactory.getLogger(getClass());

    private static final String GATEWAY_SERVICE = "gateway";
    private static final String FILESTORE_SERVICE = "filestore";
    private static final String DATAENGINE_SERVICE = "dataengine";

    private final ServerNodeStore m_serverNodeStore;

    private final ClusterStore m_clusterStore;

    private final TabadminZNodeLayout m_tabadminZNodeLayout;

    /**
     * Host name and how many installed instances of a service it has.
     */
    public class NameAndCount {
        public String m_name;
        public int m_count;

        public NameAndCount(final String name, final int count) {
            m_name = name;
            m_count = count;
        }
    }

    @Autowired
    public ServiceState(final ZooKeeperConnection zkConnection,
            final TabadminZNodeLayout tabadminZNodeLayout) {
        m_tabadminZNodeLayout = tabadminZNodeLayout;
        m_serverNodeStore = new ServerNodeStore(zkConnection, tabadminZNodeLayout);
        m_clusterStore = new ClusterStore(zkConnection, tabadminZNodeLayout);
    }

    @PostConstruct
    public void postConstruct() {
        // Both caches must be started before any query; the getters wait on their initial
        // population.
        m_serverNodeStore.start();
        m_clusterStore.start();
    }

    @PreDestroy
    public void preDestroy() {
        m_serverNodeStore.stop();
        m_clusterStore.stop();
    }

    /**
     * Get all the gateways (by name) in the entire cluster and the number of each installed in the host's topology
     *
     * @return Returns a list (by host name) and count of the number of installed gateways
     */
    public List<NameAndCount> getGateways() throws Exception {
        return getHostsRunningService(GATEWAY_SERVICE);
    }

    /**
     * Get all the filestores (by name) in the entire cluster and the number of each installed in the host's topology
     *
     * @return Returns a list (by host name) and count of the number of installed filestores
     */
    public List<NameAndCount> getFilestores() throws Exception {
        return getHostsRunningService(FILESTORE_SERVICE);
    }


    /**
     * Get all the dataengines (by name) in the entire cluster in the host's topology
     *
     * @return Returns a list (by host name) and count of the number of installed dataengines
     */
    public List<NameAndCount> getDataengines()
            throws Exception {
        return getHostsRunningService(DATAENGINE_SERVICE);
    }

    /**
     * Get all the services installed on the local machine.
     *
     * @return Returns a list of all the services installed on the local machine
     */
    public List<ServiceIdentity> getMachineLocalServices() {
        try {
            final String hostname = m_tabadminZNodeLayout.getZooKeeperHostIdentifier();

            m_logger.info("Getting Host information for {}.", hostname);
            // A missing host, topology version or cluster node causes a NullPointerException,
            // which is logged and rethrown unchecked by the catch below.
            final Host localHost = m_serverNodeStore.getServerNodes().get(hostname);

            m_logger.debug("Getting topology version {} information for {}.", localHost.getTopologyVersion(), hostname);
            final ClusterNode hostTopology = m_clusterStore.getVersionedTopology(localHost.getTopologyVersion()).getClusterNodes()
                    .get(hostname);


            // The result is a lazy view over the node's service list, mapping each entry when
            // read.
            return Lists.transform(Collections.unmodifiableList(hostTopology.getServices()),
                    new Function<ControllerRequestedService, ServiceIdentity>() {
                        @Override
                        public ServiceIdentity apply(final ControllerRequestedService input) {
                            return input.getServiceIdentity();
                        }
                    }
            );
        }
        catch (final Exception ex) {
            m_logger.error("Failed to get service information for local machine.", ex);
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Get the number of hosts running a service
     *
     * @param serviceName The name of the service
     * @return A list of the hosts in the cluster with this service installed, and their counts
     */
    private List<NameAndCount> getHostsRunningService(final String serviceName) throws Exception {

        m_logger.debug("Calling serviceName({})", serviceName);

        final List<NameAndCount> list = new ArrayList<NameAndCount>();

        final Map<String, Host> serverNodeMap = m_serverNodeStore.getServerNodes();
        // Waits for the topology cache, unlike getVersionedTopology.
        final Map<String, VersionedTopology> versionedTopologyMap = m_clusterStore.getVersionedTopologies();

        for (final Host host : serverNodeMap.values()) {
            final String hostIdentifier = host.getIdentifier();

            // Hosts whose reported topology version is not published are skipped rather than
            // failing the whole query.
            final VersionedTopology versionedTopology = versionedTopologyMap.get(host.getTopologyVersion());
            if ( versionedTopology == null ) {
                m_logger.debug("Couldn't find topology version {} for host {}", host.getTopologyVersion(), hostIdentifier);
                continue;
            }
            m_logger.debug("Examining topology {}",versionedTopology.getName());
            // If the topology has no node for this host, the host is skipped.
            final ClusterNode clusterNode = versionedTopology.getClusterNodes().get(hostIdentifier);
            if ( clusterNode == null ) {
                m_logger.debug("Couldn't find cluster node for host {} in topology {}", hostIdentifier, versionedTopology.getName());
                continue;
            }

            // There can be multiple services on each machine that have the same name. Count them for now.
            int count = 0;
            for (final ControllerRequestedService controllerRequestedService : clusterNode.getServices()) {
                if (serviceName.equals(controllerRequestedService.getName())) {
                    // Only installed instances count; hosts with none are omitted from the result.
                    if (ControllerRequestedService.ControllerRequestedServiceState.INSTALLED == controllerRequestedService.getState()) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                m_logger.debug("Found host {} with count {}", hostIdentifier, count);
                list.add(new NameAndCount(hostIdentifier, count));
            }
        }

        return list;
    }

}
