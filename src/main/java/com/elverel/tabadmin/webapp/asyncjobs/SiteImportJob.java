package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.siteimportexport.endpoint.DatabaseSettings;
import com.elverel.siteimportexport.endpoint.GeneralSettings;
import com.elverel.siteimportexport.endpoint.ImportInfo;
import com.elverel.siteimportexport.endpoint.S3Storage;
import com.elverel.siteimportexport.endpoint.SiteImportExportException;
import com.elverel.siteimportexport.endpoint.StorageSettings;
import com.elverel.siteimportexport.endpoint.StorageType;
import com.elverel.siteimportexport.endpoint.TemporaryImportFiles;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SiteImportSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.sites.SiteImportExportClient;
import com.elverel.tabadmin.webapp.sites.SiteImportExportEnvironment;
import com.elverel.tabadmin.webapp.sites.SiteImportExportParametersGenerator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tries to restore the data for a site from the file designated by the parameter
 * exportName. This is the file from a previous site export.
 */
@Component
public class SiteImportJob extends JobType {
  private static Logger s_logger = LoggerFactory.getLogger(SiteImportJob.class);

  protected final TimeoutService m_timeoutService;
  private final SiteImportExportEnvironment m_siteImportExportHelper;
  private final NodeInfoProvider m_nodeInfoProvider;
  private final NodeInfoService m_nodeInfoService;
  protected final ObjectMapper m_objectMapper;
  protected final SiteImportExportParametersGenerator m_siteImportExportParamHelper;
  protected ExternalPostgresConfiguration m_extPgConfig;

  private TemporaryImportFiles m_tempFiles;
  protected final IConfiguration m_configuration;

  @Autowired
  public SiteImportJob(
      JobStepRunner stepRunner,
      TimeoutService timeoutService,
      SiteImportExportEnvironment siteImportExportHelper,
      ObjectMapper objectMapper,
      SiteImportExportParametersGenerator siteImportExportParamHelper,
      ExternalPostgresConfiguration extPgConfig,
      NodeInfoProvider nodeInfoProvider,
      NodeInfoService nodeInfoService,
      IConfiguration configuration) {
    super(stepRunner);
    m_timeoutService = timeoutService;
    m_siteImportExportHelper = siteImportExportHelper;
    m_objectMapper = objectMapper;
    m_siteImportExportParamHelper = siteImportExportParamHelper;
    m_nodeInfoProvider = nodeInfoProvider;
    m_nodeInfoService = nodeInfoService;
    m_extPgConfig = extPgConfig;
    m_configuration = configuration;
  }

