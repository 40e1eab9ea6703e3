// Stands in for the installer's cluster initialization (not in this program), which seeds a new
// cluster's state in ZooKeeper before its controller first starts: the default cluster properties
// (state Uninitialized), the configuration and topology (versions 0 and 1) of a one-node cluster,
// the node's host record and the asset keys. Existing nodes are left as they are.
package com.elverel.tabadmin.cluster.properties;

import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.zookeeper.ZookeeperStorage;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.util.YamlFile;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Seeds the state of a new cluster in ZooKeeper.
 */
public final class ClusterStateInitializer {
    /**
     * The services of a one-node cluster whose topology validates with the default configuration.
     */
    private static final List<String> SERVICES = List.of("tabadminagent", "tabadmincontroller", "clustercontroller",
            "appzookeeper", "licenseservice", "backuprestore", "databasemaintenance", "siteimportexport", "pgsql",
            "clientfileservice", "filestore", "backgrounder", "cacheserver", "dataserver", "gateway", "hyper",
            "metrics", "searchserver", "vizportal", "vizqlserver");
    private static final String[] VERSIONS = { TabadminZNodeLayout.PENDING_ID, VersionInfo.INITIAL_REQUESTED_VERSION };
    /**
     * The node's address, where the start script runs its services.
     */
    private static final String ADDRESS = "127.0.0.1";

    private ClusterStateInitializer() {
    }

    /**
     * @param args the ZooKeeper connection string and the controller's service folder, whose
     *        environment names the cluster and the node and whose user settings are the initial
     *        configuration
     */
    public static void main(String[] args) throws Exception {
        Preconditions.checkArgument(args.length == 2, "Usage: ClusterStateInitializer <zookeeper hosts> <controller service folder>");
        ServiceEnvironment environment = ServiceEnvironment.newEnvironmentFromDirectory(Paths.get(args[1]));
        String nodeId = environment.getEnvironmentManifest().getNodeId();
        TabadminZNodeLayout layout = new TabadminZNodeLayout(environment.getEnvironmentManifest().getClusterId(), nodeId);
        ObjectMapper mapper = new ObjectMapper();
        ZooKeeperConnection connection = new ZooKeeperConnection(new ZooKeeperConnectionInfo(args[0],
                new ExponentialBackoffRetry(1000, 3), 30000, 15000, 15, null));
        try (ZooKeeperWorker worker = new ZooKeeperWorker(connection)) {
            worker.start();
            worker.waitForConnection(1, 30, TimeUnit.SECONDS);
            ClusterPropertiesStore.createDefaults(worker, layout, mapper, false);
            AssetKeysZookeeperStore.createDefaults(worker, layout, mapper);

            // The configuration: what the installer was given, the controller's user settings.
            ClusterConfigurationBuilder configuration = ClusterConfigurationBuilder.newBuilder(false);
            YamlFile.loadWithNumbersAsLong(environment.getConfigDir().resolve(environment.getConfigName() + ".yml"))
                    .forEach(configuration::addSharedValueWithoutOverrides);
            // The repository's port (pgsql.port of the bootstrap configuration), also that of the
            // instance the topology places on the node, and the configuration version of this
            // release, which the configuration upgrade starts from.
            configuration.addSharedValueWithoutOverrides(ConfigConstants.PGSQL_PORT, 8060L);
            configuration.addSharedValueWithoutOverrides(ConfigConstants.PGSQL0_PORT, 8060L);
            configuration.addSharedValueWithoutOverrides(IConfiguration.CONFIGURATION_VERSION_KEY,
                    IConfiguration.CURRENT_CONFIGURATION_VERSION);
            // The coordination-service ensemble 0: the node's instance, run by the start script.
            configuration.addSharedValueWithoutOverrides(String.format(ConfigConstants.COORDINATIONSERVICE_HOSTS_FORMAT, 0), ADDRESS);
            StringWriter yaml = new StringWriter();
            configuration.build().write(yaml, CryptoProviderFactory.getNoOpCryptoProvider());
            createIfAbsent(worker, layout.getConfigurationRootPath(), mapper.writeValueAsBytes(new VersionInfo()));
            for (String version : VERSIONS) {
                createIfAbsent(worker, layout.getConfigurationPath(version), yaml.toString().getBytes(StandardCharsets.UTF_8));
            }

            // The topology: every service of the node at the controller's own version; the core
            // services run, the others stay stopped until the cluster is initialized.
            List<ControllerRequestedService> services = SERVICES.stream().map(name -> new ControllerRequestedService.Builder()
                    .withName(name).withVersion(environment.getVersion()).withInstanceId(0)
                    .withRequestedDeploymentState(ServiceConfiguration.CORE_SERVICES.contains(name)
                            ? ControllerRequestedServiceState.ENABLED : ControllerRequestedServiceState.DISABLED)
                    .build()).collect(Collectors.toList());
            ClusterNode node = new ClusterNode.Builder().withHostName(nodeId).withServices(services).build();
            createIfAbsent(worker, layout.getTopologyRootPath(), mapper.writeValueAsBytes(new VersionInfo()));
            TopologyStore topologyStore = new TopologyStore(new ZookeeperStorage(connection, layout), layout, mapper);
            for (String version : VERSIONS) {
                if (!worker.zkPathExists(layout.getTopologyPath(version))) {
                    topologyStore.setTopology(new VersionedTopology(version, Map.of(nodeId, new Versioned<>(node))));
                }
            }

            // The host record; the data of the hosts node is the counter of node ordinals.
            worker.initializeCounter(layout.getZooKeeperHostsPath(), 1);
            Host host = new Host.Builder().withCanonicalAddress(ADDRESS).withPotentialAddresses(List.of(ADDRESS))
                    .withProcessorCount(Runtime.getRuntime().availableProcessors())
                    .withAvailableMemory(((com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean())
                            .getTotalMemorySize() >> 20)
                    .withTotalDiskSpace(Files.getFileStore(environment.getServiceDir()).getTotalSpace() >> 30)
                    .withNodeOrdinal(1).withConfigurationVersion(VersionInfo.INITIAL_REQUESTED_VERSION)
                    .withTopologyVersion(VersionInfo.INITIAL_REQUESTED_VERSION).build();
            createIfAbsent(worker, layout.getZooKeeperHostPath(nodeId), mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(host));
        }
    }

    private static void createIfAbsent(ZooKeeperWorker worker, String path, byte[] data) throws Exception {
        try {
            worker.createNodeForPath(path, data, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // Left as it is
        }
    }
}
