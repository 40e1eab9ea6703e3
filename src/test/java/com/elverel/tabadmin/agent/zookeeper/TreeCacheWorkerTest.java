/*
 * Checks that TreeCacheWorker reports changes to child nodes under its path through its callback
 * and keeps a current map of them. A separate ZooKeeperWorker writes a child before the cache
 * starts, then updates it and deletes it. The callback turns each event into a text line on a
 * blocking queue, and the test waits for each expected line in turn. After the update it also
 * reads the cache's own map.
 */
package com.elverel.tabadmin.agent.zookeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.junit.jupiter.api.Test;

class TreeCacheWorkerTest {

    /**
     * Takes events until the expected one appears, discarding any others. It returns false only
     * after 10 seconds pass with no event at all, so a steady stream of unrelated events keeps it
     * waiting.
     */
    private static boolean await(BlockingQueue<String> events, String expected) throws InterruptedException {
        String event;
        while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
            if (event.equals(expected)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void existingAndNewChildrenAreReportedAndCached() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Resources close in reverse order: cache, then writer, then the server.
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper();
             ZooKeeperWorker writer = new ZooKeeperWorker(zooKeeper.connection());
             TreeCacheWorker cache = new TreeCacheWorker(zooKeeper.connection(), "/status")) {
            writer.start();
            writer.waitForConnection(100, 10000, TimeUnit.MILLISECONDS);
            // The node exists before the cache starts, so it must be reported as added during the
            // initial population.
            writer.createOrSetDataForPath("/status/node1", "up".getBytes(StandardCharsets.UTF_8));

            // The callback is set before start so that initial-population events are not lost.
            cache.setCallback(new TreeCacheWorker.INodeChangedCallback() {
                @Override
                public void nodeAdded(ChildData data) {
                    events.add("added " + data.getPath());
                }

                @Override
                public void nodeUpdated(ChildData data) {
                    events.add("updated " + data.getPath() + " " + new String(data.getData(), StandardCharsets.UTF_8));
                }

                @Override
                public void nodeRemoved(ChildData data) {
                    events.add("removed " + data.getPath());
                }
            });
            cache.start();
            cache.waitForInitialPopulation(10, TimeUnit.SECONDS);
            assertTrue(await(events, "added /status/node1"));

            writer.setDataForPath("/status/node1", "down".getBytes(StandardCharsets.UTF_8));
            assertTrue(await(events, "updated /status/node1 down"));
            // getCurrentChildren is keyed by the child's name, "node1", not by its full path.
            assertEquals("down", new String(cache.getCurrentChildren().get("node1").getData(), StandardCharsets.UTF_8));

            writer.deletePath("/status/node1");
            assertTrue(await(events, "removed /status/node1"));
        }
    }
}
