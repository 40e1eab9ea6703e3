// Stands in for the node agent (another program, not in this one), one process per node: it runs
// the node services, registers their ports, follows the node's requested topology and configuration
// in ZooKeeper, hands the configuration to the controller (its user settings, then its configure
// command) and reports the status of the node's service instances.
package com.elverel.tabadmin.nodeagent;

import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstance;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceStatusNode;
import com.elverel.service.SerializableServiceInstanceStatus;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.nodeservices.AnalyticsExtensionsGrpcService;
import com.elverel.tabadmin.nodeservices.BackupRestoreService;
import com.elverel.tabadmin.nodeservices.DatabaseMaintenanceService;
import com.elverel.tabadmin.nodeservices.FileStoreNodeService;
import com.elverel.tabadmin.nodeservices.MonolithGrpcService;
import com.elverel.tabadmin.nodeservices.SearchServerService;
import com.elverel.tabadmin.nodeservices.SiteImportExportService;
import com.elverel.tabadmin.nodeservices.VizportalMaintenanceService;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ZooKeeperServicePortsRegistry;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.util.YamlFile;
import com.elverel.tabadmin.webapp.TabadminController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node-agent stand-in of one node.
 */
public final class NodeAgent {
    private static final Logger s_logger = LoggerFactory.getLogger(NodeAgent.class);
    private static final long POLL_INTERVAL_MS = 1000;

    private final ServiceEnvironment m_controller;
    private final String m_nodeId;
    private final TabadminZNodeLayout m_layout;
    private final ZooKeeperWorker m_worker;
    private final ObjectMapper m_mapper = new ObjectMapper();
    private final FileStoreNodeService m_fileStore = new FileStoreNodeService();
    private final Properties m_discovery = new Properties();
    private volatile Map<String, String> m_configuration = Map.of();
    private long m_configurationMTime;
    private ServiceStatusNode m_status;

    private NodeAgent(ServiceEnvironment controller, ZooKeeperWorker worker) {
        m_controller = controller;
        m_nodeId = controller.getEnvironmentManifest().getNodeId();
        m_layout = new TabadminZNodeLayout(controller.getEnvironmentManifest().getClusterId(), m_nodeId);
        m_worker = worker;
    }

