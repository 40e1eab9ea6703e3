/*
 * Checks AssetKeysZookeeperStore against a loopback ZooKeeper. Data in the older shape, a plain
 * map from key number to key, must be read as AssetKeys with the non-default flag false. Writes
 * must succeed only for the node's current version. createDefaults must leave existing keys and
 * flags in place.
 */
package com.elverel.tabadmin.assetkeys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.agent.zookeeper.LoopbackZooKeeper;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.Test;

class AssetKeysZookeeperStoreTest {

    @Test
    void readsOldFormatAsNewWritesByVersionAndKeepsKeysOnCreateDefaults() throws Exception {
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper()) {
            ZooKeeperWorker worker = new ZooKeeperWorker(zooKeeper.connection());
            ObjectMapper mapper = new ObjectMapper();
            AssetKeysZookeeperStore store = new AssetKeysZookeeperStore(worker, "/asset_keys", mapper);
            store.start();
            store.blockUntilReady();
            try {
                // The old format is written straight to the node, bypassing the store: just
                // {"1":"abc"}.
                worker.createOrSetDataForPath("/asset_keys", "{\"1\":\"abc\"}".getBytes(StandardCharsets.UTF_8), -1);
                ZNode<AssetKeys> read = store.getAssetKeysZNode();
                AssetKeys upgraded = read.getData();
                assertEquals(Map.of(1, "abc"), upgraded.getAssetKeys());
                assertFalse(upgraded.isNonDefaultKeyUsed());

                upgraded.setNonDefaultKeyUsed(true);
                // The first write, using the version that was read, succeeds and moves the node to
                // a new version. Repeating it with that same, now stale, version must fail with
                // BadVersionException.
                store.setAssetKeys(upgraded, read.getStat().getVersion());
                assertThrows(KeeperException.BadVersionException.class,
                        () -> store.setAssetKeys(upgraded, read.getStat().getVersion()));
                // Running createDefaults on a node that already holds data must not reset it: key
                // 1 and the true flag both survive.
                AssetKeysZookeeperStore.createDefaults(worker, "/asset_keys", mapper);

                AssetKeys stored = store.getAssetKeysZNode().getData();
                assertEquals(Map.of(1, "abc"), stored.getAssetKeys());
                assertTrue(stored.isNonDefaultKeyUsed());
            } finally {
                // stop runs in the inner finally, before the server is closed by the outer
                // try-with-resources.
                store.stop();
            }
        }
    }
}
