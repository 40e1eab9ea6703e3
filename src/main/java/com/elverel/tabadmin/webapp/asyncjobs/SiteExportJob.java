/*
 * Runs a site export as an async job. It reads the job's JSON args, resolves a worker node, makes
 * sure the needed services run there, then opens a client to that node to lock the site, export it
 * and unlock it. For S3 storage it also uploads the file and deletes the local copy. Each stage
 * runs as a named step through the inherited step runner, so progress and failures are recorded
 * per step on the job. On success it records the export in the archive store, and whatever happens
 * it finally disables services on the worker node.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.siteimportexport.endpoint.DatabaseSettings;
import com.elverel.siteimportexport.endpoint.GeneralSettings;
import com.elverel.siteimportexport.endpoint.SiteExportException;
import com.elverel.siteimportexport.endpoint.SiteImportExportException;
import com.elverel.siteimportexport.endpoint.StorageSettings;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.siteimportexport.SiteExportArchive;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SiteExportSteps;
import com.elverel.tabadmin.webapp.impl.ArchiveStore;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.sites.SiteImportExportClient;
import com.elverel.tabadmin.webapp.sites.SiteImportExportEnvironment;
import com.elverel.tabadmin.webapp.sites.SiteImportExportParametersGenerator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;
import com.elverel.utils.DateUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this job from the constructor below. getWorkerNode, ensureNeededServices,
 * lockSite, unlockSite and the port and host helpers are not defined here, so they come from
 * SiteImportJob.
 */
@Component
public class SiteExportJob extends SiteImportJob {

    private static Logger s_logger = LoggerFactory.getLogger(SiteExportJob.class);

    /**
     * Receives one record for each export that finishes all its steps. It is the only collaborator
     * this class keeps itself; the rest go to the superclass.
     */
    private final ArchiveStore m_archiveStore;

    @Autowired
    public SiteExportJob(JobStepRunner stepRunner,
                         TimeoutService timeoutService,
                         SiteImportExportEnvironment siteImportExportHelper,
                         ObjectMapper objectMapper,
                         SiteImportExportParametersGenerator siteImportExportParamHelper,
                         ExternalPostgresConfiguration externalPostgresConfiguration,
                         NodeInfoProvider nodeInfoProvider,
                         NodeInfoService nodeInfoService,
                         IConfiguration configuration,
                         ArchiveStore archiveStore) {
        // The superclass holds the shared collaborators, which this class reads as m_stepRunner,
        // m_objectMapper, m_configuration, m_timeoutService and m_siteImportExportParamHelper.
        super(stepRunner, timeoutService, siteImportExportHelper, objectMapper,
                siteImportExportParamHelper, externalPostgresConfiguration, nodeInfoProvider, nodeInfoService, configuration);
        m_archiveStore = archiveStore;
    }

