// Stands in for the node agent (another program, not in this one), one process per node: it runs
// the node services and the node's coordination-service instances, registers their ports, follows
// the node's requested topology and configuration in ZooKeeper, hands the configuration to the
// controller (its user settings, then its configure command) and the cluster's topology in the legacy
// form that the controller reads (its topology.yml), follows the cluster to another
// coordination-service ensemble and reports the status of the node's service instances. While the
// configuration has the controller's ZooKeeper clients use mutual TLS, the node's instances serve it
// beside plain connections.
package com.elverel.tabadmin.nodeagent;

import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceConfiguration;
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
import com.elverel.tabadmin.configuration.ConfigConstants;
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
import com.elverel.tabadmin.topology.ControllerRequestedService;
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
import java.util.TreeSet;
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
    private String m_hosts;
    private ZooKeeperWorker m_worker;
    private ZooKeeperServicePortsRegistry m_registry;
    private final ObjectMapper m_mapper = new ObjectMapper();
    private final FileStoreNodeService m_fileStore = new FileStoreNodeService();
    private final Properties m_discovery = new Properties();
    private volatile Map<String, String> m_configuration = Map.of();
    private long m_configurationMTime;
    private long m_failedConfigurationMTime;
    private CoordinationServiceInstances m_zooKeepers;
    private ServiceStatusNode m_status;

    private NodeAgent(ServiceEnvironment controller) {
        m_controller = controller;
        m_nodeId = controller.getEnvironmentManifest().getNodeId();
        m_layout = new TabadminZNodeLayout(controller.getEnvironmentManifest().getClusterId(), m_nodeId);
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
        NodeAgent agent = new NodeAgent(controller);
        agent.connect(args[0]);
        // A node other than the first is added through the controller's nodes API, which writes
        // its host record with the address its services listen on.
        String hostPath = agent.m_layout.getZooKeeperHostPath(agent.m_nodeId);
        while (!agent.m_worker.zkPathExists(hostPath)) {
            s_logger.info("Waiting for the host record of {}", agent.m_nodeId);
            Thread.sleep(POLL_INTERVAL_MS);
        }
        String address = agent.m_mapper.readValue(agent.m_worker.getDataForPath(hostPath).getData(), Host.class).getCanonicalAddress();
        NodeAgentContext context = new NodeAgentContext(address, Paths.get(controller.getEnvironmentManifest().getRoots().getData()),
                Paths.get(controller.getEnvironmentManifest().getRoots().getTemp()), controller.getTempDir(),
                () -> agent.m_configuration);
        List<NodeService> services = List.of(new AgentFileTransfer(), new BackupRestoreService(),
                new DatabaseMaintenanceService(), agent.m_fileStore, new SiteImportExportService(),
                new VizportalMaintenanceService(), new SearchServerService(), new MonolithGrpcService(),
                new AnalyticsExtensionsGrpcService());
        agent.m_zooKeepers = new CoordinationServiceInstances(context, agent.m_nodeId, controller);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            services.forEach(service -> {
                try {
                    service.close();
                } catch (Exception e) {
                    s_logger.warn("Could not stop {}", service.getName(), e);
                }
            });
            agent.m_zooKeepers.close();
            context.close();
            agent.disconnect();
        }));
        // The ports of the agent's own services; other ports of their instances, such as those a
        // user set through the controller, stay registered.
        for (NodeService service : services) {
            ServiceInstance instance = new ServiceInstance(service.getName(), 0);
            for (Map.Entry<String, Integer> port : service.start(context).entrySet()) {
                agent.m_registry.register(agent.m_nodeId, instance, new PortDescriptor(port.getKey(), port.getValue()));
                agent.m_discovery.put("discovery." + service.getName() + ".instance0.host", address);
                agent.m_discovery.put("discovery." + service.getName() + ".instance0.port." + port.getKey(),
                        port.getValue().toString());
            }
            s_logger.info("Started {}", service.getName());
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
     * Connects to the coordination service at the given hosts and leaves the one used so far.
     */
    private void connect(String hosts) throws Exception {
        ZooKeeperConnection connection = new ZooKeeperConnection(new ZooKeeperConnectionInfo(hosts,
                new ExponentialBackoffRetry(1000, 3), 30000, 15000, 15, null));
        ZooKeeperWorker worker = new ZooKeeperWorker(connection);
        worker.start();
        worker.waitForConnection(1, 30, TimeUnit.SECONDS);
        ZooKeeperServicePortsRegistry registry = new ZooKeeperServicePortsRegistry(connection, m_layout, m_mapper);
        registry.startAndWaitForConnection();
        disconnect();
        m_hosts = hosts;
        m_worker = worker;
        m_registry = registry;
        m_status = null;
    }

    private void disconnect() {
        if (m_worker != null) {
            m_registry.stop();
            m_worker.stop();
        }
    }

    /**
     * Applies the node's requested configuration when it changed and follows the cluster to
     * another coordination-service ensemble when the configuration names one, runs the node's
     * coordination-service instances, then reports the status of the instances of the node's
     * requested topology (the file store's with its node state).
     */
    private void poll() throws Exception {
        Host host = read(m_layout.getZooKeeperHostPath(m_nodeId), Host.class);
        if (host.getTopologyVersion() == null) {
            // An added node until its first topology deployment
            return;
        }
        ClusterNode node = read(m_layout.getTopologyNodePath(host.getTopologyVersion(), m_nodeId), ClusterNode.class);
        ZNode<byte[]> configuration = m_worker.getDataForPath(m_layout.getConfigurationPath(host.getConfigurationVersion()));
        long mtime = configuration.getStat().getMtime();
        boolean runsController = node.getServices().stream().anyMatch(service ->
                service.getName().equals(m_controller.getIdentity().getBaseName())
                        && service.getRequestedDeploymentState() != ControllerRequestedServiceState.NONE);
        if (mtime != m_configurationMTime && mtime != m_failedConfigurationMTime) {
            try {
                configure(configuration.getData(), runsController);
                m_configurationMTime = mtime;
            } catch (Exception e) {
                // Reported as not applied; tried again when the configuration changes.
                m_failedConfigurationMTime = mtime;
                s_logger.error("Could not apply configuration {}", host.getConfigurationVersion(), e);
            }
        }
        String hosts = m_configuration.get(ConfigConstants.COORDINATION_SERVICE_HOSTS);
        if (mtime == m_configurationMTime && hosts != null && !hosts.equals(m_hosts)) {
            // Moved by reconfigure or toggle: the controller, configured for the new ensemble,
            // starts again to connect to it (its service manager restarts nothing), and so does
            // the agent.
            s_logger.info("Following the coordination service to {}", hosts);
            if (runsController) {
                restartController();
            }
            connect(hosts);
            return;
        }
        m_zooKeepers.follow(node.getServices().stream()
                .filter(service -> service.getName().equals(CoordinationServiceInstances.NAME))
                .collect(Collectors.toMap(service -> service.getServiceIdentity().getInstance().getInstanceId(),
                        ControllerRequestedService::getRequestedDeploymentState)), m_registry);
        List<SerializableServiceInstanceStatus> statuses = new ArrayList<>();
        for (ControllerRequestedService service : node.getServices()) {
            if (service.getRequestedDeploymentState() == ControllerRequestedServiceState.NONE) {
                continue;
            }
            boolean running = service.getName().equals(CoordinationServiceInstances.NAME)
                    ? m_zooKeepers.isRunning(service.getServiceIdentity().getInstance().getInstanceId())
                    : service.getRequestedDeploymentState().shouldProcessBeRunning();
            statuses.add(SerializableServiceInstanceStatus.builder()
                    .withName(service.getServiceIdentity().getInstanceName())
                    .withVersion(service.getVersion())
                    .withProcessStatus(running ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN)
                    .withCurrentDeploymentState(service.getRequestedDeploymentState().getTargetDeploymentState())
                    .withTimestampUtc(System.currentTimeMillis())
                    .withConfigurationMTime(m_configurationMTime)
                    .withDetails(service.getName().equals(m_fileStore.getName()) ? m_fileStore.getStatusDetails() : null)
                    .withMicroservices(Map.of())
                    .build());
        }
        ServiceStatusNode status = ServiceStatusNode.builder().withStatuses(statuses).build();
        if (!status.equivalent(m_status)) {
            m_worker.createOrSetDataForPath(m_layout.getStatusPath(m_nodeId), status.toBytes());
            m_status = status;
        }
        writeTopology(host.getTopologyVersion());
    }

    /**
     * Writes the cluster's topology into the controller's topology file (config.topology.file)
     * when it changed, in the legacy form: the nodes' addresses in the order of their ids (the
     * worker index that the port keys use too), this node's index and, per worker, the process
     * count or the enabled flag of each service placed there. The controller reads the file
     * itself when it builds its configuration, so nothing needs configuring again.
     */
    private void writeTopology(String topologyVersion) throws Exception {
        List<String> nodeIds = new ArrayList<>(new TreeSet<>(m_worker.getChildrenForPath(m_layout.getTopologyPath(topologyVersion))));
        Map<String, Object> topology = new TreeMap<>(Map.of("config.worker_id", nodeIds.indexOf(m_nodeId)));
        List<String> addresses = new ArrayList<>();
        for (int index = 0; index < nodeIds.size(); index++) {
            String worker = "worker" + index + ".";
            addresses.add(read(m_layout.getZooKeeperHostPath(nodeIds.get(index)), Host.class).getCanonicalAddress());
            read(m_layout.getTopologyNodePath(topologyVersion, nodeIds.get(index)), ClusterNode.class).getServices().stream()
                    .filter(service -> service.getRequestedDeploymentState() != ControllerRequestedServiceState.NONE)
                    .collect(Collectors.groupingBy(ControllerRequestedService::getName, Collectors.counting()))
                    .forEach((name, procs) -> ServiceConfiguration.getServiceConfigurationForServiceName(name)
                            .filter(service -> service.getConfigType() != ServiceConfiguration.ConfigType.HOST)
                            .ifPresent(service -> topology.put(worker + service.getConfigName(),
                                    service.isSingleton() ? (Object) true : procs)));
        }
        topology.put("worker.hosts", String.join(",", addresses));
        StringWriter yaml = new StringWriter();
        YamlFile.write(yaml, topology);
        Path file = m_controller.getConfigDir().resolve("topology.yml");
        if (!Files.exists(file) || !Files.readString(file).equals(yaml.toString())) {
            Files.writeString(file, yaml.toString());
        }
    }

    private <T> T read(String path, Class<T> type) throws Exception {
        return m_mapper.readValue(m_worker.getDataForPath(path).getData(), type);
    }

    /**
     * Keeps the requested configuration for the node's services, sets the node's coordination-service
     * instances up for its TLS and, when the node runs the controller, writes it into the controller's
     * user settings and, when that changes them, runs the controller's configure command, as the
     * agent does for its services. A configure that fails leaves the user settings as they were.
     */
    private void configure(byte[] data, boolean runsController) throws Exception {
        Map<String, Object> configuration = new TreeMap<>(ClusterConfigurationBuilder.newBuilderFromRawData(data).build()
                .createResolvedConfigurationIgnoringOverrides());
        m_configuration = configuration.entrySet().stream().filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString()));
        m_zooKeepers.followTls();
        StringWriter yaml = new StringWriter();
        YamlFile.write(yaml, configuration);
        Path userSettings = m_controller.getConfigDir().resolve(m_controller.getConfigName() + ".yml");
        if (!runsController || YamlFile.loadWithNumbersAsLong(new StringReader(yaml.toString()))
                .equals(YamlFile.loadWithNumbersAsLong(userSettings))) {
            return;
        }
        String applied = Files.readString(userSettings);
        Files.writeString(userSettings, yaml.toString());
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-Dservice.dir=" + m_controller.getServiceDir(), "-cp", System.getProperty("java.class.path"),
                TabadminController.class.getName(), "configure"));
        s_logger.info("Configuring {}", m_controller.getIdentity());
        int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exitCode != 0) {
            Files.writeString(userSettings, applied);
            throw new IllegalStateException("configure exited with " + exitCode);
        }
        writeDiscovery();
    }

    /**
     * Stops the controller's process, named by the pid file the start script keeps beside its
     * user settings; taking the file away asks the script to start the controller again.
     */
    private void restartController() throws Exception {
        Path pidFile = m_controller.getConfigDir().resolve(m_controller.getIdentity().getBaseName() + ".pid");
        if (Files.exists(pidFile)) {
            long pid = Long.parseLong(Files.readString(pidFile).trim());
            Files.delete(pidFile);
            ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
        }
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
