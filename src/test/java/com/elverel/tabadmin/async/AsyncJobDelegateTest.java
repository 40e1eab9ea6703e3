/*
 * Tests AsyncJobDelegate against a local controller server whose handler scripts the answers. The
 * delegate starts a job through RecordingStrategy, polls the job's status over the ServerApi, and
 * reports the outcome to the strategy. The strategy records success and failure events as strings,
 * so each test can check exactly which callbacks ran. The cases are a poll error that passes, a
 * cancelled job, and a controller that cannot be reached.
 */
package com.elverel.tabadmin.async;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.commandline.commons.NonReportableException;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabadmin.cli.LocalControllerServer;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.cli.Session;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncJobDelegateTest {

    /**
     * A 10 ms poll interval keeps the polling loops short.
     */
    private static final Optional<Duration> FAST_POLL = Optional.of(Duration.ofMillis(10));

    @TempDir
    Path m_dir;

    @Test
    void pollsThroughATransientErrorUntilTheJobSucceeds() throws Exception {
        // Only two job answers are queued, Running and then Succeeded, so the test expects polling
        // to stop once Succeeded is seen.
        Iterator<JobStatusType> polls = List.of(JobStatusType.Running, JobStatusType.Succeeded).iterator();
        // A one-element array, because a lambda can change a captured local only through a holder
        // like this.
        boolean[] failedOnce = {false};
        try (LocalControllerServer server = LocalControllerServer.start(m_dir, exchange -> {
            // Requests for the active job list always get an empty list.
            if (exchange.getRequestURI().getPath().endsWith("/active")) {
                LocalControllerServer.respond(exchange, 200, new TsmResponse().setAsyncJobs(new ArrayList<>()));
            } else if (!failedOnce[0]) {
                failedOnce[0] = true;
                // The first job poll fails with 503 and no body, and the test expects the delegate
                // to keep polling after it.
                LocalControllerServer.respond(exchange, 503, null);
            } else {
                LocalControllerServer.respond(exchange, 200, new TsmResponse().setAsyncJob(job(polls.next())));
            }
        })) {
            RecordingStrategy strategy = new RecordingStrategy();

            new AsyncJobDelegate(server.newServerApi(new Session(Optional.empty())), strategy, false).execute(FAST_POLL, Optional.empty());

            // A single success event carrying the final status shows that the Running answer
            // produced neither a success nor a failure.
            assertEquals(List.of("success " + JobStatusType.Succeeded), strategy.m_events);
        }
    }

    @Test
    void cancelledJobIsReportedAsAFailure() throws Exception {
        try (LocalControllerServer server = LocalControllerServer.start(m_dir, exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/active")) {
                LocalControllerServer.respond(exchange, 200, new TsmResponse().setAsyncJobs(new ArrayList<>()));
            } else {
                // Every job poll answers Cancelled.
                LocalControllerServer.respond(exchange, 200, new TsmResponse().setAsyncJob(job(JobStatusType.Cancelled)));
            }
        })) {
            RecordingStrategy strategy = new RecordingStrategy();

            // A cancelled job must end in a NonReportableException and exactly one failure event.
            assertThrows(NonReportableException.class, () -> new AsyncJobDelegate(
                    server.newServerApi(new Session(Optional.empty())), strategy, false).execute(FAST_POLL, Optional.empty()));
            assertEquals(List.of("failure"), strategy.m_events);
        }
    }

    @Test
    void lostControllerEndsPollingWithReportableError() throws Exception {
        // No controller answers here; the job itself comes from the strategy, so only the
        // delegate's calls to the controller fail.
        ServerApi api = LocalControllerServer.newUnreachableServerApi();
        RecordingStrategy strategy = new RecordingStrategy();
        // Running rather than the default Created, so the job counts as already started, which the
        // expected message states.
        strategy.m_startStatus = JobStatusType.Running;

        ReportableException ex = assertThrows(ReportableException.class,
                () -> new AsyncJobDelegate(api, strategy, false).execute(FAST_POLL, Optional.empty()));
        assertEquals("The job was started, but the connection to the controller was lost and its status is unknown.", ex.getMessage());
    }

    private static AsyncJobType job(JobStatusType status) {
        AsyncJobType job = new AsyncJobType();
        // Id 7 and progress 0 are the same for every scripted job; only the status varies.
        job.setId(7);
        job.setStatus(status);
        job.setProgress(0);
        return job;
    }

    private static final class RecordingStrategy implements IAsyncJobStrategy {
        private final List<String> m_events = new ArrayList<>();
        /**
         * The status of the job that startAsyncJob returns; Created unless a test sets another.
         */
        private JobStatusType m_startStatus = JobStatusType.Created;

        @Override
        public AsyncJobType startAsyncJob(Optional<Duration> jobTimeout) {
            return job(m_startStatus);
        }

        @Override
        public void handleJobStarting() {
        }

        @Override
        public void handleJobSuccess(AsyncJobType job) {
            m_events.add("success " + job.getStatus());
        }

        @Override
        public void handleJobFailure(Optional<AsyncJobType> job) {
            m_events.add("failure");
        }

        @Override
        public void handleProgressUpdate(AsyncJobType job) {
        }

        @Override
        public IAsyncJobPollingErrorStrategy getPollingErrorStrategy() {
            return getPollingErrorStrategyImpl();
        }
    }
}
