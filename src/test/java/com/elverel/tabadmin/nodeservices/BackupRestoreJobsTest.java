package com.elverel.tabadmin.nodeservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.asyncjobs.AnalyticsExtensionsUpgradeParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.PostUpgradeJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.UpgradeServerJobParam;
import com.elverel.tabadmin.webapp.filestore.FilestoreValidationService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.keymanagement.service.manager.KeyManagementStoreManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.zookeeper.CreateMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that reach the backup/restore, database maintenance and file store services of the node,
 * on a cluster started by the start script with the node-agent stand-in.
 */
class BackupRestoreJobsTest extends LocalClusterTest {
    /**
     * Static, so the folder and any file one test leaves in it are seen by the other tests of the
     * class.
     */
    private static Path s_workgroup;

    /**
     * As initialize leaves it, the configuration holds the key management store.
     */
    @BeforeAll
    static void start() throws Exception {
        s_workgroup = s_work.resolve("data/tabsvc/data/pgsql_0/workgroup");
        // The tests below rely on the configuration that initialize leaves, so the class stops
        // here if this deploy does not succeed.
        assertEquals(JobStatusType.Succeeded, s_cluster.deployConfiguration(
                KeyManagementStoreManager.generateConfigChangesToInitializeKms(key -> null)).getStatus());
    }

