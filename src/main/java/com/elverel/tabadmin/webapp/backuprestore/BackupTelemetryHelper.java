package com.elverel.tabadmin.webapp.backuprestore;

import com.elverel.productversion.ProductVersion;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.util.ZipCompressor;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder for the telemetry event of the current backup job; only one backup event exists at
 * a time, and every setter writes to whatever event the last reset created.
 */
public final class BackupTelemetryHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupTelemetryHelper.class);
    private static final String BACKUP = "backup";
    /**
     * Computed once at class load from the product version, so whether validation throws cannot
     * change while the process runs.
     */
    private static final boolean THROW_VALIDATION_ERRORS = shouldThrowOnValidationErrors();

    // "enum" values for repository_location, filestore_location
    static final String COLOCATED = "colocated";
    static final String REMOTE = "remote";
    // Location of filestore or repository
    static final String EXTERNAL = "external";
    static final String NOT_APPLICABLE = "not_applicable";

    // Conversion factors between bytes and mebibyte
    static final double BYTES_TO_MB = 1d / 1024 / 1024;

    /**
     * Null until the first reset; calling any setter or getEvent before resetForNewBackup throws
     * NullPointerException.
     */
    private static ProductUsageEvent s_currentBackupEvent;

    private BackupTelemetryHelper()
    {}

    /**
     * Get the event that has been populated so far for the current backup. The event will be
     * validated for completeness based on whether this is a build or not and Exception will be
     * thrown if the required values were not supplied.
     */
    public static ProductUsageEvent getEvent()
    {
        // Validation runs on every call, so on builds that throw, asking for the event before all
        // steps have reported fails.
        validateEvent();
        return s_currentBackupEvent;
    }

    /**
     * A backup event must be reset for a new backup to ensure that gathered telemetry values do
     * not live beyond the current backup. This resets the singleton backup events and populates
     * the ones that can be initialized at this step.
     * 
     * @param controllerNodeId Unique ID of the controller node
     * @param jobInfo Job info of the backup
     * @param params Parameters with which the backup job was called from the CLI
     * @param externalRepositoryStateValidator Validator to get the repository version for external
     *                                         snapshot backup
     * @param externalRepositoryFlavor Repository flavor for external repository
     *                                 (only expected to be updated during external repository
     *                                 snapshot backup)
     */
    public static void resetForNewBackup(String controllerNodeId,
                                         AsyncJobType jobInfo,
                                         GenerateBackupJobParam params,
                                         ExternalRepositoryStateValidator externalRepositoryStateValidator,
                                         String externalRepositoryFlavor)
    {
        // Replaces the whole event, discarding every value set during an earlier backup.
        s_currentBackupEvent = new ProductUsageEvent(new TelemetryEventCategory(BACKUP));
        s_currentBackupEvent.setProperty("service", "tabadmincontroller");
        s_currentBackupEvent.setProperty("build_version", ProductVersion.getBuildString());
        s_currentBackupEvent.setProperty("server_version", ProductVersion.getExternal());
        s_currentBackupEvent.setProperty("controller_node_id", controllerNodeId);
        s_currentBackupEvent.setProperty("job_id", jobInfo.getId().intValue());
        s_currentBackupEvent.setProperty("is_pg_only", params.isPostgresOnly());
        s_currentBackupEvent.setProperty("is_snapshot_backup", params.isForSnapshotBackup());
        s_currentBackupEvent.setProperty("is_snapshot_backup_with_pg", params.isForSnapshotBackupWithPg());

        // Default values for external repository snapshot backup, overwritten as needed
        s_currentBackupEvent.setProperty("repository_flavor", NOT_APPLICABLE);
        s_currentBackupEvent.setProperty("repository_version", NOT_APPLICABLE);

        // Postgres-only backups skip filestore and data engine work, so those values are filled
        // here with placeholders the later steps will not supply.
        if (params.isPostgresOnly())
        {
            s_currentBackupEvent.setProperty("filestore_location", NOT_APPLICABLE);
            setDataEngineBackupDuration(Duration.ZERO);
        }

        // Both this block and the Postgres-only block may run; each writes the same values, so
        // order between them does not matter.
        if (params.isForSnapshotBackup())
        {
            s_currentBackupEvent.setProperty("filestore_location", EXTERNAL);
            setDataEngineBackupDuration(Duration.ZERO);

            // Without Postgres in the snapshot the repository is also external, so its location
            // and duration are fixed here and its flavor and version come from the external
            // validator.
            if (!params.isForSnapshotBackupWithPg())
            {
                s_currentBackupEvent.setProperty("repository_location", EXTERNAL);
                BackupTelemetryHelper.setRepositoryBackupDuration(Duration.ZERO);
                s_currentBackupEvent.setProperty("repository_flavor", externalRepositoryFlavor);
                s_currentBackupEvent.setProperty("repository_version",
                                                 BackupRestoreHelper.getExternalRepositoryVersion(externalRepositoryStateValidator));
            }
        }
    }

    /**
     * The master Postgres service can be on the controller node, a remote node, or external.
     */
    public static void setRepositoryLocation(NodeIdentifier controllerNodeId,
                                             NodeIdentifier masterPgsqlNodeId)
    {
        String repositoryLocation = getServiceLocation(controllerNodeId, masterPgsqlNodeId);
        s_currentBackupEvent.setProperty("repository_location", repositoryLocation);
    }

    /**
     * How long the backup of the repository took.
     */
    public static void setRepositoryBackupDuration(Duration duration)
    {
        // getSeconds truncates, so a duration of 1.9 seconds is recorded as 1.
        s_currentBackupEvent.setProperty("repository_backup_duration", duration.getSeconds());
    }

    /**
     * Where the preferred filestore node is - it can be on the controller node, a remote node, or
     * external.
     */
    public static void setFilestoreLocation(NodeIdentifier controllerNodeId,
                                            NodeIdentifier preferredFilestoreNodeId)
    {
        String filestoreLocation = getServiceLocation(controllerNodeId, preferredFilestoreNodeId);
        s_currentBackupEvent.setProperty("filestore_location", filestoreLocation);
    }

    /**
     * How long it took to gather all the dataengine data before archiving it.
     */
    public static void setDataEngineBackupDuration(Duration duration)
    {
        s_currentBackupEvent.setProperty("dataengine_backup_duration", duration.getSeconds());
    }

    /**
     * Number of parallel compression threads.
     */
    public static void setCompressionThreads(int threads)
    {
        s_currentBackupEvent.setProperty("compression_threads", threads);
    }

    /**
     * How long it takes to create the archive.
     */
    public static void setArchivingDuration(Duration duration)
    {
        s_currentBackupEvent.setProperty("archiving_duration", duration.getSeconds());
    }

    /**
     * End to end duration of the entire backup job.
     */
    public static void setJobDuration(Duration duration)
    {
        s_currentBackupEvent.setProperty("job_duration", duration.getSeconds());
    }

    /**
     * Metadata collected about each file added to the archive for backup will be collected in an
     * {@link ArchiveTelemetryCollector} and then its attributes will be used to set the metadata
     * about the backup.
     */
    public static void setArchiveTelemetryCollector(
            ArchiveTelemetryCollector archiveTelemetryCollector)
    {
        // Each size is rounded to the nearest whole mebibyte, so files under half a mebibyte add
        // nothing; for example 524,287 bytes gives 0.
        s_currentBackupEvent.setProperty("archive_size_uncompressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_totalArchiveSizeUncompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("archive_size_compressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_totalArchiveSizeCompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("dataengine_size_uncompressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_dataEngineSizeUncompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("dataengine_size_compressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_dataEngineSizeCompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("pgdump_size_uncompressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_pgDumpSizeUncompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("pgdump_size_compressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_pgDumpSizeCompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("sos_size_uncompressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_sosSizeUncompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("extract_size_uncompressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_extractSizeUncompressed
                                                    * BYTES_TO_MB));

        s_currentBackupEvent.setProperty("encrypted_extract_size_uncompressed", // in megabytes
                                         Math.round(archiveTelemetryCollector.m_encryptedExtractSizeUncompressed
                                                    * BYTES_TO_MB));
    }

    /**
     * @return {@link #COLOCATED}, {@link #REMOTE}, {@link #EXTERNAL} as necessary
     */
    static String getServiceLocation(NodeIdentifier controllerNodeId,
                                     NodeIdentifier serviceNodeId)
    {
        if (NodeIdentifier.isExternalNode(serviceNodeId.getId()))
        {
            return BackupTelemetryHelper.EXTERNAL;
        }

        return controllerNodeId.equals(serviceNodeId) ? COLOCATED : REMOTE;
    }

    /**
     * Ensures the current backup event has all the information expected at the "completion" of a
     * backup event.
     * @throws RuntimeException if missing values are found and validation errors are thrown on
     *                          this build.
     */
    private static void validateEvent()
    {
        final Set<String> missingProperties = new HashSet<String>();

        // Various setup values
        addPropertyToSetIfMissing("service", missingProperties);
        addPropertyToSetIfMissing("build_version", missingProperties);
        addPropertyToSetIfMissing("server_version", missingProperties);
        addPropertyToSetIfMissing("controller_node_id", missingProperties);
        addPropertyToSetIfMissing("job_id", missingProperties);
        addPropertyToSetIfMissing("is_pg_only", missingProperties);
        addPropertyToSetIfMissing("is_snapshot_backup", missingProperties);
        addPropertyToSetIfMissing("is_snapshot_backup_with_pg", missingProperties);

        // Durations for each step
        addPropertyToSetIfMissing("job_duration", missingProperties);
        addPropertyToSetIfMissing("archiving_duration", missingProperties);
        addPropertyToSetIfMissing("repository_backup_duration", missingProperties);
        addPropertyToSetIfMissing("dataengine_backup_duration", missingProperties);

        // Number of compression threads
        addPropertyToSetIfMissing("compression_threads", missingProperties);

        // Individual file and total archive sizes
        addPropertyToSetIfMissing("archive_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("archive_size_compressed", missingProperties);
        addPropertyToSetIfMissing("pgdump_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("pgdump_size_compressed", missingProperties);
        addPropertyToSetIfMissing("dataengine_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("dataengine_size_compressed", missingProperties);
        addPropertyToSetIfMissing("extract_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("encrypted_extract_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("sos_size_uncompressed", missingProperties);

        // Locations of repository and filestore
        addPropertyToSetIfMissing("repository_location", missingProperties);
        addPropertyToSetIfMissing("filestore_location", missingProperties);

        addPropertyToSetIfMissing("repository_flavor", missingProperties);
        addPropertyToSetIfMissing("repository_version", missingProperties);

        handleMissingProperties(missingProperties);
    }

    private static void addPropertyToSetIfMissing(String property, Set<String> missingProperties)
    {
        // Only a null string counts as missing; a property set to any value, including a zero
        // duration, passes.
        String value = s_currentBackupEvent.getPropertyValueAsString(property);

        if (value == null)
        {
            missingProperties.add(property);
        }
    }

    /**
     * Logs the missing names on release builds and throws on the builds chosen by
     * shouldThrowOnValidationErrors; an empty set does nothing.
     */
    static void handleMissingProperties(Set<String> missingProperties)
    {
        if (!missingProperties.isEmpty())
        {
            String message = "Expected telemetry value(s) not present: " + missingProperties;

            if (THROW_VALIDATION_ERRORS)
            {
                throw new RuntimeException(message);
            }

            LOGGER.error(message);
        }
    }

    private static boolean shouldThrowOnValidationErrors()
    {
        // Throws only on builds whose build string starts with "near", or beta, interim or
        // enhanced diagnostics builds.
        return ProductVersion.getBuildString().startsWith("near")
               || ProductVersion.getIsBeta()
               || ProductVersion.getIsInterim()
               || ProductVersion.getIsEnhancedDiagnostics();
    }

    /**
     * Callback for {@link ZipCompressor} to record file sizes after compression. The headers of
     * data engine files are also examined to determine whether they are extracts (Hyper or TDE)
     * and whether Hyper extracts are encrypted.
     */
    public static class ArchiveTelemetryCollector implements ZipCompressor.ITelemetryCollector
    {
        // Magic numbers in database file headers used to identify Hyper and TDE files
        private static final byte[] HYPER_FILE_HEADER = {72, 121, 112, 101, 114};
        /**
         * Matched against the first eight bytes of a file by isTdeFile.
         */
        private static final byte[] TDE_FILE_HEADER =
            {0x20, 0x02, 0x01, 0x62, (byte) 0xA0, 0x1E, (byte) 0xAB, 0x07};

        // Sizes in bytes of the archive and its components, including the extracts
        // and the encrypted extracts among the data engine files
        private long m_totalArchiveSizeUncompressed;
        private long m_totalArchiveSizeCompressed;
        private long m_dataEngineSizeCompressed;
        private long m_dataEngineSizeUncompressed;
        private long m_pgDumpSizeCompressed;
        private long m_pgDumpSizeUncompressed;
        private long m_sosSizeUncompressed;
        private long m_extractSizeUncompressed;
        private long m_encryptedExtractSizeUncompressed;

        /**
         * Called by the compressor for each entry; sizes are accumulated in bytes and turned into
         * mebibytes only when copied to the event.
         */
        public void logFile(String pathInArchive, File sourceFile, long compressedSize)
        {
            // Do not account for folders in the archive, only files themselves
            if (!sourceFile.isFile())
            {
                return;
            }

            long uncompressedSize = sourceFile.length();

            // Add to total archive sizes
            m_totalArchiveSizeUncompressed += uncompressedSize;
            m_totalArchiveSizeCompressed += compressedSize;

            // Sort files into categories by their path in the archive
            if (pathInArchive.equals("workgroup.pg_dump"))
            {
                m_pgDumpSizeUncompressed = uncompressedSize;
                m_pgDumpSizeCompressed = compressedSize;
            }
            else if (pathInArchive.startsWith("sos"))
            {
                m_sosSizeUncompressed += uncompressedSize;
            }
            else if (pathInArchive.startsWith("dataengine"))
            {
                m_dataEngineSizeUncompressed += uncompressedSize;
                m_dataEngineSizeCompressed += compressedSize;

                // Check for extracts that are encrypted and unencrypted
                byte[] firstThirteenBytes = getFileBytes(sourceFile, 13);
                
                // Headers are tested only for data engine entries; an encrypted file is counted in
                // both the extract and encrypted totals.
                if (isHyperFile(firstThirteenBytes) || isTdeFile(firstThirteenBytes))
                {
                    m_extractSizeUncompressed += uncompressedSize;

                    if (isEncryptedHyperFile(firstThirteenBytes))
                    {
                        m_encryptedExtractSizeUncompressed += uncompressedSize;

                    }
                }
            }
        }

        // If the first five bytes match the hyper file header, then it is a hyper file
        private boolean isHyperFile(byte[] firstThirteenBytes)
        {
            return Arrays.equals(Arrays.copyOfRange(firstThirteenBytes, 0, 5), HYPER_FILE_HEADER);
        }

        // If the first thirteen bytes contain the hyper header and a byte valued as 1 at
        // the twelfth index, then the file is encrypted
        private boolean isEncryptedHyperFile(byte[] firstThirteenBytes)
        {
            // The encryption flag at index 12 is only meaningful once the Hyper header matched.
            return isHyperFile(firstThirteenBytes) && firstThirteenBytes[12] == 1;
        }

        // If the first eight bytes match the tde file header, then it is a tde file
        private boolean isTdeFile(byte[] firstThirteenBytes)
        {
            return Arrays.equals(Arrays.copyOfRange(firstThirteenBytes, 0, 8), TDE_FILE_HEADER);
        }

        // Returns a byte array of the requested length of the {@code file} parameter.
        // If there is an IO error, this will just return a zero filled byte array
        private byte[] getFileBytes(File file, int bytesToRead)
        {
            byte[] bytes = new byte[bytesToRead];

            // A short read leaves the remaining bytes as zero, so files shorter than a header
            // simply fail to match.
            try (DataInputStream input = new DataInputStream(Files.newInputStream(file.toPath())))
            {
                input.read(bytes);
            }
            catch (IOException e)
            {
                // IO errors are ignored so that the recording of file sizes does not stop
            }

            return bytes;
        }
    }
}
