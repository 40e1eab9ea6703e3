/*
 * Validates a site's resources, optionally repairing them, as a two-step async job. run reads a
 * ValidateResourcesJobParam from the job's JSON args, starts from this node, and runs the
 * EnsureNeededServices step, which returns the node to work on. It then opens a
 * SiteImportExportClient to that node's address and import/export port and runs the
 * ValidateResources step through it. A validation failure reported by the service is written to
 * the step's progress and to the job-specific data before it is rethrown, so the job fails but
 * callers still see the warnings.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.siteimportexport.endpoint.SiteResourcesValidationException;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ValidateResourcesSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.sites.SiteImportExportClient;
import com.elverel.tabadmin.webapp.sites.SiteImportExportEnvironment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job that validates, and optionally repairs, a site's resources through the site import/export
 * service.
 */
@Component
public class ValidateResourcesJob extends JobType {

  private static Logger s_logger =
      LoggerFactory.getLogger(ValidateResourcesJob.class);
  protected final TimeoutService m_timeoutService;
  private final SiteImportExportEnvironment m_siteImportExportHelper;
  private final NodeInfoProvider m_nodeInfoProvider;
  private final NodeInfoService m_nodeInfoService;
  private final IConfiguration m_configuration;
  protected final ObjectMapper m_objectMapper;

  @Autowired
  public ValidateResourcesJob(JobStepRunner stepRunner,
                              TimeoutService timeoutService,
                              SiteImportExportEnvironment siteImportExportHelper,
                              ObjectMapper objectMapper,
                              NodeInfoProvider nodeInfoProvider,
                              NodeInfoService nodeInfoService,
                              IConfiguration configuration) {
    super(stepRunner);
    m_timeoutService = timeoutService;
    m_siteImportExportHelper = siteImportExportHelper;
    m_objectMapper = objectMapper;
    m_nodeInfoProvider = nodeInfoProvider;
    m_nodeInfoService = nodeInfoService;
    m_configuration = configuration;
  }

  @Override
  public String getType() {
    return JobDefinitions.ValidateResourcesJob.toString();
  }

  @Override
  public void run(final AsyncJobType jobInfo) throws Exception {
    // The args string is the JSON written by serializeInput, so the two methods must agree on the
    // ValidateResourcesJobParam format.
    ValidateResourcesJobParam jobParam =
        ValidateResourcesJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());

    // This is only the starting node; ensureNeededServices returns the node that host and port are
    // then resolved for.
    NodeIdentifier workerNode = getWorkerNode();
    boolean repairResources = jobParam.getRepairOption();

    // The first placeholder is empty when not repairing, giving a double space in the message.
    s_logger.info("Validating {} resources on site {} on node {}, setting state to {}",
            (jobParam.getRepairOption() ?  "and repairing" : ""),
            jobParam.getSiteUrl(), workerNode.getId(), jobParam.getRepairOption());

    // Make sure needed services are running
    workerNode = ensureNeededServices(jobInfo, workerNode);

    // Setup connection to import/export service
    String hostname = getHostnameForNode(workerNode);
    // Resolved for the node returned by ensureNeededServices, not necessarily the one the job runs
    // on.
    int port = getImportExportPort(workerNode);

    s_logger.info("Connecting to siteimportexport job on host {} port {}.", hostname, port);

