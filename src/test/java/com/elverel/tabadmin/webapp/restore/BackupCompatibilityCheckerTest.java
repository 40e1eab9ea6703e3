/*
 * Checks that the backup compatibility checker returns an error message key. The key depends on
 * whether the backup file is readable, whether it uses the older data engine folder layout, and
 * whether the tsbak file service reports external services. Backups are one-entry zip files
 * written into a temporary folder.
 */
package com.elverel.tabadmin.webapp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupCompatibilityCheckerTest {

    @TempDir
    Path m_dir;

    @Test
    void refusesUnreadableLegacyAndExternalServiceBackupsInThatOrder() throws Exception {
        RestoreTsbakFiles tsbakFiles = mock(RestoreTsbakFiles.class);
        BackupCompatibilityChecker checker = new BackupCompatibilityChecker(tsbakFiles);

        // A path with no file behind it gives the no-read-access key.
        assertEquals(Optional.of(BackupCompatibilityChecker.CHECK_BACKUP_COMPATIBILITY_NO_READ_ACCESS),
                check(checker, m_dir.resolve("missing.tsbak"), false));
        // An entry under a numbered data engine folder marks the backup as the legacy version.
        assertEquals(Optional.of(BackupCompatibilityChecker.CHECK_BACKUP_COMPATIBILITY_LEGACY_VERSION),
                check(checker, tsbak("legacy.tsbak", "dataengine/folder_1/data"), false));

        Path current = tsbak("current.tsbak", "dataengine/extract/data");
        // A current-layout backup with the no-topology flag set gives no error.
        assertEquals(Optional.empty(), check(checker, current, true));
        // From here on the mocked file service throws for any arguments, so the same backup is now
        // refused for external services.
        doThrow(new TopologyIncludesExternalServicesException("external repository", true))
                .when(tsbakFiles).checkNoExternalServicesConfigured(any(), any());
        assertEquals(Optional.of(BackupCompatibilityChecker.CHECK_BACKUP_COMPATIBILITY_CONFIG_CURRENT_HAS_EXTERNAL),
                check(checker, current, true));
    }

    /**
     * Builds restore parameters with only the path and the no-topology flag varied, then returns
     * the key from the check result, which is empty when there is no error.
     */
    private static Optional<String> check(BackupCompatibilityChecker checker, Path tsbak, boolean noTopology) {
        RestoreJobParam params = new RestoreJobParam.Builder().withTsbakPath(tsbak.toString())
                .withNoConfig(false).withNoTopology(noTopology).withPostgresOnly(false).build();
        return checker.checkBackupCompatibility(params, null, "1").getErrorMessageKey();
    }

    private Path tsbak(String name, String entry) throws Exception {
        Path tsbak = m_dir.resolve(name);
        // Writes a zip with one entry of one byte, so the checker can read the entry names.
        try (OutputStream out = Files.newOutputStream(tsbak); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
            zip.closeEntry();
        }
        return tsbak;
    }
}
