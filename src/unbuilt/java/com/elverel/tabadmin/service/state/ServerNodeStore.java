/*
 * Reads host records from a ZooKeeper tree cache rooted at the layout's hosts path and turns them
 * into Host objects. start and stop pass through to the cache. getServerNodes waits up to five
 * seconds for the cache's first population, then parses each child's data as JSON, keeping only
 * the hosts that load.
 */
package com.elverel.tabadmin.service.state;

import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.topology.Host;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage state about the server nodes available to user.
 */
public final class ServerNodeStore {

    private static Logger s_logger = LoggerFactory.getLogger(ServerNodeStore.class);

    /**
     * Bound, in seconds, on how long getServerNodes waits for the cache to fill.
     */
    private static final long SECS_MAX_WAIT = 5L;

    private final TreeCacheWorker m_treeCache;

    public ServerNodeStore(final ZooKeeperConnection zkConnection, final TabadminZNodeLayout tabadminZNodeLayout) {

        // Initialize TreeCache on the hosts path
        final String hostsPath = tabadminZNodeLayout.getZooKeeperHostsPath();
        m_treeCache = new TreeCacheWorker(zkConnection, hostsPath);
    }

    public void start() {
        m_treeCache.start();
    }

    public void stop() {
        m_treeCache.stop();
    }

    public Map<String, Host> getServerNodes() throws Exception {
        // Block and wait until the cache has got an initial population
        m_treeCache.waitForInitialPopulation(SECS_MAX_WAIT, TimeUnit.SECONDS);

        // A null result is checked below and yields an empty map.
        final Map<String, ChildData> mapIdentifierToChildData = m_treeCache.getCurrentChildren();

        final Map<String, Host> mapIdentifierToHost = new HashMap<String, Host>();

        if (mapIdentifierToChildData != null) {
            for (final Map.Entry<String, ChildData> entry : mapIdentifierToChildData.entrySet()) {
                final Host serverNode = createServerNode(entry);
                if (serverNode != null) {
                    // Results are keyed by the Host's own identifier, not the znode key, so two
                    // children reporting one identifier leave only one, chosen by HashMap
                    // iteration order.
                    mapIdentifierToHost.put(serverNode.getIdentifier(), serverNode);
                }
            }
        }

        return mapIdentifierToHost;
    }


    /**
     * Create a ServerNode from the given {@link Map.Entry} of a Zookeeper TreeNode.
     *
     * @return A ServerNode if one can be created. Otherwise null.
     */
    private Host createServerNode(final Map.Entry<String, ChildData> entry) {
        final String key = entry.getKey();
        final ChildData childData = entry.getValue();
        final byte[] data = childData.getData();

        Host serverNode = null;
        // A child with no data gives null, so getServerNodes leaves it out.
        if (data == null) {
            s_logger.debug("No data for {}", key);
        } else {
            try {
                serverNode = Host.loadJson(key, data);
                s_logger.debug("Created Host {}", key);
            } catch (final RuntimeException ex) {
                s_logger.warn("Could not load JSON for ServerNode with key {} and value {}. Error: {}",
                        new Object[] { key, data, ex });
            }
        }
        return serverNode;
    }
}