  @Override
  public String getType() {
    return JobDefinitions.SiteImportJob.toString();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    SiteImportJobParam jobParam = deserializeInput(jobInfo.getArgs());

    // Get target node, default to local node if not specified.
    NodeIdentifier workerNode = getWorkerNode(jobParam.getNode());
    s_logger.info(
        "Running site import for site {} from export file {} on node {}",
        jobParam.getSiteUrl(),
        jobParam.getExportName(),
        workerNode.getId());
    // Set when an InterruptedException is swallowed, so the interrupt flag can be restored after
    // the finally block's cleanup has run rather than before it, where a pending interrupt could
    // disturb that cleanup.
    boolean interrupted = false;
    try {
      // Ensure needed services are running locally or on a remote worker
      workerNode = ensureNeededServices(jobInfo, workerNode);

      // Setup the parameters we need
      DatabaseSettings dbSettings = m_siteImportExportParamHelper.getDbSettings();
      GeneralSettings generalSettings = getGeneralSettings(jobParam);
      StorageSettings storageSettings = getStorageSettings(jobParam.getStorageParams());
      String hostname = getHostnameForNode(workerNode);
      int port = getImportExportPort(workerNode);

      s_logger.info("Connecting to siteimportexport job on host {} port {}.", hostname, port);
      try (SiteImportExportClient client =
          new SiteImportExportClient(port, hostname, m_configuration)) {
        try {
          // download external site import files - if needed
          if (storageSettings.isSetS3Settings()) {
            s_logger.info("Need to download external files for import");
            // The returned params carry the downloaded export file name, and startImportStep below
            // must use that name rather than the original one.
            jobParam = downloadFilesForImport(jobInfo, jobParam, client, generalSettings,
                storageSettings);
          }
          // Start the import process
          ImportInfo importInfo =
              startImportStep(jobInfo, jobParam, client, dbSettings, generalSettings, storageSettings);

          // Perform DB migrations on temp database
          performDbMigrationsOnTempDb(jobInfo, client, importInfo.getTempDbName());

          // Generate mapping files
          generateMappings(jobInfo, jobParam, importInfo, client, dbSettings, generalSettings);

          // With verification skipped, the whole import finishes in this job. Otherwise the job
          // stops after mappings, and a later SiteImportVerifiedJob locks the site and finishes
          // the import.
          if (jobParam.getSkipVerification()) {
            // If we're skipping mapping verification the site mapping files
            // generated in {@link generateMappings} doesn't need to be stored.
            // Lock the site and finish here
            String originalState = lockSite(jobInfo, jobParam.getSiteUrl(), client);
            finishImportAndUnlock(jobInfo, client, dbSettings, generalSettings,
                originalState, jobParam.getSiteUrl(), importInfo.getWorkingDirectory(),
                jobParam.getContinueOnIgnorableErrors());
          } else {
            // Store the mapping directory for this job
            // This will be presented to the user and used to
            // complete this job through a
            // SiteImportVerifiedJob later
            jobInfo.setJobTypeSpecificData(importInfo.getMappingDirectory());
          }
        } finally {
          // Delete any downloaded files we don't need anymore
          if (m_tempFiles != null) {
            // Runs whether the steps above succeeded or threw, so files fetched from external
            // storage are removed even on failure. finishImportAndUnlock may already have deleted
            // them and cleared m_tempFiles, which is why the null check is repeated here.
            deleteDownloadedFiles(jobInfo, client);
          }
        }
      } catch (Throwable t) {
        s_logger.error("Failure while trying to import site {}", jobParam.getSiteUrl(), t);
        // Unchecked throwables propagate unchanged; checked ones are wrapped, so only an
        // InterruptedException thrown outside this inner try reaches the interrupt handler below.
        Throwables.throwIfUnchecked(t);
        throw new RuntimeException(t);
      }
    } catch (InterruptedException ex) {
      // Likely node shutdown or service disabling. Do nothing,
      // allowing the caller to discard this job.
      s_logger.error("Caught interrupted exception. Cleaning up.", ex);
      interrupted = true;
    } finally {
      // Cleanup services if this was remote (if disabled mark as disabled, if not started, stop it)
      disableServicesIfNeeded(jobInfo, workerNode);
      if (interrupted) {
        // Restores the interrupt status that was cleared when the InterruptedException was caught,
        // after services have been cleaned up.
        Thread.currentThread().interrupt();
      }
    }
  }

  protected void finishImportAndUnlock(
      AsyncJobType jobInfo,
      SiteImportExportClient client,
      DatabaseSettings dbSettings,
      GeneralSettings generalSettings,
      String originalState,
      String siteUrl,
      String workingDirectory,
      boolean continueOnIgnorableErrors)
      throws Exception {
    // The unlock in the finally block runs even when finishImport fails, restoring the state that
    // lockSite returned, so a failed import does not leave the site locked.
    try {
      finishImport(jobInfo, workingDirectory, siteUrl, client, dbSettings,
          generalSettings, continueOnIgnorableErrors);
    } finally {
      // Unlock the site and delete any downloaded files we don't need anymore
      unlockSite(jobInfo, siteUrl, originalState, client);
      if (m_tempFiles != null) {
        deleteDownloadedFiles(jobInfo, client);
      }
    }
  }

  private void generateMappings(
      AsyncJobType jobInfo,
      SiteImportJobParam jobParam,
      ImportInfo importInfo,
      SiteImportExportClient client,
      DatabaseSettings dbSettings,
      GeneralSettings generalSettings)
      throws Exception {
    s_logger.info(
        "Running generate mappings step for site {} with working directory {} ",
        jobParam.getSiteUrl(),
        importInfo.getWorkingDirectory());

    // The step runner records progress for the GenerateMappings step. Throwables from the client
    // pass through rethrow, so checked exceptions keep their original type instead of being
    // wrapped.
    m_stepRunner.runStep(
        jobInfo,
        SiteImportSteps.GenerateMappings,
        Collections.emptyList(),
        (IRunnableThatThrows)
            () -> {
              try {
                String siteId = jobParam.getSiteUrl();
                client.generateMappings(
                    siteId, importInfo.getWorkingDirectory(), dbSettings, generalSettings);
              } catch (Throwable t) {
                throw rethrow(t);
              }
            });
  }

