package com.elverel.tabadmin.nodeagent;

import com.elverel.commandline.commons.ReportableException;
import com.elverel.service.InitializationState;
import com.elverel.tabadmin.ConnectionException;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.cli.Session;
import com.elverel.tabadmin.cluster.properties.ClusterProperties;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.util.SecretKeyGenerator;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

/**
 * A one-node cluster as {@code scripts/start-local.sh} starts it (ZooKeeper, the seeding, the
 * node agent with its services and the controller, installed so that it serves HTTPS) in a work
 * folder with free ports, set Initialized in its own ZooKeeper with a first asset key, as
 * initialize leaves it, and logged in through the controller's password-less login. One per test
 * class.
 */
public final class LocalCluster implements AutoCloseable {
    private static final EnumSet<JobStatusType> ENDED = EnumSet.of(JobStatusType.Succeeded, JobStatusType.Failed,
            JobStatusType.Cancelled);

    private final Path m_work;
    private final Process m_script;
    private final CuratorFramework m_curator;
    private ServerApi m_api;

    private LocalCluster(Path work, Process script, CuratorFramework curator) {
        m_work = work;
        m_script = script;
        m_curator = curator;
    }

    /**
     * Installs and runs the cluster in the given folder and logs in.
     */
    public static LocalCluster start(Path work) throws Exception {
        int zooKeeperPort = freePort();
        int port = freePort();
        // The test classes are in <outdir>/test-classes, the program's in <outdir>/classes.
        Path outdir = Paths.get(LocalCluster.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        ProcessBuilder script = new ProcessBuilder(Paths.get("scripts/start-local.sh").toAbsolutePath().toString())
                .redirectErrorStream(true);
        script.environment().putAll(Map.of("WORK", work.toString(), "OUTDIR", outdir.toString(),
                "ZK_PORT", Integer.toString(zooKeeperPort), "PORT", Integer.toString(port)));
        script.command().add("install");
        Process install = script.redirectOutput(work.resolve("install.log").toFile()).start();
        if (!install.waitFor(5, TimeUnit.MINUTES) || install.exitValue() != 0) {
            throw new IllegalStateException("install failed: " + Files.readString(work.resolve("install.log")));
        }
        script.command().remove("install");
        CuratorFramework curator = CuratorFrameworkFactory.newClient("127.0.0.1:" + zooKeeperPort, new RetryOneTime(500));
        LocalCluster cluster = new LocalCluster(work, script.redirectOutput(work.resolve("run.log").toFile()).start(), curator);
        try {
            curator.start();
            curator.blockUntilConnected(2, TimeUnit.MINUTES);
            TabadminZNodeLayout layout = new TabadminZNodeLayout("local", "node1");
            ObjectMapper mapper = new ObjectMapper();
            ClusterProperties properties = mapper.readValue(curator.getData().forPath(layout.getClusterPropertiesPath()),
                    ClusterProperties.class);
            properties.setInitializationState(InitializationState.Initialized);
            curator.setData().forPath(layout.getClusterPropertiesPath(), mapper.writeValueAsBytes(properties));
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
            // The password-less login answers a little before the HTTPS port does.
            for (int attempt = 0; ; attempt++) {
                try {
                    cluster.m_api.passwordLessLogin();
                    cluster.m_api.getServerInfo();
                    return cluster;
                } catch (ReportableException | ConnectionException e) {
                    if (attempt == 180 || !cluster.m_script.isAlive()) {
                        throw new IllegalStateException("no login: " + Files.readString(work.resolve("run.log")), e);
                    }
                    Thread.sleep(1000);
                }
            }
        } catch (Exception e) {
            cluster.close();
            throw e;
        }
    }

    /**
     * @return the client of the controller, logged in
     */
    public ServerApi api() {
        return m_api;
    }

    /**
     * Polls a job until it ends.
     *
     * @return its last state
     */
    public AsyncJobType waitForJob(AsyncJobType started) throws InterruptedException {
        AsyncJobType job = started;
        while (!ENDED.contains(job.getStatus())) {
            Thread.sleep(1000);
            job = m_api.getAsyncJob(started.getId());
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
     * @return the work folder
     */
    public Path work() {
        return m_work;
    }

    /**
     * Stops the controller, the node agent and ZooKeeper, as Ctrl-C does.
     */
    @Override
    public void close() throws Exception {
        m_curator.close();
        m_script.destroy();
        m_script.waitFor(2, TimeUnit.MINUTES);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
