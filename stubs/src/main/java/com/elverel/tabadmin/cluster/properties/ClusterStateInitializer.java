// Stands in for the installer's cluster initialization (not in this program), which seeds a new
// cluster's state in ZooKeeper before its controller first starts. Here it writes the default
// cluster properties (state Uninitialized) through ClusterPropertiesStore.createDefaults; an
// existing node is left as it is.
package com.elverel.tabadmin.cluster.properties;

import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfo;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Seeds the state of a new cluster in ZooKeeper.
 */
public final class ClusterStateInitializer {
    private ClusterStateInitializer() {
    }

    /**
     * @param args the ZooKeeper connection string, the cluster id and the node id
     */
    public static void main(String[] args) throws Exception {
        Preconditions.checkArgument(args.length == 3, "Usage: ClusterStateInitializer <zookeeper hosts> <cluster id> <node id>");
        ZooKeeperConnection connection = new ZooKeeperConnection(new ZooKeeperConnectionInfo(args[0],
                new ExponentialBackoffRetry(1000, 3), 30000, 15000, 15, null));
        try (ZooKeeperWorker worker = new ZooKeeperWorker(connection)) {
            worker.start();
            worker.waitForConnection(1, 30, TimeUnit.SECONDS);
            ClusterPropertiesStore.createDefaults(worker, new TabadminZNodeLayout(args[1], args[2]), new ObjectMapper(), false);
        }
    }
}
