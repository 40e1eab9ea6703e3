package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.service.hosts.HostIdentifiers;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/*
 * REST interface controller for Server Restart API
 *
 *              /api/0.5
 *
 * JSON example:
 *
 *              curl -L -u user1:password -X POST "http://localhost:443/api/0.5/enable"
 *
 * XML example:
 *
 *              curl -L -i -u user1:password -X POST -H 'Accept: application/xml' "http://localhost:443/api/0.5/enable"
 *              (Note: If no accept header is supplied, the default handler for the spring converter is used.)
 */

@RestController
@RequestMapping(value = "/api/0.5", produces = { "application/xml", "application/json" })
public class RestartController {
  // Class-level logger for this controller.
  private static Logger s_logger = LoggerFactory.getLogger(RestartController.class);

  private final AsyncJobStore m_asyncJobStore;

  @Autowired
  public RestartController(AsyncJobStore asyncJobStore) {
    m_asyncJobStore = asyncJobStore;
  }

  /**
   * POST /enable command will start tableau services.
   */
  @RequestMapping(value = "enable", method = RequestMethod.POST)
  public ResponseEntity<TsmResponse> enableServices(
      @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout) throws Exception {
    AsyncJobType startJob;

    startJob = m_asyncJobStore.create(JobDefinitions.StartServerJob.toString(), Optional.ofNullable(jobTimeout));
    return AsyncJobUtils.makeAsyncJobResponse("0.5", startJob, ImmutableMap.of());
  }

  /**
   * POST /disable command will stop tableau services, optionally ignoring the status of the given nodes.
   */
  @RequestMapping(value = "disable", method = RequestMethod.POST)
  public ResponseEntity<TsmResponse> disableServices(
      @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
      @RequestParam(value = "ignoreNodeStatus", required = false) Set<String> ignoreNodeStatus) throws Exception {

    // With no ignoreNodeStatus values, an empty set is passed so the stop job always receives one
    // argument.
    Set<HostIdentifier> hostsToIgnore = Collections.emptySet();
    if (ignoreNodeStatus != null && !ignoreNodeStatus.isEmpty()) {
      // Converts the raw request strings to host identifiers. Failures in that conversion
      // propagate to the caller before any job is created.
      hostsToIgnore = HostIdentifiers.stringsToSet(ignoreNodeStatus);
    }

    // The ignore set is the stop job's only positional argument. Its position must match what
    // StopServerJob expects.
    AsyncJobType stopJob = m_asyncJobStore.create(
        JobDefinitions.StopServerJob.toString(),
        ImmutableList.of(hostsToIgnore),
        Optional.ofNullable(jobTimeout));

    return AsyncJobUtils.makeAsyncJobResponse("0.5", stopJob, ImmutableMap.of());
  }

  /**
   * POST /restart command will restart tableau services.
   */
  @RequestMapping(value = "restart", method = RequestMethod.POST)
  public ResponseEntity<TsmResponse> restartServices(
      @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout) throws Exception {
    AsyncJobType restartJob = m_asyncJobStore.create(JobDefinitions.RestartServerJob.toString(), Optional.ofNullable(jobTimeout));

    return makeAsyncJobResponse(restartJob);
  }

  /**
   * POST /reset command will start a server reset job, optionally deleting all active user sessions.
   */
  @RequestMapping(value = "reset", method = RequestMethod.POST)
  public ResponseEntity<TsmResponse> resetServer(
      @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
      @RequestParam(value = "deleteAllActiveUserSessions", required = false, defaultValue = "false") boolean deleteAllActiveUserSessions)
      throws Exception {
    // A primitive boolean with default false, so the reset job always gets an explicit value,
    // never null.
    List<Object> args = Arrays.asList(new Object[] { deleteAllActiveUserSessions });

    AsyncJobType resetJob = m_asyncJobStore.create(JobDefinitions.ResetServerJob.toString(), args, Optional.ofNullable(jobTimeout));

    return makeAsyncJobResponse(resetJob);
  }

  // Package-visible so tests can build the same versioned "0.5" async response used by restart and
  // reset.
  @VisibleForTesting
  ResponseEntity<TsmResponse> makeAsyncJobResponse(AsyncJobType job) throws URISyntaxException {
    return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
  }
}