  protected String getHostnameForNode(NodeIdentifier nodeID) {
    // Calls Optional.get() directly, so a node id with no node info fails here with
    // NoSuchElementException.
    return m_nodeInfoService.getNodeInfo(nodeID.getId()).get().getAddress();
  }

  protected int getImportExportPort(NodeIdentifier node) throws Exception {
    return m_siteImportExportHelper.getSiteImportExportPort(node);
  }

  /**
   * This converts null to the local node identifier for the worker node parameter
   */
  protected NodeIdentifier getWorkerNode(String workerNodeParameter) {
    // Both null and an empty string fall back to the local node's identifier.
    if (Strings.isNullOrEmpty(workerNodeParameter)) {
      return new NodeIdentifier(m_nodeInfoProvider.getUniqueNodeIdentifier());
    } else {
      return new NodeIdentifier(workerNodeParameter);
    }
  }

  private GeneralSettings getGeneralSettings(SiteImportJobParam jobParam) {
    GeneralSettings settings = new GeneralSettings();

    settings.setSystemName(jobParam.getProductName());
    // This may be replaced later by the downloaded overrides file name when files come from
    // external storage.
    settings.setScheduleMapperOverride(jobParam.getScheduleMapperFileName());
    return settings;
  }

  protected StorageSettings getStorageSettings(StorageParams storageParams) {
    StorageSettings storageSettings = new StorageSettings();

    // A null storageParams means the export file is on the local filesystem. Any non-null value is
    // treated as S3, and getS3StorageParams() is assumed non-null.
    if (storageParams == null) {
      storageSettings.setStorageType(StorageType.FILESYSTEM);
    } else {
      s_logger.info("Creating S3 Storage params");
      S3StorageParams s3StorageParams = storageParams.getS3StorageParams();
      storageSettings.setStorageType(StorageType.S3);

      S3Storage s3Storage = new S3Storage();
      s3Storage.setBucketName(s3StorageParams.getBucketName());
      storageSettings.setS3Settings(s3Storage);

      // encryptionKey is part of the storage params for imports
      if (!Strings.isNullOrEmpty(storageParams.getEncryptionKey())) {
        storageSettings.setEncryptionKey(storageParams.getEncryptionKey());
      }
    }
    return storageSettings;
  }

  /**
   * Ensure services needed are started, or start them to do the work on the workerNode. If
   * the service(s) were disabled before this job, they remain disabled and will be turned down
   * when finished. If the service(s) were enabled, they remain enabled and continue running after
   * this job. The service(s) will never be restarted if they were running in either situation.
   *
   * @return The nodeid of the node where we want the work done.
   */
  protected NodeIdentifier ensureNeededServices(AsyncJobType jobInfo, NodeIdentifier workerNode)
      throws Exception {
    // The step's result is the node where the work will be done, and the caller must use that node
    // for all later calls.
    return (NodeIdentifier)
        m_stepRunner.runStep(
            jobInfo,
            SiteImportSteps.EnsureNeededServices,
            Collections.emptyList(),
            (ISupplierThatThrows)
                () -> m_siteImportExportHelper.ensureNeededServicesAreStarted(workerNode));
  }

  /*
   * If we were running on a remote node, disable the services we had to start if necessary
   */
  protected void disableServicesIfNeeded(AsyncJobType jobInfo, NodeIdentifier workerNode)
      throws Exception {
    m_stepRunner.runStep(
        jobInfo,
        SiteImportSteps.DisableServicesIfNeeded,
        Collections.emptyList(),
        (IRunnableThatThrows) () -> m_siteImportExportHelper.disableNeededServices(workerNode));
  }

