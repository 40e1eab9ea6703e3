package com.elverel.tabadmin.nodeagent;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class whose tests run on one {@link LocalCluster} of its own, started before the first
 * test and stopped after the last.
 */
public abstract class LocalClusterTest {
    /**
     * Static, so all tests of a class share one work folder and one cluster. Tests see each
     * other's changes.
     */
    @TempDir
    protected static Path s_work;
    protected static LocalCluster s_cluster;

    @BeforeAll
    static void startCluster() throws Exception {
        s_cluster = LocalCluster.start(s_work);
    }

    @AfterAll
    static void stopCluster() throws Exception {
        s_cluster.close();
    }
}
