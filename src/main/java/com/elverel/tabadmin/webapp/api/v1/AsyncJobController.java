package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobService;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.LateCancellationException;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.impl.ViewModelLocalizationVisitor;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoints for reading, listing and cancelling async jobs; each response is localized to the
 * request locale.
 */
@RestController
@RequestMapping(
  value = AsyncJobController.BASE_HREF,
  produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE }
)
public class AsyncJobController {

  private static Logger s_logger = LoggerFactory.getLogger(AsyncJobController.class);

  public static final String BASE_HREF = ControllerResources.BASE_HREF + "/asyncJobs";

  private final AsyncJobStore m_asyncJobStore;
  private final AsyncJobService m_asyncJobService;

  private final ILocalizedStrings m_localizedStrings;

  @Autowired
  public AsyncJobController(
    AsyncJobStore asyncJobStore,
    AsyncJobService asyncJobService,
    ILocalizedStrings localizedStrings
  ) {
    m_asyncJobStore = asyncJobStore;
    m_asyncJobService = asyncJobService;
    m_localizedStrings = localizedStrings;
  }

  /**
   * Retrieves a single job entity designated by the job id in the path
   * @param jobId     the job id used to get the job
   * @param request  the servlet request for getting locality attributes
   * @return  A TsmResponse containing the job information
   */
  @RequestMapping(value = "{jobId}", method = RequestMethod.GET)
  public TsmResponse getAsyncJob(
    @PathVariable int jobId,
    HttpServletRequest request
  ) {
    TsmResponse rval = new TsmResponse();
    AsyncJobType job = readJobAndThrowNotFoundIfNull(jobId);
    rval.setAsyncJob(job);
    // localize error resources
    ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(
      m_localizedStrings,
      request.getLocale()
    );

    rval.accept(visitor);
    return rval;
  }

  /**
   * Cancels a single job entity designated by the job id in the path
   * @param jobId  the job id used to get the job
   * @param request  the servlet request for getting locality attributes
   * @return  A TsmResponse containing the job information
   * @throws Exception  A general error occurs during message processing
   */
  @RequestMapping(value = "{jobId}/cancel", method = RequestMethod.PUT)
  public TsmResponse cancelAsyncJob(
    @PathVariable int jobId,
    HttpServletRequest request
  ) throws Exception {
    TsmResponse rval = new TsmResponse();
    AsyncJobType job = readJobAndThrowNotFoundIfNull(jobId);

    try {
      // A LateCancellationException is raised when the job is past the point where it can be
      // cancelled. It becomes a conflict error naming the job id and type.
      m_asyncJobService.cancelJob(job);
    } catch (LateCancellationException ex) {
      throw new ResourceConflictRestException(
        RestApiErrorResponseCode.ASYNC_JOB_NOT_QUEUED,
        "errors.resource_conflict.detail.async_job_not_queued",
        new Object[] { jobId, job.getJobType() }
      );
    }

    // re-read the job to pickup the state change
    job = m_asyncJobStore.read(jobId);

    // The job read again after cancelling carries the new state; it is not null-checked a second
    // time.
    rval.setAsyncJob(job);
    // localize error resources
    ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(
      m_localizedStrings,
      request.getLocale()
    );

    rval.accept(visitor);
    return rval;
  }

  /**
   * Checks to see if the job can be cancelled.
   *
   * @param jobId the job id specified in the url
   * @return a TsmResponse object containing a boolean showing if the job is cancelable
   */
  @RequestMapping(value = "{jobId}/cancel", method = RequestMethod.GET)
  public TsmResponse isJobCancelable(@PathVariable int jobId) {
    TsmResponse rval = new TsmResponse();
    AsyncJobType job = readJobAndThrowNotFoundIfNull(jobId);

    // Only reports whether the job could be cancelled; it changes nothing and does no
    // localization.
    Boolean isJobCancelable = m_asyncJobService.isJobCancelable(job);

    return rval.setJobCancelable(isJobCancelable);
  }

  // Shared lookup that turns a missing job into a not-found error carrying the id.
  private AsyncJobType readJobAndThrowNotFoundIfNull(int jobId) {
    final AsyncJobType job = m_asyncJobStore.read(jobId);
    if (job == null) {
      throw new ResourceNotFoundException(
        "errors.resource_not_found.detail.job",
        new Object[] { jobId }
      );
    }

    return job;
  }

