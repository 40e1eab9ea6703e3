/*
 * Runs cluster jobs on the one-node cluster that LocalCluster starts with the start script, using
 * the inherited s_cluster and its work folder s_work. Each test checks the job's end status and
 * what the job left on disk or in the requested topology. Jobs are started through the
 * controller's API, or, for the coordination-service jobs, queued straight into ZooKeeper by
 * queueJob. waitForJob then polls each job once a second until it is Succeeded, Failed or
 * Cancelled. Tests that set a pending key set it back to null before they end, so the next test
 * does not find it pending.
 */
package com.elverel.tabadmin.nodeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.ziplogs.ZipLogsJobSpecificData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The jobs that wait for the node's services or reach the node agent's file-transfer service, on a
 * cluster started by the start script with the node-agent stand-in.
 */
class NodeAgentJobsTest extends LocalClusterTest {
    @Test
    void stopAndStartEndSucceeded() throws Exception {
        // Disables and then enables again, so the cluster is left running for the tests after it.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().disable(Optional.empty(), List.of())).getStatus());
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().enable(Optional.empty())).getStatus());
    }

    @Test
    void aDeployedKeyReachesTheRunningController() throws Exception {
        assertEquals(JobStatusType.Succeeded, s_cluster.deployConfiguration(Map.of("smtp.host", "127.0.0.1")).getStatus());
        // The deployed key shows up as key=value in the controller's properties file inside the
        // work folder.
        Path properties = s_work.resolve("data/tabsvc/config/tabadmincontroller_0/tabadmincontroller.properties");
        assertTrue(Files.readString(properties).contains("smtp.host=127.0.0.1"));
    }

    @Test
    void aConfigurationThatTheControllerCannotApplyIsNotReportedApplied() throws Exception {
        // configure cannot read this search-server certificate into its trust store.
        s_cluster.api().setPendingConfiguration(Map.of("searchserver.ssl.cert.bytes", "not a certificate"), true);
        AsyncJobType failed = s_cluster.waitForJob(s_cluster.api().deployments(new DeploymentsJobParam()
                .setRequestedConfigurationVersion(s_cluster.api().promotePendingConfiguration()), Optional.of(Duration.ofSeconds(45))));
        // Map.of rejects null values, so a singleton map carries the null that undoes the bad key.
        // That change is then promoted and deployed, leaving a configuration the controller can
        // apply.
        s_cluster.api().setPendingConfiguration(Collections.singletonMap("searchserver.ssl.cert.bytes", null), false);
        AsyncJobType applied = s_cluster.waitForJob(s_cluster.api().deployments(new DeploymentsJobParam()
                .setRequestedConfigurationVersion(s_cluster.api().promotePendingConfiguration()), Optional.empty()));

        // Both assertions come after the second deployment, so a failed assertion cannot leave the
        // bad certificate pending.
        assertEquals(JobStatusType.Failed, failed.getStatus());
        assertEquals(JobStatusType.Succeeded, applied.getStatus());
    }

    @Test
    void ziplogsArchivesTheNodesLogs() throws Exception {
        AsyncJobType job = s_cluster.waitForJob(s_cluster.api().generateZiplogs(Map.of(), Optional.empty()));
        assertEquals(JobStatusType.Succeeded, job.getStatus());

        Path archive = s_work.resolve("ziplogs.zip");
        // The job's type-specific data is JSON holding the id of the ziplogs job, which is used to
        // download the archive into s_work.
        s_cluster.api().getZiplogs(new ObjectMapper().readValue(job.getJobTypeSpecificData(),
                ZipLogsJobSpecificData.class).getJobId(), archive);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // Entries are named node/logs/instance/file, so this path is node1's controller log.
            assertNotNull(zip.getEntry("node1/logs/tabadmincontroller_0/tabadmincontroller_0.log"));
        }
    }

    @Test
    void cleanupDeletesTheLogFilesOlderThanTheRetention() throws Exception {
        Path logs = s_work.resolve("data/tabsvc/logs/tabadmincontroller_0");
        Path old = Files.writeString(logs.resolve("old.log"), "old");
        // Backdated two days, past the 86400-second (one day) retention passed below, while the
        // controller's current log stays newer than that.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(2))));

        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().cleanup(Map.of("deleteLogFiles", "true",
                "deleteTempFiles", "true", "logFilesRetentionSeconds", "86400"), Optional.empty())).getStatus());
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(logs.resolve("tabadmincontroller_0.log")));
    }

    @Test
    void aCoordinationServiceCleanupOrToggleRefusedForAPendingChangeLeavesTheServerRunning() throws Exception {
        // Enabled first, so the snapshot of requested states shows a running server rather than a
        // state left by an earlier test.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().enable(Optional.empty())).getStatus());
        Map<String, String> running = requestedStates();
        // The pending change is what makes both jobs refuse to run. The finally block sets it back
        // even if queueing throws.
        s_cluster.api().setPendingConfiguration(Map.of("smtp.user", "pending"), true);
        AsyncJobType cleanup;
        AsyncJobType toggle;
        try {
            cleanup = s_cluster.queueJob(JobDefinitions.CleanupZooKeeperJob, "{\"ignoreNodeStatus\": []}");
            toggle = s_cluster.queueJob(JobDefinitions.ToggleZooKeeperJob, "{\"ignoreNodeStatus\": []}");
        } finally {
            s_cluster.api().setPendingConfiguration(Collections.singletonMap("smtp.user", null), false);
        }

        assertEquals(JobStatusType.Failed, cleanup.getStatus());
        assertEquals(JobStatusType.Failed, toggle.getStatus());
        // Equal snapshots show that the refused jobs changed no service instance's requested
        // state.
        assertEquals(running, requestedStates());
    }

    @Test
    void aCoordinationServiceMoveToAnUnknownNodeLeavesTheServerRunning() throws Exception {
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().enable(Optional.empty())).getStatus());
        Map<String, String> running = requestedStates();
        // node9 is not a node of this one-node cluster, so the move cannot succeed.
        AsyncJobType job = s_cluster.queueJob(JobDefinitions.ReconfigureZooKeeperJob, "{\"hosts\": [\"node9\"], \"ignoreNodeStatus\": []}");

        assertEquals(JobStatusType.Failed, job.getStatus());
        assertEquals(running, requestedStates());
    }

    /** The requested state of every service instance of the requested topology, e.g. "node1/vizportal/0" Enabled. */
    private static Map<String, String> requestedStates() {
        // A TreeMap keeps the keys sorted, so a failed comparison prints them in a stable order;
        // map equality itself does not depend on order.
        Map<String, String> states = new TreeMap<>();
        s_cluster.api().getTopologyVersion("requested").getNodes().forEach((node, topology) -> topology.getServices()
                .forEach((service, summary) -> summary.getInstances().forEach(instance -> states.put(
                        node + "/" + service + "/" + instance.getInstanceId(), String.valueOf(instance.getRequestedDeploymentState())))));
        return states;
    }
}
