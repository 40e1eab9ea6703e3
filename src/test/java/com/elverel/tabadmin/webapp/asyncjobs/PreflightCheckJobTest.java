/*
 * Runs the preflight check job end to end through an in-process ZooKeeper server and a Thrift
 * FileTransfer server on loopback ports. The real AsyncJobStore, JobStepRunner, PreflightCheckJob
 * and AsyncJobService are wired over these, while node info and port lookup are mocks that send
 * each node's filetransfer port to the local Agent. Each test creates a job in the store, polls
 * until it completes, then checks its status, progress and errors together with what the Agent
 * recorded. The Agent is called on the Thrift server's thread and read on the test thread, so its
 * recorded state is kept in volatile fields or a concurrent list.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elverel.file.transfer.endpoint.CleanupResponse;
import com.elverel.file.transfer.endpoint.FileInfo;
import com.elverel.file.transfer.endpoint.FileTransfer;
import com.elverel.file.transfer.endpoint.PreflightChecksResponse;
import com.elverel.file.transfer.endpoint.TransferInfo;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.retry.RetryOneTime;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the preflight check job as the controller does: created in the job store, picked up by the
 * job service, and run against a node's agent (here a loopback Thrift endpoint answering for it).
 */
class PreflightCheckJobTest {

    /**
     * A new Agent comes with each test instance, so its recorded checks and failure setting last
     * across the runs within one test but not between tests.
     */
    private final Agent m_agent = new Agent();
    private ZooKeeperServer m_zkServer;
    private ServerCnxnFactory m_zkConnections;
    private TServer m_agentServer;
    private AsyncJobStore m_store;
    private AsyncJobService m_service;
    private NodeInfoService m_nodeInfo;
    private ServicePortsService m_ports;
    /**
     * Read from the bound socket after start-up, because the agent server listens on a free port
     * chosen by the system.
     */
    private int m_agentPort;

    @BeforeEach
    void start(@TempDir Path zkDir) throws Exception {
        // Snapshots and logs both go in the temp directory, with a tick of 2000 ms.
        m_zkServer = new ZooKeeperServer(zkDir.toFile(), zkDir.toFile(), 2000);
        // Port 0 lets the system choose a free port; the factory accepts at most 10 client
        // connections.
        m_zkConnections = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        m_zkConnections.startup(m_zkServer);
        // The socket binds when it is built, so its port is known before the server starts.
        TServerSocket agentSocket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        m_agentServer = new TSimpleServer(new TServer.Args(agentSocket).processor(new FileTransfer.Processor<>(m_agent)));
        // serve blocks until stop is called, so it runs on its own thread.
        new Thread(m_agentServer::serve).start();
        m_agentPort = agentSocket.getServerSocket().getLocalPort();

        NodeInfoType node1 = new NodeInfoType().setAddress("127.0.0.1").setTopologyVersion("1");
        m_nodeInfo = mock(NodeInfoService.class);
        when(m_nodeInfo.getAllNodeInfo()).thenReturn(Map.of("node1", node1));
        // Any node identifier finds node1, so the job never sees an unknown node in the
        // single-node tests.
        when(m_nodeInfo.getNodeInfo(any(NodeIdentifier.class))).thenReturn(Optional.of(node1));
        m_ports = mock(ServicePortsService.class);
        // The job reaches an agent through the tabadmin agent's filetransfer port for instance 0
        // on that node; this stub points it at the local Agent.
        when(m_ports.getPortType("node1", ServiceConfiguration.TABADMINAGENT.getServiceName(), 0, "filetransfer"))
                .thenReturn(Optional.of(new PortType().setPort(m_agentPort)));
        ServiceEnvironment environment = mock(ServiceEnvironment.class);
        // The environment manifest names node1 as the node this job runs on.
        when(environment.getEnvironmentManifest())
                .thenReturn(new ObjectMapper().readValue("{\"nodeId\":\"node1\"}", EnvironmentManifest.class));

        // Empty properties, so every setting keeps its default.
        IConfiguration config = IConfiguration.getIConfigurationFromProperties(new Properties());
        TabadminZNodeLayout paths = new TabadminZNodeLayout("cluster1", "node1");
        // Connects to the port the in-process ZooKeeper server actually bound.
        ZooKeeperConnection zk = new ZooKeeperConnection(new ZooKeeperConnectionInfo(
                "127.0.0.1:" + m_zkConnections.getLocalPort(), new RetryOneTime(100), 10000, 10000, 10, null));
        // The same registry, mapper and step runner go to the store, the job and the service, so
        // all three share one view of the jobs.
        JobRegistry registry = new JobRegistry();
        ObjectMapper mapper = new ObjectMapper();
        m_store = new AsyncJobStore(paths, zk, mapper, registry, config);
        // The store must be connected before the service starts and before any test creates a job.
        m_store.startAndWaitForConnection();
        JobStepRunner stepRunner = new JobStepRunner(m_store);
        PreflightCheckJob job = new PreflightCheckJob(stepRunner, mapper, mock(TimeoutService.class), m_nodeInfo, m_ports,
                environment, mock(TSMTelemetryReporter.class));
        // The service is given only the preflight job, so no other job definition can pick up what
        // the tests create.
        m_service = new AsyncJobService(paths, zk, m_store, registry, List.of(job), mock(NodeInfoProvider.class),
                config, mock(TSMTelemetryReporter.class), stepRunner);
        m_service.start();
    }

