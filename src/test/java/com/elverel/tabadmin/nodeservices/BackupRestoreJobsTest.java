package com.elverel.tabadmin.nodeservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.asyncjobs.AnalyticsExtensionsUpgradeParam;
import com.elverel.tabadmin.webapp.asyncjobs.InitializePreTsmServerJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.PostUpgradeJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.UpgradeServerJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StartServerSteps;
import com.elverel.tabadmin.webapp.filestore.FilestoreValidationService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.keymanagement.service.manager.KeyManagementStoreManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that reach the backup/restore, database maintenance and file store services of the node,
 * on a cluster started by the start script with the node-agent stand-in.
 */
class BackupRestoreJobsTest extends LocalClusterTest {
    private static Path s_workgroup;

    /**
     * As initialize leaves it, the configuration holds the key management store.
     */
    @BeforeAll
    static void start() throws Exception {
        s_workgroup = s_work.resolve("data/tabsvc/data/pgsql_0/workgroup");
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
        Path marker = Files.createDirectories(s_workgroup).resolve("marker");
        Files.writeString(marker, "backed up");
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().generateBackupFixedFile(
                Map.of("writePath", "full.tsbak"), Optional.empty())).getStatus());
        Files.writeString(marker, "changed");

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
        Path cached = Files.writeString(Files.createDirectories(s_work.resolve("data/tabsvc/cache/6379")).resolve("key"), "value");
        Path requests = Files.createDirectories(s_workgroup.resolve("http_requests"));
        Path old = Files.writeString(requests.resolve("1"), "GET /");
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofDays(2))));
        Path recent = Files.writeString(requests.resolve("2"), "GET /");
        Path image = Files.writeString(Files.createDirectories(s_workgroup.resolve("sheet_images")).resolve("1"), "png");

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
        assertEquals(JobStatusType.Succeeded, s_cluster.queueJob(JobDefinitions.UpgradeRepositoryJob,
                mapper.writeValueAsString(new UpgradeServerJobParam(false))).getStatus());
        assertEquals(JobStatusType.Succeeded, s_cluster.queueJob(JobDefinitions.PostUpgradeJob,
                mapper.writeValueAsString(new PostUpgradeJobParam(false))).getStatus());
        assertEquals(JobStatusType.Succeeded, s_cluster.queueJob(JobDefinitions.UpgradeConfigurationJob, null).getStatus());
        // From a version before analytics extensions kept its settings itself, so they are ported.
        assertEquals(JobStatusType.Succeeded, s_cluster.queueJob(JobDefinitions.UpgradeAnalyticsExtensionsJob,
                mapper.writeValueAsString(new AnalyticsExtensionsUpgradeParam("20201.0.0"))).getStatus());
    }

    /**
     * The initialize from a pre-TSM installation, queued by the upgrade tool with the start flag:
     * once the repository is restored from the pre-TSM backup and upgraded, the server is started.
     */
    @Test
    void aPreTsmInitializeWithTheStartFlagStartsTheServer() throws Exception {
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().generateBackupFixedFile(
                Map.of("writePath", "pretsm.tsbak"), Optional.empty())).getStatus());
        Properties preTsmProperties = new Properties();
        preTsmProperties.setProperty("pgsql.host", "localhost");

        AsyncJobType job = s_cluster.queueJob(JobDefinitions.InitializePreTsmServerJob, new InitializePreTsmServerJobParam(true, null,
                new Properties(), preTsmProperties, null, "pretsm.tsbak").serialize(new ObjectMapper()));
        assertEquals(JobStatusType.Succeeded, job.getStatus(), String.valueOf(job.getErrorMessages()));
        // The restore starts the services too, in a step of the same name; the start comes last.
        List<String> steps = job.getDetailedProgress().getProgressNotes().stream().map(note -> note.getStep())
                .collect(Collectors.toList());
        assertTrue(steps.subList(steps.lastIndexOf("PostInitialize"), steps.size())
                .contains(StartServerSteps.StartAllServices.name()), steps.toString());
    }

    @Test
    void resetPutsTheRepositoryInResetMode() throws Exception {
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().reset(true, Optional.empty())).getStatus());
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
        AsyncJobType job = s_cluster.waitForJob(s_cluster.api().decommission(Optional.empty(), List.of("node1"),
                Optional.empty(), Optional.empty()));

        assertEquals(JobStatusType.Failed, job.getStatus());
        assertTrue(job.getDetailedProgress().getProgressNotes().stream()
                .anyMatch(note -> FilestoreValidationService.DETAIL_FILESTORE_LAST_NODE.equals(note.getMessageKey())));
    }
}
