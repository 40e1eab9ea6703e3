package com.elverel.tabadmin.nodeservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.filestore.FilestoreValidationService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that reach the backup/restore, database maintenance and file store services of the node,
 * on a cluster started by the start script with the node-agent stand-in.
 */
class BackupRestoreJobsTest extends LocalClusterTest {
    private static Path s_workgroup;

    @BeforeAll
    static void start() throws Exception {
        s_workgroup = s_work.resolve("data/tabsvc/data/pgsql_0/workgroup");
    }

    @Test
    void aRepositoryBackupRestoresTheRepositoryAsItWas() throws Exception {
        Path marker = Files.createDirectories(s_workgroup).resolve("marker");
        Files.writeString(marker, "backed up");
        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().generateBackupFixedFile(
                Map.of("writePath", "repository.tsbak", "pgOnly", "true"), Optional.empty())).getStatus());
        Files.writeString(marker, "changed");

        assertEquals(JobStatusType.Succeeded, s_cluster.waitForJob(s_cluster.api().restoreFixedFile("repository.tsbak",
                Optional.empty(), RestoreJobParam.RestoreConfig.WITH_CONFIG, RestoreJobParam.RestoreTopology.WITH_TOPOLOGY,
                RestoreJobParam.RestoreRestart.NO_RESTART, true, false, false, false, Optional.empty())).getStatus());
        assertEquals("backed up", Files.readString(marker));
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
