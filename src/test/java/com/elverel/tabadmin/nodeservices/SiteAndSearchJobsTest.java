/*
 * Drives site export and import, credential-migration authorization and cancellation, search
 * reindexing, metadata services and log sending through the cluster API, and asserts the final
 * status of each asynchronous job. The shared cluster and work directory come from
 * LocalClusterTest and live for the whole class. Files written by one test, such as the exported
 * archives, stay on disk for the tests after it. The one-time setup enables the server first, and
 * every test relies on that having succeeded.
 */
package com.elverel.tabadmin.nodeservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.nodeagent.LocalClusterTest;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.AuthorizeCredentialMigrationType;
import com.elverel.tabadmin.webapp.viewmodels.CancelCredentialMigrationsType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that reach the site import/export service, the application server, its gRPC services
 * and the crash reporter, on a cluster started by the start script with the node stand-ins.
 */
class SiteAndSearchJobsTest extends LocalClusterTest {

    /**
     * Runs once before any test; if enabling fails, all the tests below start from a stopped
     * server.
     */
    @BeforeAll
    static void start() throws Exception {
        // As a user does after initializing: start the server (the seeded topology leaves it stopped).
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().enable(Optional.empty())).getStatus());
    }

    @Test
    void aSiteExportImportsBackWithAndWithoutVerification() throws Exception {
        // The export file name is given without an extension; the copy below shows the job writes
        // it as site.zip under the export folder.
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().exportSite("default",
                Map.of("exportFile", "site"), Optional.empty(), Optional.empty())).getStatus());
        Path site = s_work.resolve("data/tabsvc");
        // The import job reads from its own exports folder, so the archive is copied there and the
        // folder is created if missing. Files.copy without REPLACE_EXISTING fails if site.zip is
        // already there, so this test expects a fresh work directory.
        Files.copy(site.resolve("site_export/exports/site.zip"),
                Files.createDirectories(site.resolve("site_import/exports")).resolve("site.zip"));

        // Skipping manual verification lets a single import job run to the end.
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().importSite("default",
                Map.of("exportFile", "site.zip", "skipManualVerification", "true"), Optional.empty(),
                Optional.empty())).getStatus());

        // Without the skip flag, the import stops after mapping and returns its working directory
        // in the job-specific data.
        AsyncJobType mapped = run(s_cluster.api().importSite("default", Map.of("exportFile", "site.zip"),
                Optional.empty(), Optional.empty()));
        // That working directory is handed back to importVerifiedSite, which finishes the import
        // that the call above started.
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().importVerifiedSite("default",
                Map.of("workingDirectory", mapped.getJobTypeSpecificData()), Optional.empty())).getStatus());
    }

    @Test
    void aFailedSiteExportGivesTheReason() throws Exception {
        // The first export creates twice.zip, which makes the second export with the same name
        // fail.
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().exportSite("default",
                Map.of("exportFile", "twice"), Optional.empty(), Optional.empty())).getStatus());

        // Same file name as above, so this export finds the archive already on disk.
        AsyncJobType again = run(s_cluster.api().exportSite("default", Map.of("exportFile", "twice"), Optional.empty(),
                Optional.empty()));
        assertEquals(JobStatusType.Failed, again.getStatus());
        // Passes only if some failed progress note has a message key and a data entry ending with
        // the existing-file reason; a bare Failed status is not enough.
        assertTrue(again.getDetailedProgress().getProgressNotes().stream().anyMatch(note ->
                note.getStatus() == ProgressNoteStatusType.Failed && note.getMessageKey() != null
                        && note.getMessageData().stream().anyMatch(reason -> reason.endsWith("twice.zip exists"))));
    }

    /**
     * Cancelling answers whether the site had authorized migrations.
     */
    @Test
    void credentialMigrationsAreCancelledOnce() throws Exception {
        // The feature flag is deployed before authorizing, and this status is read directly from
        // the returned job without calling run.
        assertEquals(JobStatusType.Succeeded,
                s_cluster.deployConfiguration(Map.of("features.EmbeddedCredentialMigration", true)).getStatus());
        AuthorizeCredentialMigrationType authorization = new AuthorizeCredentialMigrationType();
        authorization.setSourceSiteUrlNamespace("");
        authorization.setDestinationServerUrl("https://destination.example.com");
        authorization.setAuthorizationExpirationTimeInDays(7);
        assertTrue(s_cluster.api().authorizeCredentialMigration(authorization).getAuthorizationSuccessful());

        CancelCredentialMigrationsType cancel = new CancelCredentialMigrationsType();
        cancel.setSourceSiteUrlNamespace("");
        // The first cancel finds the authorization made above and reports success; the second
        // finds none left and reports false.
        assertTrue(s_cluster.api().cancelCredentialMigrations(cancel).getCancellationSuccessful());
        assertFalse(s_cluster.api().cancelCredentialMigrations(cancel).getCancellationSuccessful());
    }

    @Test
    void reindexSearchEndsSucceeded() throws Exception {
        // Reindexing takes no arguments, so only the final job status is checked.
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().generateReindexSearch(Optional.empty())).getStatus());
    }

    @Test
    void enabledMetadataServicesReportEnabled() throws Exception {
        assertEquals(JobStatusType.Succeeded,
                run(s_cluster.api().enableMetadataServices(true, Optional.empty())).getStatus());

        // The status query is a job of its own, and its answer comes back as the string "true" in
        // the job-specific data, not as a boolean.
        AsyncJobType status = run(s_cluster.api().metadataServicesGetStatus(Optional.empty()));
        assertEquals(JobStatusType.Succeeded, status.getStatus());
        assertEquals("true", status.getJobTypeSpecificData());
    }

    @Test
    void sendlogsSendsAZipAndFailsOnAnythingElse() throws Exception {
        // Writes a minimal valid zip holding one empty entry; closing the stream in
        // try-with-resources writes the zip directory, without which the file would not be a
        // readable zip.
        Path zip = s_work.resolve("logs.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tabadmincontroller.log"));
        }
        assertEquals(JobStatusType.Succeeded, run(s_cluster.api().sendlogs(Map.of("logPackagePath", zip.toString(),
                "caseNumber", "01234567", "email", "admin@example.com"), Optional.empty())).getStatus());

        // The same path and the same case and email fields are reused, so the file contents are
        // the only difference between the passing send and the failing one.
        Files.writeString(zip, "not a zip");
        assertEquals(JobStatusType.Failed, run(s_cluster.api().sendlogs(Map.of("logPackagePath", zip.toString(),
                "caseNumber", "01234567", "email", "admin@example.com"), Optional.empty())).getStatus());
    }

    /**
     * Waits on the cluster for the job to end and returns the job as waitForJob reports it, which
     * is the state the status assertions read.
     */
    private static AsyncJobType run(AsyncJobType job) throws InterruptedException {
        return s_cluster.waitForJob(job);
    }
}
