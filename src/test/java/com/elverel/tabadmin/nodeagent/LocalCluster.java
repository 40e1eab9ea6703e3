package com.elverel.tabadmin.nodeagent;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.service.InitializationState;
import com.elverel.tabadmin.ConnectionException;
import com.elverel.tabadmin.TabadminServerException;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.cli.Session;
import com.elverel.tabadmin.cli.TsmTrustManager;
import com.elverel.tabadmin.cluster.properties.ClusterProperties;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.SecretKeyGenerator;
import com.vallalor.utils.PasswordGenerator;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.CreateMode;

/**
 * A one-node cluster as {@code scripts/start-local.sh} starts it (ZooKeeper, the seeding, the
 * node agent with its services and the controller, installed so that it serves HTTPS) in a work
 * folder with free ports, set Initialized in its own ZooKeeper with a first asset key and the
 * ZooKeeper passwords, as initialize leaves it, and logged in through the controller's
 * password-less login; a second node can be added. One per test class.
 */
public final class LocalCluster implements AutoCloseable {
    private static final EnumSet<JobStatusType> ENDED = EnumSet.of(JobStatusType.Succeeded, JobStatusType.Failed,
            JobStatusType.Cancelled);

    private final Path m_work;
    private final int m_zooKeeperPort;
    private final Process m_script;
    private final CuratorFramework m_curator;
    private ProcessBuilder m_secondNodeScript;
    private Process m_secondNode;
    private ServerApi m_api;

    private LocalCluster(Path work, int zooKeeperPort, Process script, CuratorFramework curator) {
        m_work = work;
        m_zooKeeperPort = zooKeeperPort;
        m_script = script;
        m_curator = curator;
    }