    /**
     * Runs the agent until the process is stopped.
     *
     * @param args the ZooKeeper connection string and the service folder of the node's controller,
     *        whose environment names the cluster, the node and the node's folders
     */
    public static void main(String[] args) throws Exception {
        Preconditions.checkArgument(args.length == 2, "Usage: NodeAgent <zookeeper hosts> <controller service folder>");
        ServiceEnvironment controller = ServiceEnvironment.newEnvironmentFromDirectory(Paths.get(args[1]));
        ZooKeeperConnection connection = new ZooKeeperConnection(new ZooKeeperConnectionInfo(args[0],
                new ExponentialBackoffRetry(1000, 3), 30000, 15000, 15, null));
        ZooKeeperWorker worker = new ZooKeeperWorker(connection);
        worker.start();
        worker.waitForConnection(1, 30, TimeUnit.SECONDS);
        NodeAgent agent = new NodeAgent(controller, worker);
        NodeAgentContext context = new NodeAgentContext(Paths.get(controller.getEnvironmentManifest().getRoots().getData()),
                Paths.get(controller.getEnvironmentManifest().getRoots().getTemp()), controller.getTempDir(),
                () -> agent.m_configuration);
        List<NodeService> services = List.of(new AgentFileTransfer(), new BackupRestoreService(),
                new DatabaseMaintenanceService(), agent.m_fileStore, new SiteImportExportService(),
                new VizportalMaintenanceService(), new SearchServerService(), new MonolithGrpcService(),
                new AnalyticsExtensionsGrpcService());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            services.forEach(service -> {
                try {
                    service.close();
                } catch (Exception e) {
                    s_logger.warn("Could not stop {}", service.getName(), e);
                }
            });
            context.close();
            worker.stop();
        }));
        try (ZooKeeperServicePortsRegistry registry = new ZooKeeperServicePortsRegistry(connection, agent.m_layout, agent.m_mapper)) {
            registry.startAndWaitForConnection();
            for (NodeService service : services) {
                ServiceInstance instance = new ServiceInstance(service.getName(), 0);
                registry.unregister(instance);
                for (Map.Entry<String, Integer> port : service.start(context).entrySet()) {
                    registry.register(agent.m_nodeId, instance, new PortDescriptor(port.getKey(), port.getValue()));
                    agent.m_discovery.put("discovery." + service.getName() + ".instance0.host", "127.0.0.1");
                    agent.m_discovery.put("discovery." + service.getName() + ".instance0.port." + port.getKey(),
                            port.getValue().toString());
                }
                s_logger.info("Started {}", service.getName());
            }
        }
        agent.writeDiscovery();
        while (true) {
            try {
                agent.poll();
            } catch (Exception e) {
                s_logger.warn("Could not follow the node's requested state", e);
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    /**
     * Applies the node's requested configuration when it changed, then reports the status of the
     * instances of the node's requested topology (the file store's with its node state).
     */
    private void poll() throws Exception {
        Host host = m_mapper.readValue(m_worker.getDataForPath(m_layout.getZooKeeperHostPath(m_nodeId)).getData(), Host.class);
        ZNode<byte[]> configuration = m_worker.getDataForPath(m_layout.getConfigurationPath(host.getConfigurationVersion()));
        if (configuration.getStat().getMtime() != m_configurationMTime) {
            configure(configuration.getData());
            m_configurationMTime = configuration.getStat().getMtime();
        }
        ClusterNode node = m_mapper.readValue(m_worker.getDataForPath(
                m_layout.getTopologyNodePath(host.getTopologyVersion(), m_nodeId)).getData(), ClusterNode.class);
        List<SerializableServiceInstanceStatus> statuses = new ArrayList<>();
        node.getServices().stream().filter(service -> service.getRequestedDeploymentState() != ControllerRequestedServiceState.NONE)
                .forEach(service -> statuses.add(SerializableServiceInstanceStatus.builder()
                        .withName(service.getServiceIdentity().getInstanceName())
                        .withVersion(service.getVersion())
                        .withProcessStatus(service.getRequestedDeploymentState().shouldProcessBeRunning()
                                ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN)
                        .withCurrentDeploymentState(service.getRequestedDeploymentState().getTargetDeploymentState())
                        .withTimestampUtc(System.currentTimeMillis())
                        .withConfigurationMTime(m_configurationMTime)
                        .withDetails(service.getName().equals(m_fileStore.getName()) ? m_fileStore.getStatusDetails() : null)
                        .withMicroservices(Map.of())
                        .build()));
        ServiceStatusNode status = ServiceStatusNode.builder().withStatuses(statuses).build();
        if (!status.equivalent(m_status)) {
            m_worker.createOrSetDataForPath(m_layout.getStatusPath(m_nodeId), status.toBytes());
            m_status = status;
        }
    }

    /**
     * Writes the requested configuration into the controller's user settings and, when that
     * changes them, runs the controller's configure command, as the agent does for its services.
     */
    private void configure(byte[] data) throws Exception {
        Map<String, Object> configuration = new TreeMap<>(ClusterConfigurationBuilder.newBuilderFromRawData(data).build()
                .createResolvedConfigurationIgnoringOverrides());
        m_configuration = configuration.entrySet().stream().filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString()));
        StringWriter yaml = new StringWriter();
        YamlFile.write(yaml, configuration);
        Path userSettings = m_controller.getConfigDir().resolve(m_controller.getConfigName() + ".yml");
        if (YamlFile.loadWithNumbersAsLong(new StringReader(yaml.toString())).equals(YamlFile.loadWithNumbersAsLong(userSettings))) {
            return;
        }
        Files.writeString(userSettings, yaml.toString());
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Dservice.dir=" + m_controller.getServiceDir(), "-cp", System.getProperty("java.class.path"),
                TabadminController.class.getName(), "configure"));
        s_logger.info("Configuring {}", m_controller.getIdentity());
        int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        Preconditions.checkState(exitCode == 0, "configure exited with %s", exitCode);
        writeDiscovery();
    }

    /**
     * Adds the addresses of the node's services to the controller's connections properties, which
     * configure rewrites.
     */
    private void writeDiscovery() throws Exception {
        Path file = m_controller.getServiceDir().getParent().resolve("connections.properties");
        Properties properties = PropertiesFile.loadOrDefault(file);
        properties.putAll(m_discovery);
        PropertiesFile.storeSorted(file, properties);
    }
}
