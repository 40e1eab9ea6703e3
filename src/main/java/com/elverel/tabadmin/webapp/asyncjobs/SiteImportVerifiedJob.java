/*
 * Finishes a site import whose early steps have already run, working from a
 * SiteImportVerifiedJobParam that names the site and its working directory. It makes sure the
 * needed services run on the worker node, locks the site, finishes the import, unlocks the site
 * and then releases the services. It reuses the step helpers of SiteImportJob and replaces only
 * input parsing, general settings, the step count and the job type, so the download, start,
 * migration and mapping steps are never run here. Failures and interrupts are handled the same way
 * as in the parent's run.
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
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SiteImportSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.sites.SiteImportExportClient;
import com.elverel.tabadmin.webapp.sites.SiteImportExportEnvironment;
import com.elverel.tabadmin.webapp.sites.SiteImportExportParametersGenerator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SiteImportVerifiedJob extends SiteImportJob {
  private static Logger s_logger = LoggerFactory.getLogger(SiteImportVerifiedJob.class);

  @Autowired
  public SiteImportVerifiedJob(
      JobStepRunner activityLogger,
      TimeoutService timeoutService,
      SiteImportExportEnvironment siteImportExportHelper,
      ObjectMapper objectMapper,
      SiteImportExportParametersGenerator siteImportExportParamHelper,
      ExternalPostgresConfiguration externalPostgresConfiguration,
      NodeInfoProvider nodeInfoProvider,
      NodeInfoService nodeInfoService,
      IConfiguration configuration) {
    super(
        activityLogger,
        timeoutService,
        siteImportExportHelper,
        objectMapper,
        siteImportExportParamHelper,
        externalPostgresConfiguration,
        nodeInfoProvider,
        nodeInfoService,
        configuration);
  }

  @Override
  public String serializeInput(List<Object> args) throws Exception {
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    // Exactly one argument of the verified parameter type is accepted. A null list, a different
    // size or another type fails with IllegalArgumentException before anything is serialized.
    Preconditions.checkArgument(args.get(0) instanceof SiteImportVerifiedJobParam);
    return m_objectMapper.writeValueAsString(args.get(0));
  }

  @Override
  public String getType() {
    return JobDefinitions.SiteImportVerifiedJob.toString();
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // The count does not depend on the job's arguments because run follows a single path. The
    // parent instead picks one of three step lists from the skip-verification flag and the storage
    // params.
    return SiteImportSteps.IMPORT_VERIFIED.size();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // This resolves to this class's private deserializeInput and not the parent's, so the JSON is
    // read as the verified parameter type. Unparseable input becomes a RuntimeException.
    SiteImportVerifiedJobParam jobParam = deserializeInput(jobInfo.getArgs());
    // A null or empty node falls back to the local node's identifier.
    NodeIdentifier workerNode = getWorkerNode(jobParam.getNode());
    s_logger.info(
        "Running site import for site {} after manual verifications on node {} with working directory {}",
        jobParam.getSiteUrl(),
        workerNode.getId(),
        jobParam.getWorkingDirectory());
    boolean interrupted = false;
    try {
      // Ensure needed services are running locally or on a remote worker
      workerNode = ensureNeededServices(jobInfo, workerNode);

      // Setup parameters we need from this request
      DatabaseSettings dbSettings = m_siteImportExportParamHelper.getDbSettings();
      GeneralSettings generalSettings = getGeneralSettings(jobParam);
      String hostname = getHostnameForNode(workerNode);
      int port = getImportExportPort(workerNode);

      try (SiteImportExportClient client =
          new SiteImportExportClient(port, hostname, m_configuration)) {

        // Lock the site
        String originalState = lockSite(jobInfo, jobParam.getSiteUrl(), client);
        // The site is unlocked in a finally block inside finishImportAndUnlock, so the original
        // state from lockSite is restored even when finishing fails.
        finishImportAndUnlock(jobInfo, client, dbSettings, generalSettings,
            originalState, jobParam.getSiteUrl(), jobParam.getWorkingDirectory(),
            jobParam.getContinueOnIgnorableErrors());
      } catch (Throwable t) {
        s_logger.error("Failure while trying to import site {}", jobParam.getSiteUrl(), t);
        // Everything thrown inside the client block is rethrown as unchecked, including an
        // InterruptedException. Such an exception then escapes as a RuntimeException and never
        // reaches the interrupt handler below, which only sees interrupts from the steps before
        // the client opens.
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
        // The interrupt flag is set again only after service cleanup has run. The exception is
        // swallowed, so callers must check the flag.
        Thread.currentThread().interrupt();
      }
    }
  }

  private SiteImportVerifiedJobParam deserializeInput(String serialized) {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());
    SiteImportVerifiedJobParam result = null;
    try {
      result = m_objectMapper.readValue(serialized, SiteImportVerifiedJobParam.class);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return result;
  }

  // Unlike SiteImportJob.getGeneralSettings, only the system name is set here
  private GeneralSettings getGeneralSettings(SiteImportVerifiedJobParam param) {
    GeneralSettings settings = new GeneralSettings();

    settings.setSystemName(param.getProductName());
    return settings;
  }
}
