/*
 * Writes the active repository choice, as JSON host and port, to the master znode that
 * ZooKeeperMasterNodeRetriever reads, and answers removal checks through the injected retriever.
 * failoverRepository picks a host, reads the configured port and then calls
 * ensureNextActiveRepository, so every write takes the same path.
 */
package com.elverel.cluster.zk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the active repository node in the znode the {@link ZooKeeperMasterNodeRetriever} reads.
 */
public class ZooKeeperRepositoryAPI implements IRepositoryAPI {

    private static final Logger s_logger = LoggerFactory.getLogger(ZooKeeperRepositoryAPI.class);

    private final IMasterNodeRetriever m_masterNodeRetriever;
    private final ObjectMapper m_mapper = new ObjectMapper();

    /**
     * @param masterNodeRetriever reads the active node back
     */
    public ZooKeeperRepositoryAPI(IMasterNodeRetriever masterNodeRetriever) {
        m_masterNodeRetriever = Preconditions.checkNotNull(masterNodeRetriever, "masterNodeRetriever is null");
    }

    @Override
    public void ensureNextActiveRepository(Map<String, ?> config, String host, int port) throws Exception {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(host), "host is empty");
        s_logger.info("Setting the next active repository to {}:{}", host, port);
        // Serialized before connecting; host db2 and port 5432 become {"host":"db2","port":5432},
        // the shape the retriever parses.
        byte[] master = m_mapper.writeValueAsBytes(ImmutableMap.of("host", host, "port", port));
        // Signed in as the reader is, so a master copied to another ensemble stays writable.
        try (CuratorFramework client = ZooKeeperMasterNodeRetriever.connect(config)) {
            // Creates the znode and its parents on first use, and overwrites its data after that.
            if (client.checkExists().forPath(ZooKeeperMasterNodeRetriever.MASTER_PATH) == null) {
                client.create().creatingParentsIfNeeded().forPath(ZooKeeperMasterNodeRetriever.MASTER_PATH, master);
            } else {
                client.setData().forPath(ZooKeeperMasterNodeRetriever.MASTER_PATH, master);
            }
        }
    }

    @Override
    public void failoverRepository(Map<String, ?> config, String targetHost, Optional<String> preferredHost)
            throws Exception {
        // targetHost is used when it is non-null; otherwise the preferred host is used, and with
        // neither an IllegalArgumentException is thrown.
        String host = targetHost != null ? targetHost
                : preferredHost.orElseThrow(() -> new IllegalArgumentException("No target or preferred repository host"));
        // The port always comes from pgsql.port, whichever host is chosen; it is trimmed and
        // parsed, so a non-numeric value throws.
        Object port = config.get("pgsql.port");
        Preconditions.checkState(port != null, "pgsql.port is not configured");
        ensureNextActiveRepository(config, host, Integer.parseInt(port.toString().trim()));
    }

    @Override
    public boolean isSafeToRemove(Map<String, ?> config, String hostAddress) throws Exception {
        IMasterNodeValue master = m_masterNodeRetriever.getPgsqlMasterFromZookeeper(config);
        // A node can be removed when no master is recorded or when it is not the master; hosts are
        // compared ignoring case, and a failed ZooKeeper read propagates instead of returning an
        // answer.
        return master == null || !hostAddress.equalsIgnoreCase(master.getHost());
    }
}
