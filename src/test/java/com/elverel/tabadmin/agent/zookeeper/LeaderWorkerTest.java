/*
 * Checks that a LeaderWorker connected to a loopback ZooKeeper wins election at its path and runs
 * its callback within ten seconds of start.
 */
package com.elverel.tabadmin.agent.zookeeper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LeaderWorkerTest {

    @Test
    void theElectedWorkerRunsItsCallback() throws Exception {
        CountDownLatch elected = new CountDownLatch(1);
        try (LoopbackZooKeeper zooKeeper = new LoopbackZooKeeper()) {
            LeaderWorker worker = new LeaderWorker(zooKeeper.connection(), "/asyncjobs/leader");
            // The callback is set before start, so an election that completes at once still has a
            // callback to run.
            worker.setCallback(elected::countDown);
            worker.start();
            try {
                assertTrue(elected.await(10, TimeUnit.SECONDS));
            }
            finally {
                // stop runs in the inner finally, before the try-with-resources closes the server,
                // so the worker shuts down while ZooKeeper is still reachable.
                worker.stop();
            }
        }
    }
}