    @Override
    public String getType() {
        return JobDefinitions.SiteExportJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Bad args fail here, before a node is picked or any service is touched, so the outer
        // finally does not run for them.
        SiteExportJobParam params = deserializeInput(jobInfo.getArgs());

        // This is resolved outside the try so that the outer finally always has a node to disable
        // services on.
        NodeIdentifier workerNode = getWorkerNode(params.getNode());
        // Set only by the InterruptedException handler, so the interrupt flag can be restored
        // after cleanup.
        boolean interrupted = false;

        try {
            // This may return a different node. The reassigned value is what the later steps and
            // the finally block use.
            workerNode = this.ensureNeededServices(jobInfo, workerNode);

            s_logger.info("Running site export for site [{}] for [{}] on [{}]",
                    params.getSiteUrl(),
                    params.getExportName(),
                    workerNode.getId());

            // The settings are built inside the outer try, so a failure here still reaches the
            // finally that disables services.
            DatabaseSettings dbSettings = m_siteImportExportParamHelper.getDbSettings();
            GeneralSettings generalSettings = getGeneralSettings(params);
            StorageSettings storageSettings = getStorageSettings(params.getStorageParams());
            // The name is computed once and shared by the export, upload and delete steps. For S3
            // it embeds a timestamp, so computing it again would give a different name.
            final String localExportFileName = getLocalExportFileName(params, storageSettings);

            String hostname = getHostnameForNode(workerNode);
            int port = getImportExportPort(workerNode);
            // The client is closed when this block ends, after the archive is stored or on any
            // failure.
            try (SiteImportExportClient client = new SiteImportExportClient(port, hostname, m_configuration)) {
                // If lockSite throws, exportAndUnlock is never reached, so no unlock is attempted
                // with this still null.
                String originalSiteStatus = null;

                // The inner finally deletes the local file even if locking, export or upload
                // fails. Deletion happens only for S3 storage, where the file is a temporary copy.
                try {
                    originalSiteStatus = lockSite(jobInfo, params.getSiteUrl(), client);

                    exportAndUnlock(jobInfo, client, params,
                            dbSettings, generalSettings,
                            originalSiteStatus, storageSettings,
                            localExportFileName);

                    // Reached only when both the export and the unlock returned normally, because
                    // an exception from exportAndUnlock skips the upload.
                    if (storageSettings.isSetS3Settings()) {
                        s_logger.info("Need to upload the export file to external storage");
                        uploadExportFile(jobInfo, client, params, storageSettings, localExportFileName);
                    }
                } finally {
                    // the local export file is only kept for the upload to external storage
                    if (storageSettings.isSetS3Settings()) {
                        deleteLocalFiles(jobInfo, client, localExportFileName);
                    }
                }
                // The archive is recorded only after every step has succeeded. Its id, for example
                // 42, replaces the job's specific data as "42". On failure this line is skipped,
                // so any export warnings stored earlier stay on the job.
                jobInfo.setJobTypeSpecificData(Integer.toString(storeArchive(params, workerNode, storageSettings)));
            } catch (Throwable t) {
                // Checked throwables from the client block are wrapped in RuntimeException.
                // RuntimeExceptions and Errors are rethrown unchanged by throwIfUnchecked.
                s_logger.error("Failure while trying to export site {}", params.getSiteUrl(), t);
                Throwables.throwIfUnchecked(t);
                throw new RuntimeException(t);
            }
        } catch (InterruptedException ex) {
            // An InterruptedException thrown before the client is opened, for example by
            // ensureNeededServices, ends up here. run then returns without throwing once the
            // finally has run.
            s_logger.error("Caught interrupted exception. Cleaning up.", ex);
            interrupted = true;
        } finally {
            // Uses workerNode as reassigned by ensureNeededServices, and runs on success, failure
            // and interrupt alike.
            disableServicesIfNeeded(jobInfo, workerNode);
            if (interrupted) {
                // The flag is set again only after cleanup, so the code that owns this thread
                // still sees the interrupt that was caught.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * If both the export and the unlock throw, the unlock's exception propagates and the export's
     * is lost, as with any finally block.
     */
    private void exportAndUnlock(AsyncJobType jobInfo,
                                 SiteImportExportClient client,
                                 SiteExportJobParam params,
                                 DatabaseSettings dbSettings,
                                 GeneralSettings generalSettings,
                                 String originalSiteStatus,
                                 StorageSettings storageSettings,
                                 String localExportFileName) throws Exception {
        // The site is unlocked and restored to the status saved by lockSite whether or not the
        // export succeeds.
        try {
            performSiteExportStep(jobInfo, client, params,
                    dbSettings, generalSettings,
                    storageSettings, localExportFileName);
        } finally {
            unlockSite(jobInfo, params.getSiteUrl(), originalSiteStatus, client);
        }
    }

    /**
     * Runs the export as the PerformSiteExport step with no step arguments, and every failure
     * leaves this method as an unchecked exception. A SiteExportException also has its warnings
     * logged and stored on the job.
     */
    private void performSiteExportStep(AsyncJobType jobInfo,
                                       SiteImportExportClient client,
                                       SiteExportJobParam params,
                                       DatabaseSettings dbSettings,
                                       GeneralSettings generalSettings,
                                       StorageSettings storageSettings,
                                       String localExportFileName) throws Exception {
        try {
            m_stepRunner.runStep(jobInfo, SiteExportSteps.PerformSiteExport,
                    Collections.emptyList(), (IRunnableThatThrows) () -> {
                        try {
                            client.siteExport(params.getSiteUrl(),
                                    localExportFileName,
                                    dbSettings,
                                    generalSettings);
                        } catch (SiteImportExportException ex) {
                            // The step is marked failed with a specific message before the
                            // exception is rethrown, so the error the user sees carries the
                            // server's key and details.
                            markStepPerformSiteExportAsFailed(jobInfo, ex);
                            // The exception is rethrown so the failure still leaves the step after
                            // the progress note is written.
                            throw ex;
                        }
                    });
        } catch (SiteExportException siteExportException) {
            List<String> warningList = siteExportException.getWarnings();
            // Warnings are joined with a pipe, so ["a", "b"] is stored as "a|b".
            String warnings = String.join("|", warningList);
            s_logger.error("The following errors occurred on export: ");
            for (String warning : warningList) {
                s_logger.error(warning);
            }
            jobInfo.setJobTypeSpecificData(warnings);
            // A SiteExportException that is unchecked propagates as it is; otherwise it is
            // wrapped, so callers see only unchecked exceptions.
            Throwables.throwIfUnchecked(siteExportException);
            throw new RuntimeException(siteExportException);
        } catch (Exception ex) {
            s_logger.error("Site export step failed", ex);
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes a Failed progress note on the PerformSiteExport step, using the exception's key and
     * details when the server supplied a key.
     */
    private void markStepPerformSiteExportAsFailed(AsyncJobType jobInfo, SiteImportExportException ex) {
        // With no message key, the step's default error key is used with no details.
        if (ex.getMessageKey() == null) {
            m_stepRunner.updateStepProgress(jobInfo, SiteExportSteps.PerformSiteExport.name(),
                    ProgressNoteStatusType.Failed, SiteExportSteps.PerformSiteExport.errorKey(),
                    Collections.emptyList());
        } else {
            m_stepRunner.updateStepProgress(jobInfo, SiteExportSteps.PerformSiteExport.name(),
                    ProgressNoteStatusType.Failed, ex.getMessageKey(),
                    ex.getMessageDetails());
        }
    }

    /**
     * Runs the upload as the UploadExportFile step. It sends the local file under the export name,
     * so the stored object takes the user's name and not the timestamped local one. Unlike the
     * export step, no warnings are collected here.
     */
    private void uploadExportFile(AsyncJobType jobInfo,
                                  SiteImportExportClient client,
                                  SiteExportJobParam params,
                                  StorageSettings storageSettings,
                                  String localExportFileName) throws Exception {
        m_stepRunner.runStep(jobInfo, SiteExportSteps.UploadExportFile,
                Collections.emptyList(), (IRunnableThatThrows) () -> {
                    try {
                        client.uploadExportFile(localExportFileName, params.getExportName(), storageSettings);
                    } catch (SiteImportExportException ex) {
                        markStepUploadExportFileAsFailed(jobInfo, ex);
                        throw ex;
                    }
                });
    }

    /**
     * Mirrors markStepPerformSiteExportAsFailed for the upload step. A null key falls back to the
     * step's errorKey with empty details.
     */
    private void markStepUploadExportFileAsFailed(AsyncJobType jobInfo, SiteImportExportException ex) {
        if (ex.getMessageKey() == null) {
            m_stepRunner.updateStepProgress(jobInfo, SiteExportSteps.UploadExportFile.name(),
                    ProgressNoteStatusType.Failed, SiteExportSteps.UploadExportFile.errorKey(),
                    Collections.emptyList());
        } else {
            m_stepRunner.updateStepProgress(jobInfo, SiteExportSteps.UploadExportFile.name(),
                    ProgressNoteStatusType.Failed, ex.getMessageKey(),
                    ex.getMessageDetails());
        }
    }

    /**
     * Called from the inner finally in run. If this step throws, its exception replaces any export
     * or upload failure that was propagating.
     */
    private void deleteLocalFiles(AsyncJobType jobInfo,
                                  SiteImportExportClient client,
                                  String localExportFileName) throws Exception {
        m_stepRunner.runStep(jobInfo, SiteExportSteps.DeleteLocalFiles,
                Collections.emptyList(), (IRunnableThatThrows) () -> client.deleteLocalFile(localExportFileName));
    }

    /**
     * Records the export, as backups and ziplogs are recorded; an export uploaded to external
     * storage leaves no file on the node, so its record has no path.
     */
    private int storeArchive(SiteExportJobParam params, NodeIdentifier workerNode, StorageSettings storageSettings)
            throws Exception {
        // The timestamp is when the record is made, not when the export began. The status is fixed
        // at Succeeded because run calls this only after all steps succeed.
        SiteExportArchive.Builder builder = new SiteExportArchive.Builder()
                .withJobParams(params)
                .withCreationTimestamp(Instant.now())
                .withJobStatus(JobStatusType.Succeeded)
                .withNode(workerNode);
        // For S3 no path or size is set, which matches the local copy having been deleted.
        if (!storageSettings.isSetS3Settings()) {
            // The path is the configured exports directory with the export name appended, for
            // example <exportsDir>/site1.zip for the export name "site1.zip".
            Path exportFile = Paths.get(m_configuration.getProperty(FixedFileConstants.SITE_EXPORT_EXPORTS_PATH))
                    .resolve(params.getExportName());
            // File.length reports 0 when the file does not exist, so a missing export gives a
            // record of size 0 instead of an error.
            builder.withPath(exportFile).withSizeInBytes(exportFile.toFile().length());
        }
        // Returns the number the store gives the new record, which run saves on the job.
        return m_archiveStore.addArchive(builder.build());
    }

    private GeneralSettings getGeneralSettings(SiteExportJobParam params) {
        // Only the product name, used as the system name, and the overwrite flag are passed on to
        // the export server.
        GeneralSettings settings = new GeneralSettings();
        settings.setSystemName(params.getProductName());
        settings.setOverwriteExportFile(params.isOverwriteExportFile());
        return settings;
    }

    /**
     * For S3, the local name is built from the site URL and a timestamp, for example
     * "site1_<timestamp>.zip", and the export name is used only for the upload. For local storage,
     * the export name is the file name.
     */
    private String getLocalExportFileName(SiteExportJobParam params, StorageSettings storageSettings) {
        String exportName = params.getExportName();
        if (storageSettings.isSetS3Settings()) {
            // The timestamp is taken at call time, so two calls can give different names; run
            // calls this once and reuses the result.
            exportName = String.format("%s_%s.zip", params.getSiteUrl(), DateUtils.getTimestamp(new Date()));
        }
        return exportName;
    }

    private SiteExportJobParam deserializeInput(String serialized) {
        Preconditions.checkArgument(serialized != null);
        // Null or empty args fail with IllegalArgumentException. Invalid JSON is wrapped in
        // RuntimeException.
        Preconditions.checkArgument(!serialized.isEmpty());
        try {
            // The JSON must map onto SiteExportJobParam, the same shape serializeInput writes.
            return m_objectMapper.readValue(serialized, SiteExportJobParam.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // There must be exactly one argument and it must be a SiteExportJobParam; anything else,
        // including a null element, fails with IllegalArgumentException. The JSON produced is what
        // run and getTotalSteps later deserialize.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof SiteExportJobParam);
        return m_objectMapper.writeValueAsString(args.get(0));
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // The args are deserialized again here, so bad args also make the step count fail.
        SiteExportJobParam jobParam = deserializeInput(jobInfo.getArgs());
        // Null storage params count the plain export steps. Any other value counts the
        // external-storage step list, which includes the upload and delete steps.
        if (jobParam.getStorageParams() == null) {
            return SiteExportSteps.EXPORT.size();
        }
        return SiteExportSteps.EXPORT_TO_EXTERNAL_STORAGE.size();
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        // The timeout does not depend on the args, so every site export gets the same default.
        return m_timeoutService.getSiteExportTimeout();
    }
}
