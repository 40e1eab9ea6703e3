package com.elverel.tabadmin.webapp.api.v1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.cli.Session;
import com.elverel.tabadmin.cli.TsmTrustManager;
import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.ziplogs.ZipLogsJobSpecificData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the controller answers about the archives its jobs record and about pending configuration,
 * on a cluster started by the start script with the node stand-ins.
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
        s_cluster.api().setPendingConfiguration(Map.of("features.TsmWebFileIO", true), true);
        String version = s_cluster.api().promotePendingConfiguration();
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().deployments(
                new DeploymentsJobParam().setRequestedConfigurationVersion(version), Optional.empty())).getStatus());
    }

    @Test
    void aBackupHoldsNoDataFolderAndIsServedAndDeletedWhereItWasWritten() throws Exception {
        Path archive = s_work.resolve("data/tabsvc/backup/full.tsbak");
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            assertTrue(zip.stream().noneMatch(entry -> entry.getName().startsWith("data/")));
        }
        assertArrayEquals(Files.readAllBytes(archive), get("backup/" + s_backupId));

        assertEquals(204, request("DELETE", "backup/" + s_backupId).getResponseCode());
        assertFalse(Files.exists(archive));
        HttpsURLConnection deleted = request("GET", "backup/" + s_backupId);
        assertEquals(404, deleted.getResponseCode());
        assertTrue(new String(deleted.getErrorStream().readAllBytes()).contains("There is no backup " + s_backupId));
    }

    @Test
    void exportedSettingsImportBackWithAKeyChanged() throws Exception {
        TsmRequest settings = s_mapper.readValue(get("export"), TsmRequest.class);
        settings.getConfigKeys().put("features.TsmWebFileIO", false);

        s_cluster.api().doImport(settings);
        assertEquals(false, s_cluster.api().getConfiguration("pending").get("features.TsmWebFileIO"));
    }

    @Test
    void aSnapshotShowsTheStatusOfItsSendlogs() throws Exception {
        int snapshot = run(s_cluster.api().generateZiplogs(Map.of(), Optional.empty())).getId();
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().sendlogs(Map.of("snapshotId", Integer.toString(snapshot),
                "caseNumber", "01234567", "email", "admin@example.com"), Optional.empty())).getStatus());

        Map<Integer, String> sendlogsStatuses = new HashMap<>();
        for (JsonNode listed : s_mapper.readTree(get("snapshots")).at("/logSnapshotInfo/snapshots")) {
            sendlogsStatuses.put(listed.get("id").asInt(), listed.path("sendlogsStatus").textValue());
        }
        assertEquals("Succeeded", sendlogsStatuses.get(snapshot));
    }

    @Test
    void withWebFileIOAZiplogsArchiveIsServed() throws Exception {
        AsyncJobType job = run(s_cluster.api().generateZiplogs(Map.of(), Optional.empty()));
        Path archive = s_work.resolve("webfileio.zip");
        s_cluster.api().getZiplogs(s_mapper.readValue(job.getJobTypeSpecificData(), ZipLogsJobSpecificData.class).getJobId(),
                archive);
        assertArrayEquals(Files.readAllBytes(archive), get("snapshots/" + job.getId()));
    }

    @Test
    void aDiffShowsTheIdentityStoreTypeRemoved() throws Exception {
        s_cluster.api().setPendingConfiguration(Map.of("wgserver.authenticate", "local"), true);

        JsonNode identityStore = s_mapper.readTree(get("configurations/pending/entities/diff/requested"))
                .at("/configEntities/identityStore");
        assertEquals("identityStoreType", identityStore.path("_type").textValue());
        assertFalse(identityStore.has("type"));
    }

    private static AsyncJobType run(AsyncJobType job) throws InterruptedException {
        return s_cluster.waitForJob(job);
    }

    private static byte[] get(String path) throws Exception {
        try (InputStream in = request("GET", path).getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A request that the client library has no method for, with its login. */
    private static HttpsURLConnection request(String method, String path) throws Exception {
        Session.SessionData session = new Session(s_work.resolve("session.json")).readData();
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new TsmTrustManager("localhost", null, true) }, null);
        // The client library names the host generically; the controller is on this machine.
        URI api = s_cluster.api().getZiplogsURI(0);
        HttpsURLConnection connection = (HttpsURLConnection) new URI(api.getScheme(), null, "localhost", api.getPort(),
                "/api/0.5/" + path, null, null).toURL().openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setHostnameVerifier((host, ssl) -> true);
        connection.setRequestProperty("Cookie", session.cookieName + "=" + session.cookieValue);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestMethod(method);
        return connection;
    }
}