    /**
     * Installs and runs the cluster in the given folder and logs in.
     */
    public static LocalCluster start(Path work) throws Exception {
        int zooKeeperPort = freePort();
        int port = freePort();
        ProcessBuilder script = script(work, zooKeeperPort, "node1");
        script.environment().put("PORT", Integer.toString(port));
        script.command().add("install");
        Process install = script.redirectOutput(work.resolve("install.log").toFile()).start();
        if (!install.waitFor(5, TimeUnit.MINUTES) || install.exitValue() != 0) {
            throw new IllegalStateException("install failed: " + Files.readString(work.resolve("install.log")));
        }
        script.command().remove("install");
        CuratorFramework curator = CuratorFrameworkFactory.newClient("127.0.0.1:" + zooKeeperPort, new RetryOneTime(500));
        LocalCluster cluster = new LocalCluster(work, zooKeeperPort, script.redirectOutput(work.resolve("run.log").toFile()).start(),
                curator);
        try {
            curator.start();
            curator.blockUntilConnected(2, TimeUnit.MINUTES);
            TabadminZNodeLayout layout = new TabadminZNodeLayout("local", "node1");
            ObjectMapper mapper = new ObjectMapper();
            ClusterProperties properties = mapper.readValue(curator.getData().forPath(layout.getClusterPropertiesPath()),
                    ClusterProperties.class);
            properties.setInitializationState(InitializationState.Initialized);
            curator.setData().forPath(layout.getClusterPropertiesPath(), mapper.writeValueAsBytes(properties));
            // The ZooKeeper passwords that initialize generates into the pending configuration and
            // promotes with it (GeneratedPasswordInitializer).
            Map<String, String> passwords = Map.of("clustercontroller.zookeeper.password", PasswordGenerator.generatePassword(),
                    "searchserver.zookeeper.password", PasswordGenerator.generatePassword());
            for (String version : List.of(TabadminZNodeLayout.PENDING_ID, VersionInfo.INITIAL_REQUESTED_VERSION)) {
                ClusterConfigurationBuilder configuration = ClusterConfigurationBuilder.newBuilderFromRawData(
                        curator.getData().forPath(layout.getConfigurationPath(version)));
                passwords.forEach(configuration::addSharedValueWithoutOverrides);
                StringWriter yaml = new StringWriter();
                configuration.build().write(yaml, CryptoProviderFactory.getNoOpCryptoProvider());
                curator.setData().forPath(layout.getConfigurationPath(version), yaml.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The first asset key, generated and saved as initialize does (AssetKeyJobActions).
            AssetKeysZookeeperStore assetKeys = new AssetKeysZookeeperStore(new ZooKeeperConnection(new ZooKeeperConnectionInfo(
                    "127.0.0.1:" + zooKeeperPort, new RetryOneTime(500), 30000, 15000, 15, null)), layout, mapper);
            assetKeys.start();
            try {
                assetKeys.blockUntilReady();
                new AssetKeysService(assetKeys, new IConfigurationSettingsAdapter(ConfigurationSettingsImpl.newConfigurationSettings()),
                        null).addAssetKey(Base64.getEncoder().encodeToString(
                                SecretKeyGenerator.generateKey(EncryptionAlgorithm.AES_GCM_256).getEncoded()));
            } finally {
                assetKeys.stop();
            }
            cluster.m_api = new ServerApi.Builder().withHost("localhost").withPort(port).withSkipCertValidation()
                    .withSession(new Session(work.resolve("session.json"))).build();
            cluster.logIn();
            return cluster;
        } catch (Exception e) {
            cluster.close();
            throw e;
        }
    }

    /**
     * Adds node2 as its user would: takes the next node id from the nodes API, starts the node
     * through the start script in a folder of its own against the cluster's ZooKeeper, gives it
     * its own loopback address through the nodes API and deploys a topology that runs the node
     * agent, the cluster controller and a file store on it.
     */
    public void addSecondNode() throws Exception {
        String nodeId = m_api.getNextNodeId();
        Path work = Files.createDirectories(m_work.resolve(nodeId));
        m_secondNodeScript = script(work, m_zooKeeperPort, nodeId).redirectOutput(work.resolve("run.log").toFile());
        m_secondNode = m_secondNodeScript.start();
        ObjectMapper mapper = new ObjectMapper();
        m_api.setNodeInformation(nodeId, mapper.readValue("{\"address\": \"127.0.0.2\", \"addresses\": [\"127.0.0.2\"], "
                + "\"processorCount\": 4, \"availableMemory\": 16000, \"totalDiskSpace\": 100}", NodeInfoType.class));
        String instance = "{\"instances\": [{\"instanceId\": \"0\", \"binaryVersion\": \"0.0.0\", \"requestedDeploymentState\": \"%s\"}]}";
        m_api.patchPendingTopology(mapper.readValue(String.format("{\"nodes\": {\"%s\": {\"services\": {\"tabadminagent\": %s, "
                + "\"clustercontroller\": %s, \"filestore\": %s}}}}", nodeId, String.format(instance, "Enabled"),
                String.format(instance, "Enabled"), String.format(instance, "Disabled")), TopologyVersionType.class));
        AsyncJobType deployment = waitForJob(m_api.deployments(new DeploymentsJobParam()
                .setRequestedTopologyVersion(m_api.promotePendingTopology()), Optional.empty()));
        Preconditions.checkState(deployment.getStatus() == JobStatusType.Succeeded, "%s: %s", nodeId, deployment.getErrorMessages());
    }

    /**
     * @return the client of the controller, logged in
     */
    public ServerApi api() {
        return m_api;
    }

    /**
     * Sets keys in the pending configuration (keys not yet in it too), promotes it and deploys it.
     *
     * @return the deployment job, ended
     */
    public AsyncJobType deployConfiguration(Map<String, ?> keys) throws InterruptedException {
        m_api.setPendingConfiguration(Map.copyOf(keys), true);
        return waitForJob(m_api.deployments(new DeploymentsJobParam()
                .setRequestedConfigurationVersion(m_api.promotePendingConfiguration()), Optional.empty()));
    }

    /**
     * A request to the controller's API that the client library has no method for, with its login.
     *
     * @param path the path below {@code /api/0.5/}
     */
    public HttpsURLConnection request(String method, String path) throws Exception {
        Session.SessionData session = new Session(m_work.resolve("session.json")).readData();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new TsmTrustManager("localhost", null, true) }, null);
        // The client library names the host generically; the controller is on this machine.
        URI api = m_api.getZiplogsURI(0);
        HttpsURLConnection connection = (HttpsURLConnection) new URI(api.getScheme(), null, "localhost", api.getPort(),
                "/api/0.5/" + path, null, null).toURL().openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setHostnameVerifier((host, ssl) -> true);
        connection.setRequestProperty("Cookie", session.cookieName + "=" + session.cookieValue);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * Polls a job until it ends. A poll that the controller answers with a server error, as it does
     * while its ZooKeeper server restarts (when the ZooKeeper secrets are rotated), is made again.
     *
     * @return its last state
     */
    public AsyncJobType waitForJob(AsyncJobType started) throws InterruptedException {
        AsyncJobType job = started;
        while (!ENDED.contains(job.getStatus())) {
            Thread.sleep(1000);
            try {
                job = m_api.getAsyncJob(started.getId());
            } catch (TabadminServerException e) {
                // polled again
            }
        }
        return job;
    }

    /**
     * Queues a job as the upgrade tool does, a new sequential node under the async jobs, and waits
     * for it to end.
     *
     * @return its last state
     */
    public AsyncJobType queueJob(JobDefinitions type, String args) throws Exception {
        AsyncJobType job = new AsyncJobType();
        job.setJobType(type.toString());
        job.setStatus(JobStatusType.Created);
        job.setProgress(-1);
        job.setCreatedAt(new Date());
        job.setUpdatedAt(job.getCreatedAt());
        job.setDetailedProgress(new DetailedProgressType());
        job.setArgs(args);
        String template = new TabadminZNodeLayout("local", "node1").getAsyncJobsNodeTemplate();
        String path = m_curator.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT_SEQUENTIAL)
                .forPath(template, new ObjectMapper().writeValueAsBytes(job));
        job.setId(Integer.parseInt(path.substring(template.length())));
        return waitForJob(job);
    }

