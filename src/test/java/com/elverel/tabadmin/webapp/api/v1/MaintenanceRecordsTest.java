/*
 * Runs against the local cluster that LocalClusterTest provides through s_cluster and s_work.
 * Before any test, it takes a full backup to full.tsbak and then deploys configuration with web
 * file I/O on. All tests share that one cluster, and the JMX test ends by deploying with web file
 * I/O on again. The tests cover what a backup archive holds and how it is served and deleted,
 * export and re-import of settings, a snapshot's sendlogs status, ziplogs archives served over web
 * file I/O, a pending configuration diff, and turning JMX on and off.
 */
package com.elverel.tabadmin.webapp.api.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.ziplogs.ZipLogsJobSpecificData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.utils.PasswordGenerator;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the controller answers about the archives its jobs record and about pending configuration,
 * and JMX turned on and off, on a cluster started by the start script with the node stand-ins.
 */
class MaintenanceRecordsTest extends LocalClusterTest {
    private static final ObjectMapper s_mapper = new ObjectMapper();
    private static int s_backupId;

    @BeforeAll
    static void start() throws Exception {
        // A full backup as a user takes it, without web file I/O (archive ids then differ from job
        // ids), then web file I/O, which serves the archives.
        s_backupId = Integer.parseInt(run(s_cluster.api().generateBackupFixedFile(Map.of("writePath", "full.tsbak"),
                Optional.empty())).getJobTypeSpecificData());
        assertEquals(JobStatusType.Succeeded, s_cluster.deployConfiguration(Map.of("features.TsmWebFileIO", true)).getStatus());
    }

    @Test
    void aBackupHoldsNoDataFolderAndIsServedAndDeletedWhereItWasWritten() throws Exception {
        // The relative writePath "full.tsbak" puts the archive in data/tabsvc/backup.
        Path archive = s_work.resolve("data/tabsvc/backup/full.tsbak");
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // No entry of the archive may lie under data/.
            assertTrue(zip.stream().noneMatch(entry -> entry.getName().startsWith("data/")));
        }
        // The bytes served for the archive id must equal the file on disk.
        assertArrayEquals(Files.readAllBytes(archive), get("backup/" + s_backupId));

        // DELETE answers 204 and removes the file; a later GET answers 404 with a message naming
        // the id.
        assertEquals(204, s_cluster.request("DELETE", "backup/" + s_backupId).getResponseCode());
        assertFalse(Files.exists(archive));
        HttpsURLConnection deleted = s_cluster.request("GET", "backup/" + s_backupId);
        assertEquals(404, deleted.getResponseCode());
        // The body of an error status comes from the error stream, not the input stream.
        assertTrue(new String(deleted.getErrorStream().readAllBytes()).contains("There is no backup " + s_backupId));
    }

    @Test
    void exportedSettingsImportBackWithAKeyChanged() throws Exception {
        // The exported body is read as a TsmRequest and one key is flipped before importing it.
        TsmRequest settings = s_mapper.readValue(get("export"), TsmRequest.class);
        settings.getConfigKeys().put("features.TsmWebFileIO", false);

        s_cluster.api().doImport(settings);
        // The import lands in the pending configuration, where the flipped value is read back.
        assertEquals(false, s_cluster.api().getConfiguration("pending").get("features.TsmWebFileIO"));
    }

    @Test
    void aSnapshotShowsTheStatusOfItsSendlogs() throws Exception {
        // The snapshot is identified by its ziplogs job's id, and sendlogs gets that id as text.
        int snapshot = run(s_cluster.api().generateZiplogs(Map.of(), Optional.empty())).getId();
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().sendlogs(Map.of("snapshotId", Integer.toString(snapshot),
                "caseNumber", "01234567", "email", "admin@example.com"), Optional.empty())).getStatus());

        Map<Integer, String> sendlogsStatuses = new HashMap<>();
        // path yields a missing node whose textValue is null, so a snapshot without sendlogs maps
        // to null.
        for (JsonNode listed : s_mapper.readTree(get("snapshots")).at("/logSnapshotInfo/snapshots")) {
            sendlogsStatuses.put(listed.get("id").asInt(), listed.path("sendlogsStatus").textValue());
        }
        assertEquals("Succeeded", sendlogsStatuses.get(snapshot));
    }

    @Test
    void withWebFileIOAZiplogsArchiveIsServed() throws Exception {
        AsyncJobType job = run(s_cluster.api().generateZiplogs(Map.of(), Optional.empty()));
        Path archive = s_work.resolve("webfileio.zip");
        // The ziplogs job id from the type-specific JSON is used to download the archive through
        // the API, and the result is compared with the archive served under the job id.
        s_cluster.api().getZiplogs(s_mapper.readValue(job.getJobTypeSpecificData(), ZipLogsJobSpecificData.class).getJobId(),
                archive);
        assertArrayEquals(Files.readAllBytes(archive), get("snapshots/" + job.getId()));
    }

    @Test
    void aDiffShowsTheIdentityStoreTypeRemoved() throws Exception {
        // Pending authentication set to local makes the requested diff show the identity store
        // entity.
        s_cluster.api().setPendingConfiguration(Map.of("wgserver.authenticate", "local"), true);

        JsonNode identityStore = s_mapper.readTree(get("configurations/pending/entities/diff/requested"))
                .at("/configEntities/identityStore");
        // The diff keeps the entity's _type and shows its type key removed.
        assertEquals("identityStoreType", identityStore.path("_type").textValue());
        assertFalse(identityStore.has("type"));
    }

    @Test
    void jmxEnabledWithItsDefaultsThenDisabledLeavesTheConfigurationDeployable() throws Exception {
        // The JMX user's password, which initialize generates (GeneratedPasswordInitializer).
        s_cluster.api().setPendingConfiguration(Map.of("jmx.user.password", PasswordGenerator.generatePassword()), true);

        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().enableJmx(Map.of(), Optional.empty())).getStatus());
        // The access file holds only the read-only JMX user; trim drops the trailing newline.
        assertEquals("jmxuser readonly",
                Files.readString(s_work.resolve("data/tabsvc/config/tabadmincontroller_0/jmxremote.access")).trim());
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().disableJmx(Optional.empty())).getStatus());
        // A later deployment (web file I/O, already on for the other tests).
        assertEquals(JobStatusType.Succeeded, s_cluster.deployConfiguration(Map.of("features.TsmWebFileIO", true)).getStatus());
    }

    /**
     * waitForJob returns the job as it stands once finished, status included.
     */
    private static AsyncJobType run(AsyncJobType job) throws InterruptedException {
        return s_cluster.waitForJob(job);
    }

    private static byte[] get(String path) throws Exception {
        // getInputStream throws IOException for an error status, so this helper is only for
        // successful GETs.
        try (InputStream in = s_cluster.request("GET", path).getInputStream()) {
            return in.readAllBytes();
        }
    }
}
