/*
 * Exposes three POST endpoints that start snapshot-backup work as asynchronous jobs: prepare,
 * complete and restore. Each handler first runs guard checks that throw RestException to reject
 * the request. It then asks the shared AsyncJobStore to create a job named after a JobDefinitions
 * entry, with a parameter list and an optional timeout. Finally it returns the created job wrapped
 * by AsyncJobUtils for API version 0.5. Registration of the controller is conditioned on the
 * features.NATS app configuration key.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.ExternalServiceConfigurationManager;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreSnapshotJobParam;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Arrays;
import java.util.Optional;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** REST Controller to manage commands for snapshot backups using NATS. */

@RestController
@RequestMapping(value = SnapshotBackupController.BASE_HREF, produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
@ConditionalOnAppConfiguration(key = "features.NATS")
public class SnapshotBackupController {
    private static final Logger       LOGGER                         = LoggerFactory.getLogger(SnapshotBackupController.class);
    // Base path shared by the three handlers; each handler's relative mapping is appended to it,
    // so /prepare is served at /api/0.5/maintenance/snapshot-backup/prepare.
    public static final String        BASE_HREF                      = "/api/0.5/maintenance/snapshot-backup";
    private final AsyncJobStore       m_asyncJobStore;
    private final IProductKeyService  m_productKeyService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;

    private final ExternalServiceConfigurationManager m_externalServiceConfigurationManager;

    // All four collaborators are injected here and kept in final fields; the handlers reach them
    // only through the validate methods and the job store.
    @Autowired
    public SnapshotBackupController(AsyncJobStore asyncJobStore,
            IProductKeyService productKeyService,
            ServiceStatusWatcher serviceStatusWatcher,
            ExternalServiceConfigurationManager externalServiceConfigurationManager) {
        m_asyncJobStore = asyncJobStore;
        m_productKeyService = productKeyService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_externalServiceConfigurationManager = externalServiceConfigurationManager;
    }

    @RequestMapping(value = "/prepare", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> prepareForSnapshotBackup(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout,
            @RequestParam(value = "includePgBackup", required = true) Boolean includePgBackup)
            throws Exception {
        // The license check runs before the storage check, so an unlicensed caller gets the
        // license error even when the file store is not external.
        validateServerManagementAddOnLicense();
        validateExternalStorageIsEnabled();
        // The includePgBackup flag is the job's only parameter; a missing jobTimeoutSeconds
        // becomes Optional.empty here rather than a default number.
        AsyncJobType prepareForSnapshotJob = m_asyncJobStore.create(JobDefinitions.PrepareForSnapshotBackupJob.toString(),
                ImmutableList.of(includePgBackup),
                Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", prepareForSnapshotJob, ImmutableMap.of());
    }

    @RequestMapping(value = "/complete", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> completeSnapshotBackup(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout)
            throws Exception {
        validateServerManagementAddOnLicense();
        validateExternalStorageIsEnabled();
        // The complete job takes no parameters, so an empty list is passed; the timeout is wrapped
        // the same way as in prepare.
        AsyncJobType completeSnapshotJob = m_asyncJobStore.create(JobDefinitions.CompleteSnapshotBackupJob.toString(), ImmutableList.of(),
                Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", completeSnapshotJob, ImmutableMap.of());
    }

    @RequestMapping(value = "/restore", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> restoreSnapshotBackup(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
            @RequestParam(value = "noKeys", defaultValue = "false") Boolean skipKms)
            throws Exception {
        validateServerManagementAddOnLicense();
        validateExternalStorageIsEnabled();
        // Restore adds a third guard after the license and storage checks: the request is rejected
        // while the server reports itself running.
        validateServerIsStopped();

        // noKeys arrives as skipKms and defaults to false when absent; it is packed into a
        // RestoreSnapshotJobParam that becomes the single element of the job's parameter list.
        RestoreSnapshotJobParam param = new RestoreSnapshotJobParam.Builder().withNoKeys(skipKms).build();
        AsyncJobType restoreSnapshotJob = m_asyncJobStore.create(JobDefinitions.RestoreSnapshotBackupJob.toString(), Arrays.asList(param),
                Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", restoreSnapshotJob, ImmutableMap.of());
    }

    @VisibleForTesting
    void validateExternalStorageIsEnabled() {
        // Snapshot commands require the file store to be configured as an external service, looked
        // up by the name from ServiceConfiguration.FILESTORE.
        boolean fileStoreExternal = m_externalServiceConfigurationManager
                .isServiceExternal(ServiceConfiguration.FILESTORE.getServiceName());
        if (!fileStoreExternal) {
            throw new RestException(RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.snapshot_backup.commands.nats_not_enabled.summary", "errors.snapshot_backup.commands.nats_not_enabled.detail");
        }
    }

    @VisibleForTesting
    void validateServerManagementAddOnLicense() {
        // Eligibility comes from the IT management bundle license; the result is logged at debug
        // level before a false value becomes a REQUEST_NOT_PROCESSED error.
        boolean serverManagementAddOnLicensed = m_productKeyService.isLicensedForITManagementBundle();
        LOGGER.debug("Licensed for Server Management Add-on license: {}", serverManagementAddOnLicensed);
        if (!serverManagementAddOnLicensed) {
            throw new RestException(RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.server_management_addon.license_required.summary", "errors.snapshot_backup.command.unlicensed.detail");
        }
    }

    @VisibleForTesting
    void validateServerIsStopped() {
        // Throws SERVER_NEEDS_TO_BE_STOPPED whenever the status watcher reports the server
        // running, so a restore job is only queued while the server is stopped.
        if (m_serviceStatusWatcher.isServerRunning()) {
            throw new RestException(RestApiErrorResponseCode.SERVER_NEEDS_TO_BE_STOPPED, "errors.server_needs_to_be_stopped.summary",
                    "errors.server_needs_to_be_stopped.summary");
        }
    }
}