    /**
     * Stops the second node's start script, and with it its node agent, as Ctrl-C does, and runs
     * it again.
     */
    public void restartSecondNode() throws Exception {
        m_secondNode.destroy();
        m_secondNode.waitFor(2, TimeUnit.MINUTES);
        m_secondNode = m_secondNodeScript.start();
    }

    /**
     * Polls a job that moves the cluster to another coordination-service ensemble until it ends
     * and, when it succeeded, waits until the start script has started the controller again for
     * the new ensemble and logs in.
     *
     * @return the job's last state
     */
    public AsyncJobType waitForMove(AsyncJobType started) throws Exception {
        Path pidFile = m_work.resolve("data/tabsvc/config/tabadmincontroller_0/tabadmincontroller.pid");
        String pid = Files.readString(pidFile);
        AsyncJobType job = waitForJob(started);
        if (job.getStatus() == JobStatusType.Succeeded) {
            for (int attempt = 0; !Files.exists(pidFile) || Files.readString(pidFile).equals(pid); attempt++) {
                Preconditions.checkState(attempt < 120, "the controller did not restart");
                Thread.sleep(1000);
            }
            logIn();
        }
        return job;
    }

    /**
     * @return a client of the cluster's ZooKeeper
     */
    public CuratorFramework curator() {
        return m_curator;
    }

    /**
     * Stops the controller, the node agent and ZooKeeper, as Ctrl-C does.
     */
    @Override
    public void close() throws Exception {
        m_curator.close();
        for (Process script : new Process[] { m_secondNode, m_script }) {
            if (script != null) {
                script.destroy();
                script.waitFor(2, TimeUnit.MINUTES);
            }
        }
    }

    /**
     * Logs in through the password-less login, which answers a little before the HTTPS port does.
     */
    private void logIn() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                m_api.passwordLessLogin();
                m_api.getServerInfo();
                return;
            } catch (ReportableException | ConnectionException e) {
                if (attempt == 180 || !m_script.isAlive()) {
                    throw new IllegalStateException("no login: " + Files.readString(m_work.resolve("run.log")), e);
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * @return the start script of the given node in the given folder, with the cluster's ZooKeeper
     */
    private static ProcessBuilder script(Path work, int zooKeeperPort, String nodeId) throws Exception {
        // The test classes are in <outdir>/test-classes, the program's in <outdir>/classes.
        Path outdir = Paths.get(LocalCluster.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        ProcessBuilder script = new ProcessBuilder(Paths.get("scripts/start-local.sh").toAbsolutePath().toString())
                .redirectErrorStream(true);
        script.environment().putAll(Map.of("WORK", work.toString(), "OUTDIR", outdir.toString(),
                "ZK_PORT", Integer.toString(zooKeeperPort), "NODE_ID", nodeId));
        return script;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
