// Part of the node-agent stand-in (the per-node agent is another program, not in this one): the
// node's coordination-service (ZooKeeper) servers. Each instance has a folder in the node's data,
// <data>/tabsvc/data/appzookeeper_<id>, with its zoo.cfg, its data and the id of the process that
// serves it; the start script lays out and runs the first node's instance 0 the same way.
package com.elverel.tabadmin.nodeagent;

import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceInstance;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ZooKeeperServicePortsRegistry;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.quorum.QuorumPeerMain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the coordination-service instances of the node's requested topology, each a ZooKeeper
 * server of the classpath in a process of its own on free ports of the node's address, and
 * registers their client, peer and leader ports.
 */
final class CoordinationServiceInstances implements AutoCloseable {
    static final String NAME = ServiceConfiguration.ZOOKEEPER.getServiceName();
    private static final String PID_FILE = "zookeeper.pid";
    private static final Logger s_logger = LoggerFactory.getLogger(CoordinationServiceInstances.class);

    private final Path m_dataDir;
    private final Path m_logsDir;
    private final String m_nodeId;
    private final String m_address;
    private final Set<Integer> m_started = new HashSet<>();
    private boolean m_closed;

    /**
     * @param context the node, whose data folder holds the instances' folders and logs
     * @param nodeId the node's id, under which the ports are registered
     */
    CoordinationServiceInstances(NodeAgentContext context, String nodeId) {
        m_dataDir = context.getDataDir().resolve("tabsvc").resolve("data");
        m_logsDir = context.getDataDir().resolve("tabsvc").resolve("logs");
        m_nodeId = nodeId;
        m_address = context.getAddress();
    }

    /**
     * Runs the instances requested to run, stops the others, and removes (ports and folder) those
     * that the topology no longer holds. Once closed, it starts nothing.
     *
     * @param requested the requested state of the node's instances, by instance id
     * @param registry the ports registry of the cluster
     */
    synchronized void follow(Map<Integer, ControllerRequestedServiceState> requested, ZooKeeperServicePortsRegistry registry)
            throws Exception {
        if (m_closed) {
            return;
        }
        try (Stream<Path> folders = Files.exists(m_dataDir) ? Files.list(m_dataDir) : Stream.empty()) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                String name = folder.getFileName().toString();
                if (name.matches(NAME + "_\\d+")) {
                    int id = Integer.parseInt(name.substring(NAME.length() + 1));
                    if (requested.getOrDefault(id, ControllerRequestedServiceState.NONE) == ControllerRequestedServiceState.NONE) {
                        stop(id);
                        registry.unregister(new ServiceInstance(NAME, id));
                        FileUtils.deleteDirectory(folder.toFile());
                        s_logger.info("Removed {}_{}", NAME, id);
                    }
                }
            }
        }
        for (Map.Entry<Integer, ControllerRequestedServiceState> instance : requested.entrySet()) {
            int id = instance.getKey();
            if (instance.getValue().shouldProcessBeRunning()) {
                if (!isRunning(id)) {
                    start(id);
                }
                register(id, registry);
            } else {
                stop(id);
            }
        }
    }

    /**
     * @return whether the instance's server process runs
     */
    boolean isRunning(int id) throws Exception {
        return Files.exists(folder(id).resolve(PID_FILE)) && ProcessHandle.of(pid(id)).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Stops the servers this agent started; the agent's poll, which goes on while the agent shuts
     * down, starts no other.
     */
    @Override
    public synchronized void close() {
        m_closed = true;
        new HashSet<>(m_started).forEach(this::stop);
    }

    private void start(int id) throws Exception {
        Path folder = Files.createDirectories(folder(id));
        Path config = folder.resolve("zoo.cfg");
        if (!Files.exists(config)) {
            Files.writeString(config, String.format("tickTime=2000%ninitLimit=10%nsyncLimit=5%ndataDir=%s%n"
                    + "clientPort=%d%nclientPortAddress=%s%nadmin.enableServer=false%nserver.1=%s:%d:%d%n",
                    folder, freePort(), m_address, m_address, freePort(), freePort()));
        }
        Path log = Files.createDirectories(m_logsDir.resolve(NAME + "_" + id)).resolve(NAME + "_" + id + ".log");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), QuorumPeerMain.class.getName(), config.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile())).start();
        Files.writeString(folder.resolve(PID_FILE), Long.toString(process.pid()));
        m_started.add(id);
        s_logger.info("Started {}_{}", NAME, id);
    }

    /**
     * Stops the instance's server, also one this agent did not start, such as the one the start
     * script runs.
     */
    private void stop(int id) {
        m_started.remove(id);
        try {
            if (isRunning(id)) {
                ProcessHandle server = ProcessHandle.of(pid(id)).orElseThrow();
                server.destroy();
                server.onExit().get(1, TimeUnit.MINUTES);
                s_logger.info("Stopped {}_{}", NAME, id);
            }
        } catch (Exception e) {
            s_logger.warn("Could not stop {}_{}", NAME, id, e);
        }
    }

    /**
     * Registers the client port of the instance's configuration and, from its server line, its
     * peer and leader ports.
     */
    private void register(int id, ZooKeeperServicePortsRegistry registry) throws Exception {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(folder(id).resolve("zoo.cfg"))) {
            config.load(reader);
        }
        ServiceInstance instance = new ServiceInstance(NAME, id);
        registry.register(m_nodeId, instance, new PortDescriptor("client", Integer.parseInt(config.getProperty("clientPort"))));
        String server = config.getProperty("server.1");
        if (server != null) {
            List<String> parts = List.of(server.split(":"));
            registry.register(m_nodeId, instance, new PortDescriptor("peer", Integer.parseInt(parts.get(1))));
            registry.register(m_nodeId, instance, new PortDescriptor("leader", Integer.parseInt(parts.get(2))));
        }
    }

    private long pid(int id) throws Exception {
        return Long.parseLong(Files.readString(folder(id).resolve(PID_FILE)).trim());
    }

    private Path folder(int id) {
        return m_dataDir.resolve(NAME + "_" + id);
    }

    private int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(m_address, 0));
            return socket.getLocalPort();
        }
    }
}