    // try-with-resources closes the client whether validation succeeds or throws. Unchecked
    // throwables, Errors included, are rethrown as they are after logging, and checked exceptions
    // are wrapped in RuntimeException.
    try (SiteImportExportClient client =
             new SiteImportExportClient(port, hostname, m_configuration)) {
      validateResource(jobInfo, jobParam.getSiteUrl(), repairResources, client);
    } catch (Throwable e) {
      s_logger.error("Failure while trying to validate resources for site {}",
          jobParam.getSiteUrl(), e);
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  protected String getHostnameForNode(NodeIdentifier nodeID) {
    // Looks up the node's registered address by its id string and calls get() on the result
    // without checking it.
    return m_nodeInfoService.getNodeInfo(nodeID.getId()).get().getAddress();
  }

  protected int getImportExportPort(NodeIdentifier node) throws Exception {
    return m_siteImportExportHelper.getSiteImportExportPort(node);
  }

  protected NodeIdentifier getWorkerNode() {
    // Use the current node since we're running the job.
    return new NodeIdentifier(m_nodeInfoProvider.getUniqueNodeIdentifier());
  }

  /**
   * The helper's returned node becomes the worker for the rest of run, so whatever node it picks
   * is the one connected to.
   */
  protected NodeIdentifier ensureNeededServices(AsyncJobType jobInfo, NodeIdentifier workerNode) throws Exception {
    return
        (NodeIdentifier) m_stepRunner.runStep(
            jobInfo,
            ValidateResourcesSteps.EnsureNeededServices,
            Collections.emptyList(),
            (ISupplierThatThrows) () -> m_siteImportExportHelper.ensureNeededServicesAreStarted(workerNode)
        );
  }

  /**
   * Failures are handled in two places: the inner catch marks the step Failed while still inside
   * the step, and the outer catch records the warnings on the job. The outer
   * SiteResourcesValidationException handler only runs if runStep lets that exception through
   * unchanged; any other exception reaches the generic handler.
   */
  protected void validateResource(AsyncJobType jobInfo, String siteUrl, Boolean repairResources,
      SiteImportExportClient client) throws Exception {
    try {
      m_stepRunner.runStep(
          jobInfo,
          ValidateResourcesSteps.ValidateResources,
          Collections.emptyList(),
          (IRunnableThatThrows) () -> {
            try {
              client.validateResources(siteUrl, repairResources);
            } catch (SiteResourcesValidationException e) {
              markStepValidateResourcesAsFailed(jobInfo, e);
              // Rethrown so the outer catch can store the warning list on the job.
              throw e;
            }
          }
      );
    } catch (SiteResourcesValidationException siteResourcesValidationException) {
      List<String> warningList = siteResourcesValidationException.getMessageDetails();
      String warnings = String.join("|", warningList);
      s_logger.error("The following errors occurred on site resource validation: {}", warnings);
      // Each warning is also logged on its own line, so a single long entry does not hide the
      // others.
      for (String warning: warningList) {
        s_logger.error(warning);
      }
      // Warnings are joined with "|" and stored on the job so callers can read them; for example
      // ["a","b"] becomes "a|b".
      jobInfo.setJobTypeSpecificData(warnings);
      // Rethrown unchecked so the job still fails after recording its warnings.
      Throwables.throwIfUnchecked(siteResourcesValidationException);
      throw new RuntimeException(siteResourcesValidationException);
    } catch (Exception ex) {
      // Other failures are logged and rethrown without setting job-specific data, so only service
      // validation failures leave warnings on the job.
      s_logger.error("Site resource validation step failed", ex);
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Records the ValidateResources step as Failed under its enum name, which is the name runStep is
   * given for that step.
   */
  private void markStepValidateResourcesAsFailed(AsyncJobType jobInfo, SiteResourcesValidationException e) {
    // Without a message key from the service, the step's generic error key is used with no
    // details.
    if (e.getMessageKey() == null) {
      m_stepRunner.updateStepProgress(jobInfo,
          ValidateResourcesSteps.ValidateResources.name(),
          ProgressNoteStatusType.Failed,
          ValidateResourcesSteps.ValidateResources.errorKey(),
          Collections.emptyList());
    }
    else {
      // The service's own message key and detail list are used, so the progress note shows the
      // service's specific error.
      m_stepRunner.updateStepProgress(jobInfo,
          ValidateResourcesSteps.ValidateResources.name(),
          ProgressNoteStatusType.Failed,
          e.getMessageKey(),
          e.getMessageDetails());
    }
  }

  public String serializeInput(List<Object> args) throws Exception {
    // Each failed check throws IllegalArgumentException: a null list, a size other than 1, or a
    // first element of the wrong type are all rejected before serializing.
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    // Input must be exactly one ValidateResourcesJobParam, serialized as JSON for run to
    // deserialize.
    Preconditions.checkArgument(args.get(0) instanceof ValidateResourcesJobParam);

    return m_objectMapper.writeValueAsString(args.get(0));
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // The total is the number of ValidateResourcesSteps constants, so it changes whenever a
    // constant is added or removed.
    return ValidateResourcesSteps.values().length;
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    // The serialized args are not used; every run gets the same configured site resource
    // validation timeout.
    return m_timeoutService.getSiteResourceValidationTimeout();
  }
}