    /**
     * With the restore's defaults: the backup's topology (read from the node's topology file) is
     * checked against the cluster's, the configuration, keys and data engine files are restored
     * with the repository.
     */
    @Test
    void aFullBackupRestoresTheRepositoryAsItWas() throws Exception {
        // The marker is written before the backup, so its content shows whether the restore
        // brought back the backed-up repository.
        Path marker = Files.createDirectories(s_workgroup).resolve("marker");
        Files.writeString(marker, "backed up");
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().generateBackupFixedFile(
                Map.of("writePath", "full.tsbak"), Optional.empty())).getStatus());
        // Changed after the backup, so the file can read "backed up" again only if the restore
        // replaced it.
        Files.writeString(marker, "changed");

        // Only config and topology are named; every other flag is false and every option is empty.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().restoreFixedFile("full.tsbak",
                Optional.empty(), RestoreJobParam.RestoreConfig.WITH_CONFIG, RestoreJobParam.RestoreTopology.WITH_TOPOLOGY,
                RestoreJobParam.RestoreRestart.NO_RESTART, false, false, false, false, Optional.empty())).getStatus());
        assertEquals("backed up", Files.readString(marker));
    }

    /**
     * The cache of each cache server (a folder named by its port), the requests of the repository's
     * http_requests table older than the retention and the sheet images are deleted.
     */
    @Test
    void cleanupClearsTheCacheTheOldHttpRequestsAndTheSheetImages() throws Exception {
        // The folder is named after the cache server's port, as cleanup looks for it.
        Path cached = Files.writeString(Files.createDirectories(s_work.resolve("data/tabsvc/cache/6379")).resolve("key"), "value");
        Path requests = Files.createDirectories(s_workgroup.resolve("http_requests"));
        Path old = Files.writeString(requests.resolve("1"), "GET /");
        // Two days old against a retention of 86400 seconds (one day), so this request is past the
        // retention and the one written next is not.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(2))));
        Path recent = Files.writeString(requests.resolve("2"), "GET /");
        Path image = Files.writeString(Files.createDirectories(s_workgroup.resolve("sheet_images")).resolve("1"), "png");

        // Every cleanup option goes in as a string.
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().cleanup(Map.of("clearRedisCache", "true",
                "deleteHttpRequests", "true", "clearSheetImageCache", "true", "httpRequestsTableRetentionSeconds", "86400"),
                Optional.empty())).getStatus());
        assertFalse(Files.exists(cached));
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        assertFalse(Files.exists(image));
    }

    /**
     * The jobs that the upgrade tool queues in ZooKeeper, which have no REST route.
     */
    @Test
    void theQueuedUpgradeJobsEndSucceeded() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Each job's arguments are the JSON of its parameter object. The configuration upgrade
        // takes none, so its arguments are null.
        assertEquals(JobStatusType.Succeeded, queue(JobDefinitions.UpgradeRepositoryJob,
                mapper.writeValueAsString(new UpgradeServerJobParam(false))).getStatus());
        assertEquals(JobStatusType.Succeeded, queue(JobDefinitions.PostUpgradeJob,
                mapper.writeValueAsString(new PostUpgradeJobParam(false))).getStatus());
        assertEquals(JobStatusType.Succeeded, queue(JobDefinitions.UpgradeConfigurationJob, null).getStatus());
        // From a version before analytics extensions kept its settings itself, so they are ported.
        assertEquals(JobStatusType.Succeeded, queue(JobDefinitions.UpgradeAnalyticsExtensionsJob,
                mapper.writeValueAsString(new AnalyticsExtensionsUpgradeParam("20201.0.0"))).getStatus());
    }

    @Test
    void resetPutsTheRepositoryInResetMode() throws Exception {
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().reset(true, Optional.empty())).getStatus());
        // The job leaves a reset_mode file in the repository folder, and the test reads that file
        // as reset mode.
        assertTrue(Files.exists(s_workgroup.resolve("reset_mode")));
    }

    /**
     * The search server's cores are deleted, then created anew; the server must be stopped.
     */
    @Test
    void resetSearchServerEndsSucceeded() throws Exception {
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().resetSearchServer(Optional.empty())).getStatus());
    }

    /**
     * The job reads the repository role names and the database maintenance timeouts, which only
     * the shipped defaults set.
     */
    @Test
    void repositoryUsersAreUpdatedAndDisabled() throws Exception {
        assertEquals(JobStatusType.Succeeded,
                s_cluster.waitForJob(s_cluster.api().setRepositoryAccess("tableau", "s3cret", Optional.empty())).getStatus());
        assertEquals(JobStatusType.Succeeded,
                s_cluster.waitForJob(s_cluster.api().deleteRepositoryAccess("readonly", Optional.empty())).getStatus());
        assertTrue(Files.readString(s_workgroup.resolveSibling("roles.properties")).contains("remote.password=s3cret"));
    }

    @Test
    void theLastFileStoreIsNotDecommissioned() throws Exception {
        // node1 holds the cluster's only file store, so the job must refuse to decommission it.
        AsyncJobType job = s_cluster.waitForJob(s_cluster.api().decommission(Optional.empty(), List.of("node1"),
                Optional.empty(), Optional.empty()));

        assertEquals(JobStatusType.Failed, job.getStatus());
        // The reason is matched by message key rather than by text.
        assertTrue(job.getDetailedProgress().getProgressNotes().stream()
                .anyMatch(note -> FilestoreValidationService.DETAIL_FILESTORE_LAST_NODE.equals(note.getMessageKey())));
    }

    /**
     * Queues a job as the upgrade tool does, a new sequential node under the async jobs, and waits
     * for it to end.
     */
    private static AsyncJobType queue(JobDefinitions type, String args) throws Exception {
        // A new job starts as Created with progress -1, an update time equal to its creation time
        // and empty detailed progress.
        AsyncJobType job = new AsyncJobType();
        job.setJobType(type.toString());
        job.setStatus(JobStatusType.Created);
        job.setProgress(-1);
        job.setCreatedAt(new Date());
        job.setUpdatedAt(job.getCreatedAt());
        job.setDetailedProgress(new DetailedProgressType());
        job.setArgs(args);
        // ZooKeeper appends a zero-padded ten-digit counter to this template for sequential nodes,
        // for example template + "0000000042".
        String template = new TabadminZNodeLayout("local", "node1").getAsyncJobsNodeTemplate();
        String path = s_cluster.curator().create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT_SEQUENTIAL)
                .forPath(template, new ObjectMapper().writeValueAsBytes(job));
        // The id is the counter after the template, so "0000000042" parses to 42.
        job.setId(Integer.parseInt(path.substring(template.length())));
        return s_cluster.waitForJob(job);
    }
}
