/*
 * Serves the schedule REST API under /api/0.5/schedules, backed by a ScheduleJobService. Read
 * endpoints take a version path segment, accept only "pending" or "requested", and check it before
 * calling the service. Each ScheduleJob the service returns is turned into a ScheduleJobType view
 * model by ScheduleJobTypeFactory and wrapped in a TsmResponse. The list endpoint passes those
 * view models through a stream: an optional ID filter, then one sort. Mutating endpoints hand
 * their job id or body straight to the service and answer 204 with no body.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.schedule.ScheduleJob;
import com.elverel.tabadmin.webapp.schedule.ScheduleJobService;
import com.elverel.tabadmin.webapp.schedule.ScheduleJobTypeFactory;
import com.elverel.tabadmin.webapp.viewmodels.LinkType;
import com.elverel.tabadmin.webapp.viewmodels.LinksType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller built for basic REST operations on resource Specific for TSM Schedule webapp version 1.
 */
@ConditionalOnAppConfiguration(key = "features.TsmSchedules")

@RestController
@RequestMapping(value = "/api/0.5/schedules", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
public class SchedulesController {
  private static Logger s_logger = LoggerFactory.getLogger(SchedulesController.class);
  // Must match the @RequestMapping value on the class, because listVersions builds its link hrefs
  // from it rather than from the request.
  public static final String BASE_HREF = "/api/0.5/schedules";
  // The controller's only collaborator; every endpoint delegates to it, and it is set once through
  // constructor injection.
  private final ScheduleJobService m_scheduleJobService;

  @Autowired
  public SchedulesController(ScheduleJobService scheduleJobService) {
    m_scheduleJobService = scheduleJobService;
  }

  /**
   * List version at /api/0.5/schedules.
   */
  @RequestMapping(method = RequestMethod.GET)
  public TsmResponse listVersions() {
    LinksType links = new LinksType();
    // Gives "/api/0.5/schedules/pending". The two link names are exactly the two values
    // validateAndNormalizeVersion accepts.
    links.addItems(new LinkType().setName("pending").setHref(String.format("%s/%s", BASE_HREF, "pending")));
    links.addItems(new LinkType().setName("requested").setHref(String.format("%s/%s", BASE_HREF, "requested")));
    TsmResponse response = new TsmResponse();
    response.setLinks(links);
    return response;
  }

  /**
   * Get the schedules at /api/0.5/schedules/{pending|requested}
   *
   * @param idsToFilter
   *          - array of integers to filter the response by
   * @param orderBy
   *          - sorting for the response
   */
  @RequestMapping(value = "{version}", method = RequestMethod.GET)
  @ResponseStatus(HttpStatus.OK)
  public TsmResponse getSchedules(@PathVariable String version,
      @RequestParam(value = "ids", required = false) Integer[] idsToFilter,
      @RequestParam(value = "orderBy", required = false) String orderBy) throws Exception {
    // Rejects any other version before the service is called. A mixed-case value such as "Pending"
    // passes as "pending".
    String normalizedVersion = validateAndNormalizeVersion(version);
    List<ScheduleJob> scheduleJobList = m_scheduleJobService.getSchedules(normalizedVersion);

    TsmResponse response = new TsmResponse();
    // Collecting to a list and streaming again forces the factory conversion to run for every job
    // before filtering and sorting are applied.
    Stream<ScheduleJobType> scheduleJobTypeList = scheduleJobList.stream().map(ScheduleJobTypeFactory::buildScheduleJobType)
        .collect(Collectors.toList()).stream();

    // filter on the idstoFilter variable
    if (idsToFilter != null) {
      // Keeps only schedules whose id appears in the ids parameter. For ids=3,5 only jobs 3 and 5
      // remain. An empty array yields an empty result.
      scheduleJobTypeList = getIdFilteredSchedules(scheduleJobTypeList, idsToFilter);
    }
    // sort the job list with the correct orderBy
    if (orderBy != null) {
      // The orderBy check ignores case, so "NEXTRUN" and "nextRun" both select the next-run sort.
      if (orderBy.equalsIgnoreCase("nextRun")) {
        scheduleJobTypeList = sortByNextRun(scheduleJobTypeList);
      } else if (orderBy.equalsIgnoreCase("name")) {
        scheduleJobTypeList = sortByName(scheduleJobTypeList);
      } else {
        // Any orderBy other than nextRun or name fails the whole request, and the exception
        // carries the value that was given.
        throw new BadParameterException("errors.bad_request.detail.schedules.bad_orderBy", orderBy);
      }
    } else { // No order by provided, order the response by jobId by default
      // Exactly one sort runs per request. Without orderBy the result is ascending by job id.
      scheduleJobTypeList = sortByID(scheduleJobTypeList);
    }
    // convert list to scheduleJobTypeCollection
    response.setScheduleJobs(scheduleJobTypeList.collect(Collectors.toList()));
    return response;
  }

  /**
   * Get the schedule at /api/0.5/schedules/{pending|requested}/{scheduleJobId}
   */
  @RequestMapping(value = "{version}/{scheduleJobId}", method = RequestMethod.GET)
  public TsmResponse getSchedule(@PathVariable String version, @PathVariable int scheduleJobId) throws Exception {
    String normalizedVersion = validateAndNormalizeVersion(version);
    // Whatever the service returns for this version and id is converted as is; this method does no
    // lookup or not-found check of its own.
    ScheduleJob schedule = m_scheduleJobService.getSchedule(normalizedVersion, scheduleJobId);

    TsmResponse response = new TsmResponse();
    ScheduleJobType scheduleJobType = ScheduleJobTypeFactory.buildScheduleJobType(schedule);
    response.setScheduleJobType(scheduleJobType);
    return response;
  }

  // Returns the service's diff between two validated versions, keyed by job id with each value
  // converted to a view model. The HashMap keeps no key order.
  @RequestMapping(value = "{fromVersion}/diff/{toVersion}", method = RequestMethod.GET)
  public TsmResponse getScheduleDiff(@PathVariable String fromVersion, @PathVariable String toVersion) {

    String normalizedFromVersion = validateAndNormalizeVersion(fromVersion);
    String normalizedToVersion = validateAndNormalizeVersion(toVersion);
    Map<Integer, ScheduleJobType> scheduleDiff = new HashMap<Integer, ScheduleJobType>();

    m_scheduleJobService.diff(normalizedFromVersion, normalizedToVersion)
        .forEach((id, schedule) -> scheduleDiff.put(id, ScheduleJobTypeFactory.buildScheduleJobType(schedule)));

    TsmResponse res = new TsmResponse();
    res.setScheduleJobDiff(scheduleDiff);
    return res;
  }

  /**
   * Check that the schedule version is either pending or requested
   */
  private String validateAndNormalizeVersion(String version) {
    // Lowercasing makes the version check case-insensitive. The error still reports the caller's
    // original text.
    String normalizedVersion = version.toLowerCase();
    if (!normalizedVersion.equals("requested") && !normalizedVersion.equals("pending")) {
      throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
    }
    return normalizedVersion;
  }

  /**
   * Delete a schedule at /api/0.5/schedules/{scheduleJobId}
   */
  @RequestMapping(value = "{scheduleJobId}", method = RequestMethod.DELETE)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void deleteSchedule(@PathVariable int scheduleJobId) throws Exception {
    // The delete path has no version segment. It shares its pattern with the GET on {version}, and
    // the HTTP method keeps the two apart.
    m_scheduleJobService.deleteSchedule(scheduleJobId);
  }

  /**
   * Promote schedules at /api/0.5/schedules/promote
   */
  @RequestMapping(value = "promote", method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void promoteSchedules() throws Exception {
    // Takes no id or body and acts on the schedule set as a whole. The literal "promote" segment
    // is only mapped for POST.
    m_scheduleJobService.promoteSchedules();
  }

  /**
   * Revert schedules at /api/0.5/schedules/revert
   */
  @RequestMapping(value = "revert", method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void revertSchedules() throws Exception {
    // Like promote, it has no parameters and operates on the whole set through the service.
    m_scheduleJobService.revertSchedules();
  }

  /**
   * Suspend a schedule at /api/0.5/schedules/{scheduleJobId}/suspend
   */
  @RequestMapping(value = "{scheduleJobId}/suspend", method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void suspendSchedule(@PathVariable int scheduleJobId) throws Exception {
    // The job id must parse as an int for Spring to bind it, or the request fails before this
    // method runs.
    m_scheduleJobService.suspendSchedule(scheduleJobId);
  }

  /**
   * Resume a schedule at /api/0.5/schedules/{scheduleJobId}/resume
   */
  @RequestMapping(value = "{scheduleJobId}/resume", method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void resumeSchedule(@PathVariable int scheduleJobId) throws Exception {
    // Mirrors suspendSchedule, sending the same job id to the service's resume operation.
    m_scheduleJobService.resumeSchedule(scheduleJobId);
  }

  /**
   * Update a schedule's recurrence at /api/0.5/schedules/{scheduleJobId}/update
   */
  @RequestMapping(value = "{scheduleJobId}/update", method = RequestMethod.POST)
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void updateScheduleRecurrence(@PathVariable int scheduleJobId, @RequestBody(required = true) TsmRequest tsmRequest) throws Exception {
    // The body is required, and only its schedule info part is passed on; other fields of the
    // TsmRequest are ignored here.
    m_scheduleJobService.updateScheduleRecurrence(scheduleJobId, tsmRequest.getScheduleInfo());
  }

  /**
   * Filter schedules by the IDs provided
   */
  private Stream<ScheduleJobType> getIdFilteredSchedules(Stream<ScheduleJobType> schedules, Integer[] numbers) {
    // Each schedule's id is checked against the array by a linear scan, so the cost grows with the
    // number of ids times the number of schedules.
    return schedules.filter(x -> Arrays.asList(numbers).contains(x.getScheduleJobId()));
  }

  /**
   * Sort the schedules by suspended state, then by nextRunAt
   */
  private Stream<ScheduleJobType> sortByNextRun(Stream<ScheduleJobType> schedules) {
    // Orders first by the natural order of the suspended value. Schedules with the same suspended
    // value are then ordered by next run time.
    return schedules.sorted(Comparator.comparing(ScheduleJobType::getSuspended).thenComparing(ScheduleJobType::getNextRunAt));
  }

  /**
   * Sort the schedules by scheduleName
   */
  private Stream<ScheduleJobType> sortByName(Stream<ScheduleJobType> schedules) {
    // Case-insensitive by name, with unnamed schedules moved to the end. For example "alpha",
    // null, "Beta" sorts to alpha, Beta, null.
    return schedules.sorted(Comparator.comparing(ScheduleJobType::getScheduleName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
  }

  /**
   * Sort the schedules by jobID
   */
  private Stream<ScheduleJobType> sortByID(Stream<ScheduleJobType> schedules) {
    // Integer.compare avoids the overflow that subtracting ids could cause. For ids 7, 2, 5 the
    // order becomes 2, 5, 7.
    return schedules.sorted((x, y) -> Integer.compare(x.getScheduleJobId(), y.getScheduleJobId()));

  }

}