  /**
   * Retrieves the latest added job entity whose job type matches the provided job type.
   */
  @RequestMapping(value = "latest/{jobType}", method = RequestMethod.GET)
  public TsmResponse getLatestAddedAsyncJob(
    @PathVariable String jobType,
    HttpServletRequest request
  ) {
    TsmResponse rval = new TsmResponse();
    Optional<AsyncJobType> opt = m_asyncJobStore.getLatestAddedAsyncJobByType(
      jobType
    );
    if (!opt.isPresent()) {
      throw new ResourceNotFoundException(
        "errors.resource_not_found.detail.job",
        new Object[] { jobType }
      );
    }
    rval.setAsyncJob(opt.get());
    ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(
      m_localizedStrings,
      request.getLocale()
    );
    rval.accept(visitor);
    return rval;
  }

  @RequestMapping(value = "latest", method = RequestMethod.GET)
  public TsmResponse getLatestAddedAsyncJob(HttpServletRequest request) {
    // Looks up whatever id the store reports as most recent; if that job does not exist, the
    // result is the same not-found error.
    int jobId = m_asyncJobStore.mostRecentJobId();
    TsmResponse rval = new TsmResponse();
    AsyncJobType job = readJobAndThrowNotFoundIfNull(jobId);
    rval.setAsyncJob(job);

    ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(
      m_localizedStrings,
      request.getLocale()
    );

    rval.accept(visitor);
    return rval;
  }

  @VisibleForTesting
  protected Optional<JobStatusType> parseJobStatus(String status) {
    // Null means no filter. Empty is also returned for unknown values, so callers must check null
    // before calling.
    if (status == null) {
      // vacuously true that any status type is valid
      return Optional.empty();
    }
    List<JobStatusType> statusEnumMatches = Arrays
      .stream(JobStatusType.values())
      .filter(
        enumVal -> enumVal
          .toString()
          .equalsIgnoreCase(status)
      )
      .collect(Collectors.toList());

    // Matching ignores case; no match, or more than one case-insensitive match, counts as invalid.
    if (statusEnumMatches.size() != 1) {
      return Optional.empty();
    } else {
      return Optional.of(statusEnumMatches.get(0));
    }
  }

  /**
   * Retrieves all job entities
   * @param status  (optional) String status type to get jobs by filter
   * @param request  the servlet request for getting locality attributes
   * @return  A TsmResponse containing the list of jobs
   */
  @RequestMapping(method = RequestMethod.GET)
  public TsmResponse getAsyncJobs(
    @RequestParam(value = "status", required = false) String status,
    HttpServletRequest request
  ) {
    TsmResponse rval = new TsmResponse();
    Optional<JobStatusType> statusType = Optional.empty();
    if (status != null) {
      statusType = parseJobStatus(status);
      // An unrecognized status is rejected with a list of valid values instead of being ignored.
      if (!statusType.isPresent()) {
        throw new BadParameterException(
          "errors.bad_params.async_jobs.status",
          new Object[] { Arrays.toString(JobStatusType.values()) }
        );
      }
    }
    List<AsyncJobType> jobs = m_asyncJobStore.getJobs(statusType);
    rval.setAsyncJobs(jobs);
    // localize error resources
    ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(
      m_localizedStrings,
      request.getLocale()
    );

    rval.accept(visitor);
    return rval;
  }

  /**
   * Retrieves all jobs with a status of created or running.
   *
   * @param request  the servlet request for getting locality attributes
   * @return  A TsmResponse containing the list of jobs
   */
  @RequestMapping(value = "active", method = RequestMethod.GET)
  public TsmResponse getActiveJobs(HttpServletRequest request) {
    TsmResponse rval = new TsmResponse();
    // Created and Running jobs only; jobs with a null status are excluded.
    List<AsyncJobType> currentJobs = m_asyncJobStore.getJobs(
      asyncJob ->
        asyncJob.getStatus() != null &&
        (
          asyncJob.getStatus() == JobStatusType.Created ||
          asyncJob.getStatus() == JobStatusType.Running
        )
    );
    // Sorted by id ascending so the order does not depend on the store.
    Collections.sort(currentJobs, Comparator.comparing(AsyncJobType::getId));
    rval.setAsyncJobs(currentJobs);

    ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(
      m_localizedStrings,
      request.getLocale()
    );

    rval.accept(visitor);

    return rval;
  }
}
