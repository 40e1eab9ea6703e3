/*
 * Holds constants shared by restore jobs: the backup-restore, file-transfer and file store service
 * names, the set of services restored from a single instance, an API version string and a 48-hour
 * default timeout.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;

import java.time.Duration;
import java.util.Set;

public enum RestoreJobConstants {
    /**
     * The lone semicolon declares an enum with zero values, so the type has no instances and
     * serves only as a holder for static members.
     */
    ;

    /**
     * List of services for which only one instance needs to be restored.
     */
    public static final Set<String> SERVICES_TO_RESTORE_ONLY_ONE_INSTANCE = ImmutableSet.<String>builder()
            .add(ServiceConfiguration.FILESTORE.getServiceName())
            .build();

    public static final String API_VERSION = "0.5";

    public static final String BACKUP_RESTORE_SERVICE =
            ServiceConfiguration.BACKUPRESTORE.getServiceName();
    public static final String FILE_TRANSFER_SERVICE =
            ServiceConfiguration.TABADMINAGENT.getServiceName();
    public static final String FILESTORE_SERVICE =
            ServiceConfiguration.FILESTORE.getServiceName();

    /**
     * The default timeout for a Restore Job.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofHours(48);
}