    @AfterEach
    void stop() {
        // Shuts down in reverse order of start-up, so the service and store stop before the
        // ZooKeeper server they rely on goes away.
        m_service.stop();
        m_store.close();
        m_agentServer.stop();
        m_zkConnections.shutdown();
        m_zkServer.shutdown();
    }

    @Test
    void succeedsWhenEveryNodePassesAndFailsWithTheRollupOfAFailedCheck() throws Exception {
        AsyncJobType passed = runJob();
        assertEquals(JobStatusType.Succeeded, passed.getStatus());
        // The Agent records the check set of its latest call, so this shows the job sent exactly
        // the requested checks.
        assertEquals(Set.of("permissions"), m_agent.m_checksRun);
        // A completed successful job reports progress 100.
        assertEquals(100, passed.getProgress());

        // Changed between runs, so the second job meets a failing check while the first did not.
        m_agent.m_failedCheck = "permissions";
        AsyncJobType failed = runJob();
        assertEquals(JobStatusType.Failed, failed.getStatus());
        // The error messages are joined so one search covers node, check and rollup text, and the
        // joined text is shown if the assertion fails.
        String error = String.join("\n", failed.getErrorMessages());
        assertTrue(error.contains("Node: node1") && error.contains("Check: permissions")
                && error.contains("no write access"), error);
    }

    @Test
    void aPortsTargetGoesOnlyToTheNodeWithItsHostName() throws Exception {
        // Both nodes share the loopback address and differ only in host name, and "node1" is a
        // prefix of "node10", so targets must be matched to a host name exactly, not by prefix.
        NodeInfoType node1 = new NodeInfoType().setAddress("127.0.0.1").setAddresses(List.of("node1")).setTopologyVersion("1");
        NodeInfoType node10 = new NodeInfoType().setAddress("127.0.0.1").setAddresses(List.of("node10")).setTopologyVersion("1");
        when(m_nodeInfo.getAllNodeInfo()).thenReturn(Map.of("node1", node1, "node10", node10));
        when(m_nodeInfo.getNodeInfo(new NodeIdentifier("node1"))).thenReturn(Optional.of(node1));
        when(m_nodeInfo.getNodeInfo(new NodeIdentifier("node10"))).thenReturn(Optional.of(node10));
        // node10's filetransfer port is the same agent, so both nodes' calls reach the one Agent,
        // which records each call's ports targets.
        when(m_ports.getPortType("node10", ServiceConfiguration.TABADMINAGENT.getServiceName(), 0, "filetransfer"))
                .thenReturn(Optional.of(new PortType().setPort(m_agentPort)));
        // Each target maps a service name to a host:port pair whose host is one of the nodes.
        PreflightCheckParameters targets = new PreflightCheckParameters();
        targets.put("gateway", "node1:8000");
        targets.put("vizqlserver", "node10:8001");
        PreflightCheckRunParameters parameters = new PreflightCheckRunParameters();
        parameters.put(Check.ports, targets);

        // Runs only the ports check, with the targets above as its parameters.
        AsyncJobType job = runJob(new PreflightCheckPermissionsJobParam(null, Set.of("ports"), false, parameters, false));

        assertEquals(JobStatusType.Succeeded, job.getStatus());
        // node1 is sent only its own target, node10 only the node10 one
        assertEquals(Set.of(Map.of("gateway", "node1:8000"), Map.of("vizqlserver", "node10:8001")),
                Set.copyOf(m_agent.m_portsTargets));
    }

