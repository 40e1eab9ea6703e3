// Part of the node-agent stand-in (the per-node agent is another program, not in this one): the
// node's coordination-service (ZooKeeper) servers. Each instance has a folder in the node's data,
// <data>/tabsvc/data/appzookeeper_<id>, with its zoo.cfg, its data and the id of the process that
// serves it; the start script lays out and runs the first node's instance 0 the same way.
package com.elverel.tabadmin.nodeagent;

import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstance;
import com.elverel.service.helpers.KeyStoreFiles;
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
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.NettyServerCnxnFactory;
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
    private final Supplier<Map<String, String>> m_configuration;
    private final ServiceEnvironment m_controller;
    private final Set<Integer> m_started = new HashSet<>();
    private boolean m_closed;

    /**
     * @param context the node, whose data folder holds the instances' folders and logs
     * @param nodeId the node's id, under which the ports are registered
     * @param controller the node's controller, whose openssl and keytool write the TLS key stores
     */
    CoordinationServiceInstances(NodeAgentContext context, String nodeId, ServiceEnvironment controller) {
        m_dataDir = context.getDataDir().resolve("tabsvc").resolve("data");
        m_logsDir = context.getDataDir().resolve("tabsvc").resolve("logs");
        m_nodeId = nodeId;
        m_address = context.getAddress();
        m_configuration = context::getConfiguration;
        m_controller = controller;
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
        for (int id : instances()) {
            if (requested.getOrDefault(id, ControllerRequestedServiceState.NONE) == ControllerRequestedServiceState.NONE) {
                stop(id);
                registry.unregister(new ServiceInstance(NAME, id));
                FileUtils.deleteDirectory(folder(id).toFile());
                s_logger.info("Removed {}_{}", NAME, id);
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
     * Sets the instances up for the node's configuration as it is now (see {@link #writeTls}) and
     * restarts the running ones whose setup this changes.
     */
    synchronized void followTls() throws Exception {
        for (int id : instances()) {
            if (writeTls(id) && isRunning(id) && !m_closed) {
                stop(id);
                start(id);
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
        writeTls(id);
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

    /**
     * Writes the instance's TLS setup for the node's configuration: when it has the controller's
     * ZooKeeper clients connect over mutual TLS (as the controller takes it: features.ZkMTLS and the
     * client's store passwords, the stores being the controller's own files), the zoo.cfg lines that
     * serve TLS beside plain connections on the client port, with a key store of the server's key and
     * certificate and a trust store of the configuration's client certificates (the pending and
     * previous ones too, which a rotation trusts until the truststore is finalized), one entry each
     * since they all have the same subject, beside them in PEM to tell when they change; else none.
     *
     * @return whether the zoo.cfg or the trusted certificates changed
     */
    private boolean writeTls(int id) throws Exception {
        Map<String, String> configuration = m_configuration.get();
        Path config = folder(id).resolve("zoo.cfg");
        Path keyStore = folder(id).resolve("keystore.jks");
        Path trustStore = folder(id).resolve("truststore.jks");
        Path trustedFile = folder(id).resolve("truststore.pem");
        String current = Files.readString(config);
        String tls = current.replaceAll("(?m)^(serverCnxnFactory|client\\.portUnification|ssl\\.\\S+)=.*\\R", "");
        String trusted = Stream.of("", "pending.", "previous.").map(prefix -> configuration.get(prefix + "zookeeper.client.certificate"))
                .filter(Objects::nonNull).distinct().collect(Collectors.joining("\n"));
        boolean on = "true".equals(configuration.get("features.ZkMTLS"))
                && configuration.containsKey("zookeeper.client.keystore.password") && configuration.containsKey("zookeeper.truststore.password");
        if (on) {
            String password = configuration.get("zookeeper.server.keystore.password");
            tls += String.format("serverCnxnFactory=%s%nclient.portUnification=true%nssl.keyStore.location=%s%n"
                    + "ssl.keyStore.password=%s%nssl.trustStore.location=%s%nssl.trustStore.password=%s%n",
                    NettyServerCnxnFactory.class.getName(), keyStore, password, trustStore, password);
            if (tls.equals(current) && Files.exists(trustedFile) && Files.readString(trustedFile).equals(trusted)) {
                return false;
            }
            KeyStoreFiles.writeKeyStore(m_controller, keyStore, password, "zookeeper-server", configuration.get("zookeeper.server.certificate"),
                    configuration.get("zookeeper.server.key"), configuration.get("zookeeper.server.password"));
            KeyStoreFiles.writeTrustStore(trustStore, password, "zookeeper-client", trusted);
            Files.writeString(trustedFile, trusted);
        }
        Files.writeString(config, tls);
        return !tls.equals(current) || on;
    }

    /**
     * @return the ids of the instances that have a folder
     */
    private List<Integer> instances() throws Exception {
        try (Stream<Path> folders = Files.exists(m_dataDir) ? Files.list(m_dataDir) : Stream.empty()) {
            return folders.map(folder -> folder.getFileName().toString()).filter(name -> name.matches(NAME + "_\\d+"))
                    .map(name -> Integer.parseInt(name.substring(NAME.length() + 1))).collect(Collectors.toList());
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
