package com.elverel.tabadmin.webapp.backuprestore;

import com.elverel.productversion.ProductVersion;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static class to keep track of all the telemetry information for the current restore job.
 * It wraps and represents a single {@link ProductUsageEvent}.
 */
public final class RestoreTelemetryHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreTelemetryHelper.class);

    /**
     * Null until the first reset; setters and getEvent throw NullPointerException before
     * resetForNewRestore is called.
     */
    private static ProductUsageEvent s_currentRestoreEvent;

    private RestoreTelemetryHelper()
    {}

    /**
     * Get the event that has been populated so far for the current restore. The event will be
     * validated for completeness based on whether this is a build or not and Exception will be
     * thrown if the required values were not supplied.
     */
    public static ProductUsageEvent getEvent()
    {
        validateEvent();
        return s_currentRestoreEvent;
    }

    /**
     * A restore event must be reset for a new restore to ensure that gathered telemetry values do
     * not live beyond the current restore. This resets the singleton restore events and populates
     * the ones that can be initialized at this step.
     * 
     * @param controllerNodeId Unique ID of the controller node
     * @param jobInfo Job info of the restore
     * @param params Parameters with which the restore job was called from the CLI
     * @param externalRepositoryStateValidator Validator to get the repository version for external
     *                                         snapshot restore
     * @param externalRepositoryFlavor Repository flavor for external repository
     *                                 (only expected to be updated during external repository
     *                                 snapshot restore)
     */
    public static void resetForNewRestore(String controllerNodeId,
                                          AsyncJobType jobInfo,
                                          RestoreJobParam params,
                                          ExternalRepositoryStateValidator externalRepositoryStateValidator,
                                          String externalRepositoryFlavor)
    {
        // Replaces the whole event so no value from an earlier restore carries over.
        s_currentRestoreEvent = new ProductUsageEvent(new TelemetryEventCategory("restore"));
        s_currentRestoreEvent.setProperty("service", "tabadmincontroller");
        s_currentRestoreEvent.setProperty("build_version", ProductVersion.getBuildString());
        s_currentRestoreEvent.setProperty("server_version", ProductVersion.getExternal());
        s_currentRestoreEvent.setProperty("controller_node_id", controllerNodeId);
        s_currentRestoreEvent.setProperty("job_id", jobInfo.getId().intValue());
        s_currentRestoreEvent.setProperty("is_pg_only", params.isPostgresOnly());
        s_currentRestoreEvent.setProperty("is_snapshot_restore", params.isForSnapshotRestore());
        // Derived rather than read from params: true only for a snapshot restore that also
        // restores Postgres.
        s_currentRestoreEvent.setProperty("is_snapshot_restore_with_pg", params.isForSnapshotRestore() && params.shouldRestorePg());

        // Default values for external repository snapshot restore, overwritten as needed
        s_currentRestoreEvent.setProperty("repository_flavor", BackupTelemetryHelper.NOT_APPLICABLE);
        s_currentRestoreEvent.setProperty("repository_version", BackupTelemetryHelper.NOT_APPLICABLE);

        // Postgres-only restores never touch the filestore, so its durations are filled with zero
        // here.
        if (params.isPostgresOnly())
        {
            setFilestoreBeginDuration(Duration.ZERO);
            setFilestoreCommitDuration(Duration.ZERO);
        }

        // May run together with the Postgres-only block; both write the same zeros.
        if (params.isForSnapshotRestore())
        {
            setFilestoreBeginDuration(Duration.ZERO);
            setFilestoreCommitDuration(Duration.ZERO);

            // Without a Postgres restore the repository steps do not run, so their durations are
            // zeroed and flavor and version come from the external validator.
            if (!params.shouldRestorePg())
            {
                setRepositoryBeginDuration(Duration.ZERO);
                setRepositoryCommitDuration(Duration.ZERO);
                s_currentRestoreEvent.setProperty("repository_flavor", externalRepositoryFlavor);
                s_currentRestoreEvent.setProperty("repository_version",
                                                  BackupRestoreHelper.getExternalRepositoryVersion(externalRepositoryStateValidator));
            }
        }
    }

    /**
     * Sets the duration for the entire restore job.
     */
    public static void setJobDuration(Duration duration)
    {
        // getSeconds truncates, so sub-second parts are dropped.
        s_currentRestoreEvent.setProperty("job_duration", duration.getSeconds());
    }

    /**
     * Sets the time it takes to extract the repository from the archive.
     */
    public static void setRepositoryBeginDuration(Duration duration)
    {
        s_currentRestoreEvent.setProperty("repository_begin_duration", duration.getSeconds());
    }

    /**
     * Sets the time it takes to commit the repository from extracted temp space to live server.
     */
    public static void setRepositoryCommitDuration(Duration duration)
    {
        s_currentRestoreEvent.setProperty("repository_commit_duration", duration.getSeconds());
    }

    /**
     * Sets the time it takes to extract the filestore from the archive.
     */
    public static void setFilestoreBeginDuration(Duration duration)
    {
        s_currentRestoreEvent.setProperty("filestore_begin_duration", duration.getSeconds());
    }

    /**
     * Sets the time it takes to commit the filestore from extracted temp space to live server.
     */
    public static void setFilestoreCommitDuration(Duration duration)
    {
        s_currentRestoreEvent.setProperty("filestore_commit_duration", duration.getSeconds());
    }

    /**
     * @param controllerNodeId Unique ID of the controller node
     * @param masterPgsqlNodeId Unique ID of the master Postgres node
     */
    public static void setRepositoryLocation(NodeIdentifier controllerNodeId,
                                             NodeIdentifier masterPgsqlNodeId)
    {
        // Shares the backup helper's rule: external node, else colocated when ids match, else
        // remote.
        String repositoryLocation = BackupTelemetryHelper.getServiceLocation(controllerNodeId, masterPgsqlNodeId);
        s_currentRestoreEvent.setProperty("repository_location", repositoryLocation);
    }

    /**
     * @param controllerNodeId Unique ID of the controller node
     * @param preferredFilestoreNodeId Unique ID of the preferred Filestore node
     */
    public static void setFilestoreLocation(NodeIdentifier controllerNodeId,
                                            NodeIdentifier preferredFilestoreNodeId)
    {
        String filestoreLocation = BackupTelemetryHelper.getServiceLocation(controllerNodeId,
                                                                            preferredFilestoreNodeId);
        s_currentRestoreEvent.setProperty("filestore_location", filestoreLocation);
    }

    /**
     * @param bytes Total size of files being restored
     */
    public static void setArchiveSizeCompressed(long bytes)
    {
        // Rounded to whole mebibytes; for example 1,572,864 bytes is 1.5 and rounds to 2.
        s_currentRestoreEvent.setProperty("archive_size_compressed", Math.round(bytes * BackupTelemetryHelper.BYTES_TO_MB));
    }

    /**
     * @param bytes Total size of files being restored after uncompression
     */
    public static void setArchiveSizeUncompressed(long bytes)
    {
        s_currentRestoreEvent.setProperty("archive_size_uncompressed", Math.round(bytes * BackupTelemetryHelper.BYTES_TO_MB));
    }

    /**
     * @param bytes Total size of the Postgres databases (workgroup.pg_dump)
     */
    public static void setPgdumpSizeUncompressed(long bytes)
    {
        s_currentRestoreEvent.setProperty("pgdump_size_uncompressed", Math.round(bytes * BackupTelemetryHelper.BYTES_TO_MB));
    }

    /**
     * @param bytes Total size of the data engine files
     */
    public static void setDataengineSizeUncompressed(long bytes)
    {
        s_currentRestoreEvent.setProperty("dataengine_size_uncompressed", Math.round(bytes * BackupTelemetryHelper.BYTES_TO_MB));
    }

    /**
     *
     * @param bytes Total size of the sos files
     */
    public static void setSosSizeUncompressed(long bytes)
    {
        s_currentRestoreEvent.setProperty("sos_size_uncompressed", Math.round(bytes * BackupTelemetryHelper.BYTES_TO_MB));
    }

    /**
     * Ensure the restore job has provided all required information.
     */
    private static void validateEvent()
    {
        final Set<String> missingProperties = new HashSet<String>();

        addPropertyToSetIfMissing("service", missingProperties);
        addPropertyToSetIfMissing("build_version", missingProperties);
        addPropertyToSetIfMissing("server_version", missingProperties);
        addPropertyToSetIfMissing("controller_node_id", missingProperties);
        addPropertyToSetIfMissing("job_id", missingProperties);
        addPropertyToSetIfMissing("is_pg_only", missingProperties);
        addPropertyToSetIfMissing("is_snapshot_restore", missingProperties);
        addPropertyToSetIfMissing("is_snapshot_restore_with_pg", missingProperties);

        addPropertyToSetIfMissing("job_duration", missingProperties);
        addPropertyToSetIfMissing("repository_begin_duration", missingProperties);
        addPropertyToSetIfMissing("repository_commit_duration", missingProperties);
        addPropertyToSetIfMissing("filestore_begin_duration", missingProperties);
        addPropertyToSetIfMissing("filestore_commit_duration", missingProperties);


        addPropertyToSetIfMissing("archive_size_compressed", missingProperties);
        addPropertyToSetIfMissing("archive_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("pgdump_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("dataengine_size_uncompressed", missingProperties);
        addPropertyToSetIfMissing("sos_size_uncompressed", missingProperties);

        addPropertyToSetIfMissing("repository_location", missingProperties);
        addPropertyToSetIfMissing("filestore_location", missingProperties);

        addPropertyToSetIfMissing("repository_flavor", missingProperties);
        addPropertyToSetIfMissing("repository_version", missingProperties);

        // Uses the backup helper's policy, so restore validation throws on exactly the same
        // builds.
        BackupTelemetryHelper.handleMissingProperties(missingProperties);
    }

    private static void addPropertyToSetIfMissing(String property, Set<String> missingProperties)
    {
        // Only a null string counts as missing; zero values pass.
        String value = s_currentRestoreEvent.getPropertyValueAsString(property);

        if (value == null)
        {
            missingProperties.add(property);
        }
    }
}