    /**
     * The default run asks only for the permissions check, with empty run parameters.
     */
    private AsyncJobType runJob() throws Exception {
        return runJob(new PreflightCheckPermissionsJobParam(null, Set.of("permissions"), false,
                new PreflightCheckRunParameters(), false));
    }

    private AsyncJobType runJob(PreflightCheckPermissionsJobParam params) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, and returns the last read even if the
        // job is still running, so a timeout shows as a wrong status in the assertions.
        int id = m_store.create(JobDefinitions.PreflightCheckJob.toString(), List.of(params), Optional.of(30)).getId();
        for (int i = 0; i < 300 && !m_store.read(id).getStatus().isComplete(); i++) {
            Thread.sleep(100);
        }
        return m_store.read(id);
    }

    /**
     * The node agent's preflight checks: every check passes unless it is the failing one.
     */
    private static final class Agent implements FileTransfer.Iface {
        /**
         * Written by the Thrift server thread and read by the test thread.
         */
        private volatile Set<String> m_checksRun;
        private volatile String m_failedCheck;
        /**
         * Gets one entry per preflightChecks call, appended from the server thread and read by the
         * test thread.
         */
        private final List<Map<String, String>> m_portsTargets = new CopyOnWriteArrayList<>();

        @Override
        public PreflightChecksResponse preflightChecks(Set<String> checksToRun, boolean verbose,
                                                       Map<String, Map<String, String>> parameters) {
            m_checksRun = checksToRun;
            // A call without ports parameters records an empty map, so each call still gets one
            // entry.
            m_portsTargets.add(parameters.getOrDefault(Check.ports.name(), Map.of()));
            // All five collections start empty; a response with none filled in counts as every
            // check passing.
            PreflightChecksResponse response = new PreflightChecksResponse(new HashSet<>(), new HashSet<>(),
                    new HashMap<>(), new HashMap<>(), new HashMap<>());
            if (m_failedCheck != null) {
                response.getChecksFailed().add(m_failedCheck);
                // The rollup text for the failed check is what the job's error messages are
                // expected to carry.
                response.getErrorRollupMessages().put(m_failedCheck, List.of("no write access"));
            }
            return response;
        }

        @Override
        public TransferInfo initTransfer(String handlerName, FileInfo fileInfo) {
            // The preflight job uses only preflightChecks; any other call on this agent fails at
            // once.
            throw new UnsupportedOperationException();
        }

        @Override
        public void sendChunk(TransferInfo transferInfo, ByteBuffer data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void processFile(TransferInfo transferInfo) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void requestFileFromServices(TransferInfo transferInfo, Set<String> services) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CleanupResponse cleanupLogFiles(long retentionPeriodSeconds) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CleanupResponse cleanupTempFiles(Set<String> servicesRunning, Set<String> servicesNotRunning) {
            throw new UnsupportedOperationException();
        }
    }
}
