/*
 * Reads the repository master from ZooKeeper and, when that gives nothing, falls back to the
 * configured repository host. Each lookup opens its own Curator client through connect, checks the
 * master znode, parses its JSON and closes the client when the try block ends, so no connection
 * outlives a call. ZooKeeperRepositoryAPI uses the package-visible connect too, so the writer and
 * the reader of the znode sign in the same way. A value read from the znode is marked ACTIVE, and
 * one built from pgsql.host and pgsql.port is marked CONFIGURED.
 */
package com.elverel.cluster.zk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the repository master from the znode the cluster controller writes it to, as JSON
 * {"host": ..., "port": ...}. ZooKeeper is reached through coordinationservice.hosts, signing in
 * as the cluster controller's ZooKeeper user when one is configured. Registered for
 * java.util.ServiceLoader in META-INF/services.
 */
public class ZooKeeperMasterNodeRetriever implements IMasterNodeRetriever {
    private static final Logger s_logger = LoggerFactory.getLogger(ZooKeeperMasterNodeRetriever.class);

    /**
     * The znode holding the current repository master: under the repository's root, which moving
     * the coordination service copies to the new ensemble (MigrateZooKeeperDataOperation).
     */
    public static final String MASTER_PATH = "/postgres/master";

    private static final String CONNECTION_STRING = "coordinationservice.hosts";
    private static final String CONNECTION_TIMEOUT = "coordinationservice.operationtimeout";
    private static final String SESSION_TIMEOUT = "coordinationservice.sessiontimeout";
    private static final String ZK_USERNAME = "clustercontroller.zookeeper.username";
    private static final String ZK_PASSWORD = "clustercontroller.zookeeper.password";
    /**
     * Used for both the connection and the session timeout when their keys are missing or empty
     * (30000 ms).
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final ObjectMapper m_mapper = new ObjectMapper();

    @Override
    public IMasterNodeValue getPgsqlMasterFromZookeeper(Map<String, ?> config) throws Exception {
        try (CuratorFramework client = connect(config)) {
            // No znode means no master has been recorded yet, and the caller gets null instead of
            // an exception.
            if (client.checkExists().forPath(MASTER_PATH) == null) {
                return null;
            }
            // path() returns a missing node rather than null, so a field absent from the JSON
            // gives an empty host or port 0 instead of throwing; for example, {"host":"db1"}
            // yields host db1 and port 0.
            JsonNode master = m_mapper.readTree(client.getData().forPath(MASTER_PATH));
            return new MasterNodeValue(master.path("host").asText(), master.path("port").asInt(),
                    IMasterNodeValue.State.ACTIVE);
        }
    }

    /**
     * Connects to coordinationservice.hosts as the cluster controller's ZooKeeper user when one is
     * configured, as the migration to another ensemble copies the master's znodes.
     *
     * @return a started client, connected
     */
    static CuratorFramework connect(Map<String, ?> config) throws Exception {
        String connectionString = getString(config, CONNECTION_STRING);
        // Without hosts there is nothing to connect to, so this fails before any client is built.
        if (Strings.isNullOrEmpty(connectionString)) {
            throw new IllegalStateException(CONNECTION_STRING + " is not configured");
        }
        // Kept in a variable because the same value also limits the wait in blockUntilConnected
        // below.
        int connectionTimeout = getInt(config, CONNECTION_TIMEOUT, DEFAULT_TIMEOUT_MS);
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(connectionString)
                .connectionTimeoutMs(connectionTimeout)
                .sessionTimeoutMs(getInt(config, SESSION_TIMEOUT, DEFAULT_TIMEOUT_MS))
                .retryPolicy(new ExponentialBackoffRetry(1000, 3));
        String username = getString(config, ZK_USERNAME);
        String password = getString(config, ZK_PASSWORD);
        // Credentials are added only when both the user and the password are non-empty; otherwise
        // the client connects without authentication. The digest scheme takes them as
        // user:password in UTF-8.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
            builder.authorization("digest", (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        CuratorFramework client = builder.build();
        client.start();
        // start() connects in the background, so this waits up to connectionTimeout ms. On timeout
        // the client is closed here, because the caller never receives it and so cannot close it.
        if (!client.blockUntilConnected(connectionTimeout, TimeUnit.MILLISECONDS)) {
            client.close();
            throw new IllegalStateException("Cannot connect to ZooKeeper at " + connectionString);
        }
        return client;
    }

    @Override
    public IMasterNodeValue getPgsqlMasterWithConfigFallback(Map<String, ?> config) throws Exception {
        // Any failure of the ZooKeeper read, including a missing hosts key or a connect timeout,
        // is logged and leads to the configuration fallback instead of an exception.
        try {
            IMasterNodeValue master = getPgsqlMasterFromZookeeper(config);
            if (master != null) {
                return master;
            }
        } catch (Exception e) {
            s_logger.warn("Cannot read the repository master from ZooKeeper, using the configured one", e);
        }
        String host = getString(config, "pgsql.host");
        if (Strings.isNullOrEmpty(host)) {
            throw new IllegalStateException("No repository master is recorded or configured");
        }
        // A missing pgsql.port gives port 0, and a non-numeric one throws NumberFormatException.
        return new MasterNodeValue(host, getInt(config, "pgsql.port", 0), IMasterNodeValue.State.CONFIGURED);
    }

    private static String getString(Map<String, ?> config, String key) {
        Object value = config.get(key);
        // Non-string values such as an Integer are turned into text so that getInt can parse them.
        return value == null ? null : value.toString();
    }

    private static int getInt(Map<String, ?> config, String key, int defaultValue) {
        String value = getString(config, key);
        // Surrounding blanks are trimmed, so " 5432 " parses as 5432; a missing or empty value
        // gives defaultValue.
        return Strings.isNullOrEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    private static final class MasterNodeValue implements IMasterNodeValue {
        private final String m_host;
        private final int m_port;
        private final State m_state;

        private MasterNodeValue(String host, int port, State state) {
            m_host = host;
            m_port = port;
            m_state = state;
        }

        @Override
        public String getHost() {
            return m_host;
        }

        @Override
        public int getPort() {
            return m_port;
        }

        @Override
        public State getState() {
            return m_state;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("host", m_host).add("port", m_port).add("state", m_state).toString();
        }
    }
}
