/*
 * Stores one AssetKeys object as pretty-printed JSON in a single ZooKeeper node and reads it back.
 * When the JSON does not hold an assetKeys map, reads fall back to a flat string-keyed map layout.
 * A ZooKeeperWorker built from the connection does all node access. start runs after construction,
 * blockUntilReady should follow before any read or write, and stop runs at teardown. Reads treat
 * null node data as a missing node, and createDefaults writes an empty map only when no node
 * exists yet.
 */
package com.elverel.tabadmin.assetkeys;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An asset key store backed
 * by Zookeeper
 */
public class AssetKeysZookeeperStore {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetKeysZookeeperStore.class);
    private final ZooKeeperWorker m_zkWorker;
    private final String m_zkPath;
    private final ObjectMapper m_mapper;

    public AssetKeysZookeeperStore(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        this(new ZooKeeperWorker(zkConnection), tabadminZNodeLayout.getAssetKeysPath(), mapper);
    }

    public AssetKeysZookeeperStore(ZooKeeperWorker zkWorker, String zkPath, ObjectMapper mapper) {
        m_zkWorker = zkWorker;
        m_zkPath = zkPath;
        m_mapper = mapper;
    }

    @PostConstruct
    public void start() throws Exception {
        m_zkWorker.start();
    }

    /**
     * Blocks until the Zookeeper connection is ready.
     */
    public void blockUntilReady() {
        try
        {
            // Any failure while waiting, including a timeout, becomes an unchecked
            // RuntimeException, so callers cannot go on with a handle that never connected.
            m_zkWorker.waitForConnection(1, m_zkWorker.getZookeeperConnectionTimeoutInSecs(), TimeUnit.SECONDS);
        }
        catch (Exception ex)
        {
            // Here we wait until the zk handle is ready so that future operations against it will be safe
            throw new RuntimeException("Unable to connect to Zookeeper: ",ex);
        }
    }

    @PreDestroy
    public void stop()
    {
        m_zkWorker.stop();
    }

    public ZNode<byte[]> setAssetKeys(AssetKeys assetKeys, int version) throws Exception {
        byte[] data = m_mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(assetKeys);
        // Keys of the Integer map become JSON field names, and the given version is passed through
        // so the write can be tied to the stat from an earlier read.
        return m_zkWorker.createOrSetDataForPath(m_zkPath, data, version);
    }

    public ZNode<byte[]> setAssetKeys(AssetKeys assetKeys) throws Exception {
        // Passes -1, the value ZooKeeper's API uses to skip the version check.
        return setAssetKeys(assetKeys, -1);
    }

    public ZNode<AssetKeys> getAssetKeysZNode() throws Exception {
        ZNode<byte[]> node = m_zkWorker.getDataForPath(m_zkPath);
        byte[] data = node.getData();
        // Null data is how a missing node shows up here, which matches the check in
        // doesAssetKeyZNodeExist.
        if (data == null) {
            throw new KeeperException.NoNodeException(m_zkPath);
        }

        // attempt to parse in new format
        Optional<AssetKeys> assetKeysInNewFormat = deserializeNewFormat(data);

        // convert from old to new format, if an instance of AssetKeys wasn't successfully read
        // in new format
        AssetKeys result;
        // The new layout is used whenever it parses with a non-null map; otherwise the same bytes
        // are reparsed as the old flat map, and errors from that parse propagate.
        if (assetKeysInNewFormat.isPresent()) {
            result = assetKeysInNewFormat.get();
        } else {
            result = deserializeOldFormat(data);
        }

        // The returned node keeps the stat from the read alongside the parsed value.
        return new ZNode<>(m_zkPath, node.getStat(), result);
    }

    private Optional<AssetKeys> deserializeNewFormat(byte[] data) throws IOException {
        try {
            AssetKeys zkProps = m_mapper.readValue(data, AssetKeys.class);
            // An old-format object such as {"1":"k"} either fails with
            // UnrecognizedPropertyException, when the mapper rejects unknown fields, or parses
            // with a null map; both cases return empty. Other parse errors propagate as
            // IOException.
            if (zkProps.getAssetKeys() != null) {
                return Optional.of(zkProps);
            }

            LOGGER.warn("Unable to read asset_keys znode in old format. Asset keys map is null.");
        } catch (UnrecognizedPropertyException e) {
            LOGGER.warn("Unable to read asset_keys znode in old format. Swallowing UnrecognizedPropertyException.");
        }

        return Optional.empty();
    }

    private AssetKeys deserializeOldFormat(byte[] data) throws IOException {
        LOGGER.debug("Assuming asset_keys znode is in old format. This should only happen during upgrade.");

        Map<String, String> zkProps = m_mapper.readValue(data, HashMap.class);

        // Each field name must be a decimal integer. {"3":"abc"} yields 3 -> abc, a name like "x"
        // throws NumberFormatException, and the names "1" and "01" collide on key 1, which makes
        // toMap throw IllegalStateException.
        Map<Integer, String> props = zkProps.entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> Integer.parseInt(entry.getKey()),
                        Map.Entry::getValue));

        AssetKeys assetKeys = new AssetKeys();
        assetKeys.setAssetKeys(props);
        // Data in the old layout carries no flag, so the flag is read as false.
        assetKeys.setNonDefaultKeyUsed(false);

        return assetKeys;
    }

    public Map<Integer, String> getAssetKeys() throws Exception {
        return getAssetKeysZNode().getData().getAssetKeys();
    }

    public void deleteAssetKeysZNode() throws Exception {
        m_zkWorker.deletePath(m_zkPath);
    }

    public boolean doesAssetKeyZNodeExist() throws Exception {
        byte[] rawAssetKeysData = m_zkWorker.getDataForPath(m_zkPath).getData();
        return rawAssetKeysData != null;
    }

    public void createDefaults() throws Exception {
        createDefaults(m_zkWorker, m_zkPath, m_mapper);
    }

    public static void createDefaults(ZooKeeperWorker zkWorker, String zkPath, ObjectMapper mapper) throws Exception {
        AssetKeys assetKeys = new AssetKeys();
        assetKeys.setAssetKeys(new HashMap<>());
        assetKeys.setNonDefaultKeyUsed(false);
        byte[] data = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(assetKeys);
        try {
            // NodeExistsException is swallowed, so repeated calls leave existing keys untouched;
            // other ZooKeeper errors still propagate.
            zkWorker.createNodeForPath(zkPath, data, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException nee) {
            // Expected if nodes are already created
            LOGGER.info("Asset keys node already exists, skipping creation");
        }
    }

    /**
     * The static variants take a worker and path directly, so no store instance is needed.
     */
    public static void createDefaults(ZooKeeperWorker zkWorker, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) throws Exception {
        createDefaults(zkWorker, tabadminZNodeLayout.getAssetKeysPath(), mapper);
    }
}