  /*
   * Run a step that calls into the job agent to perform initial import steps. This restores the
   * database to a temp space and performs setup work in preparation for users specifying source to
   * destination mappings.
   *
   * @return ImportInfo returned from the call to startSiteImport
   */
  protected ImportInfo startImportStep(
      AsyncJobType jobInfo,
      SiteImportJobParam params,
      SiteImportExportClient client,
      DatabaseSettings dbSettings,
      GeneralSettings generalSettings,
      StorageSettings storageSettings)
      throws Exception {
    ImportInfo importInfo =
        (ImportInfo)
            m_stepRunner.runStep(
                jobInfo,
                SiteImportSteps.StartImport,
                Collections.emptyList(),
                (ISupplierThatThrows)
                    () -> {
                      try {
                        String siteId = params.getSiteUrl();
                        return client.startSiteImport(
                            siteId,
                            params.getExportName(),
                            dbSettings,
                            generalSettings,
                            storageSettings);

                      } catch (SiteImportExportException e) {
                        // The failed step is marked with the service's own message key, when one
                        // exists, before rethrowing, so the user sees the specific error instead
                        // of a generic failure.
                        markStepStartImportAsFailed(jobInfo, e);
                        throw e;
                      }
                    });
    return importInfo;
  }

  private void markStepStartImportAsFailed(AsyncJobType jobInfo, SiteImportExportException e) {
    // If the exception has no message key, the step's default error key is used with no details.
    if (e.getMessageKey() == null) {
      // Fallback to the step's default error message
      m_stepRunner.updateStepProgress(
          jobInfo,
          SiteImportSteps.StartImport.name(),
          ProgressNoteStatusType.Failed,
          SiteImportSteps.StartImport.errorKey(),
          Collections.emptyList());
    } else {
      m_stepRunner.updateStepProgress(
          jobInfo,
          SiteImportSteps.StartImport.name(),
          ProgressNoteStatusType.Failed,
          e.getMessageKey(),
          e.getMessageDetails());
    }
  }

  protected void performDbMigrationsOnTempDb(
      AsyncJobType jobInfo, SiteImportExportClient client, String dbName) throws Exception {
    m_stepRunner.runStep(
        jobInfo,
        SiteImportSteps.RunMigrationsOnTempDb,
        Collections.emptyList(),
        (IRunnableThatThrows)
            () -> {
              try {
                client.runMigrations(dbName);
              } catch (Throwable t) {
                throw rethrow(t);
              }
            });
  }

  /**
   * Download the site import files from the bucket and return a new SiteImportJobParams object with
   * the new site import ZIP file name.
   *
   * @param jobInfo the job information
   * @param jobParam the old params
   * @param client the site import/export client
   * @param generalSettings Remote import general settings
   * @param storageSettings Remote storage settings
   *
   * @return new job params identical to the old job params but with an updated export name.
   */
  protected SiteImportJobParam downloadFilesForImport(
      AsyncJobType jobInfo,
      SiteImportJobParam jobParam,
      SiteImportExportClient client,
      GeneralSettings generalSettings,
      StorageSettings storageSettings)
      throws Exception {
    SiteImportJobParam updatedParam =
        (SiteImportJobParam)
            m_stepRunner.runStep(
                jobInfo,
                SiteImportSteps.DownloadExternalFiles,
                Collections.emptyList(),
                (ISupplierThatThrows)
                    () -> {
                      try {

                        // Stored in a field rather than a local so that deleteDownloadedFiles, and
                        // the finally blocks that check it for null, can find the files after this
                        // step ends or fails.
                        m_tempFiles =
                            client.downloadFilesForImport(
                                jobParam.getExportName(),
                                jobParam.getScheduleMapperFileName(),
                                storageSettings);

                        // Update general settings with downloaded override schedule file
                        generalSettings.setScheduleMapperOverride(
                            m_tempFiles.getOverridesFileName());

                        // return new site import job parameters
                        return new SiteImportJobParam.Builder()
                            .copyOf(jobParam)
                            .withExportName(m_tempFiles.getExportFileName())
                            .build();
                      } catch (SiteImportExportException e) {
                        markStepDownloadFilesAsFailed(jobInfo, e);
                        throw e;
                      }
                    });
    return updatedParam;
  }

  private void markStepDownloadFilesAsFailed(AsyncJobType jobInfo, SiteImportExportException e) {
    if (e.getMessageKey() == null) {
      // Fallback to the step's default error message
      m_stepRunner.updateStepProgress(
          jobInfo,
          SiteImportSteps.DownloadExternalFiles.name(),
          ProgressNoteStatusType.Failed,
          SiteImportSteps.DownloadExternalFiles.errorKey(),
          Collections.emptyList());
    } else {
      m_stepRunner.updateStepProgress(
          jobInfo,
          SiteImportSteps.DownloadExternalFiles.name(),
          ProgressNoteStatusType.Failed,
          e.getMessageKey(),
          e.getMessageDetails());
    }
  }

  /**
   * Delete all the files downloaded from external storage, regardless of if the import was
   * successful or not.
   */
  protected void deleteDownloadedFiles(AsyncJobType jobInfo, SiteImportExportClient client)
      throws Exception {
    m_stepRunner.runStep(
        jobInfo,
        SiteImportSteps.DeleteDownloadedFiles,
        Collections.emptyList(),
        (IRunnableThatThrows)
            () -> {
              client.deleteDownloadedFiles(m_tempFiles);
              // Cleared so that a second cleanup path, in run's finally after
              // finishImportAndUnlock, skips deleting the same files again.
              m_tempFiles = null; // no longer need
            });
  }

  /**
   * Lock a site, returning original site state
   */
  protected String lockSite(
      AsyncJobType jobInfo,
      String siteUrl,
      SiteImportExportClient client)
      throws Exception {
    // The returned original state must be passed back to unlockSite to restore the site afterward.
    String originalState = (String)
        m_stepRunner.runStep(
            jobInfo,
            SiteImportSteps.LockSite,
            Collections.emptyList(),
            (ISupplierThatThrows)
                () -> {
                  try {
                    return client.lockSite(siteUrl);
                  } catch (Throwable t) {
                    throw rethrow(t);
                  }
                });
    return originalState;
  }

  /**
   * Unlock a site that had been previously locked. Pass back in the originalState.
   */
  protected void unlockSite(
      AsyncJobType jobInfo,
      String siteUrl,
      String originalState,
      SiteImportExportClient client)
      throws Exception {
    m_stepRunner.runStep(
        jobInfo,
        SiteImportSteps.UnlockSite,
        Collections.emptyList(),
        (IRunnableThatThrows)
            () -> {
              try {
                client.unlockSite(siteUrl, originalState);
              } catch (Throwable t) {
                throw rethrow(t);
              }
            });
  }

  /*
   * Run a step that calls into the job agent to finish the import based on the user provided
   * mappings and modifications
   */
  protected void finishImport(
      AsyncJobType jobInfo,
      String workingDir,
      String siteUrl,
      SiteImportExportClient client,
      DatabaseSettings dbSettings,
      GeneralSettings generalSettings,
      boolean continueOnIgnorableErrors)
      throws Exception {
    m_stepRunner.runStep(
        jobInfo, SiteImportSteps.FinishImport,
        Collections.emptyList(), (IRunnableThatThrows)
            () -> {
              try {
                client.finishImport(siteUrl, workingDir, dbSettings,
                    generalSettings, continueOnIgnorableErrors);
              } catch (Throwable t) {
                throw rethrow(t);
              }
            });
  }

  public String serializeInput(List<Object> args) throws Exception {
    // Exactly one argument is accepted, and it must be a SiteImportJobParam; anything else throws
    // IllegalArgumentException.
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    Preconditions.checkArgument(args.get(0) instanceof SiteImportJobParam);
    return m_objectMapper.writeValueAsString(args.get(0));
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    SiteImportJobParam jobParam = deserializeInput(jobInfo.getArgs());
    // The step count must match the path run() takes. Verification is checked first, then storage:
    // when verification is not skipped, the total ignores whether storage is external.
    if (!jobParam.getSkipVerification()) {
      return SiteImportSteps.IMPORT_WITH_VERIFICATION.size();
    } else if (jobParam.getStorageParams() == null) {
      return SiteImportSteps.IMPORT_WITHOUT_VERIFICATION.size();
    } else {
      return SiteImportSteps.IMPORT_FROM_EXTERNAL_STORAGE_WITHOUT_VERIFICATION.size();
    }
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getSiteImportTimeout();
  }

  private SiteImportJobParam deserializeInput(String serialized) {
    // Null or empty arguments throw IllegalArgumentException. A JSON parse failure is rethrown
    // unchecked.
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());
    SiteImportJobParam result = null;
    try {
      result = m_objectMapper.readValue(serialized, SiteImportJobParam.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  // Rethrows any throwable from inside a step lambda without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // This unchecked cast lets a checked throwable escape a lambda that cannot declare it. The
    // declared RuntimeException return type lets callers write "throw rethrow(t)", but the method
    // never actually returns.
    throw (T) thrown;
  }
}
