package com.elverel.tabadmin.async;

import com.google.common.collect.ImmutableList;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.NonReportableException;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabadmin.AuthenticationException;
import com.elverel.tabadmin.cli.Console;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an asynchronous server job and polls it until it completes.
 */
public class AsyncJobDelegate {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(AsyncJobDelegate.class);
    /**
     * Static and set from outside; printed as the client log path when no controller log file is
     * available.
     */
    public static String S_FULL_LOG_PATH;

    private static final Duration DEFAULT_POLL_INTERVAL = Duration.ofMillis(1000);
    /**
     * Upper bound on the polling loop regardless of the requested job timeout; past it the loop
     * stops with the job still incomplete.
     */
    private static final Duration MAX_JOB_TIMEOUT = Duration.ofDays(2);

    private final ServerApi m_serverApi;
    private final IAsyncJobStrategy m_strategy;
    private final LocalizedString m_loc = LocalizedString.getInstance("tabadmin_cli_messages");

    public AsyncJobDelegate(ServerApi serverApi, IAsyncJobStrategy strategy) {
        this(serverApi, strategy, true);
    }

    public AsyncJobDelegate(ServerApi serverApi, IAsyncJobStrategy strategy, boolean showLogInfoOnFailure) {
        m_serverApi = serverApi;
        // Wraps the strategy so every failure also points the user to a server or client log file.
        m_strategy = showLogInfoOnFailure ? new FailureStrategy(strategy, m_serverApi) : strategy;
    }

    /**
     * Execute the configured type of asynchronous job
     * @param optionalPollInterval the interval configured to poll for async job updates,
     *    if different from the default.
     * @param optionalTimeout the timeout for the the configured operation, if different
     *    from the default.
     */
    public void execute(Optional<Duration> optionalPollInterval, Optional<Duration> optionalTimeout) {
        AsyncJobType asyncJob = null;
        boolean isJobQueued = false;
        boolean initialJobInfoPrinted = false;

        try {
            m_strategy.handleJobStarting();
            asyncJob = m_strategy.startAsyncJob(optionalTimeout);
            initialJobInfoPrinted = m_strategy.handleDisplayJobInfo(asyncJob);
            // A job still in Created state while another job is Running is reported as queued, and
            // polling later announces when it starts running.
            if (asyncJob.getStatus().equals(JobStatusType.Created) &&
                isOtherJobRunning(asyncJob.getId())) {
                isJobQueued = true;
                m_strategy.handleDisplayJobQueued(asyncJob);
            }
        } catch (AuthenticationException ex) {
            // Re-throw authentication failures unchanged
            throw ex;
        } catch (Exception e) {
            S_LOGGER.error("Exception occurred while starting the asynchronous job. Unable to determine if the job was started.", e);
            // asyncJob may still be null if starting threw, hence ofNullable.
            m_strategy.handleJobFailure(Optional.ofNullable(asyncJob));
            throw new ReportableException(e.getMessage(), e);
        }

        // Poll for server progress.
        Duration pollInterval = optionalPollInterval.isPresent() ? optionalPollInterval.get() : DEFAULT_POLL_INTERVAL;
        try {
            asyncJob = pollUntilJobComplete(asyncJob, pollInterval, isJobQueued, initialJobInfoPrinted);
        } catch (ReportableException re) {
            throw re;
        } catch (Exception e) {
            S_LOGGER.error("Exception occurred while polling the asynchronous job status. The job was started, but we are unable to determine its status.", e);
            // Poller bailed while the job was still running; end the progress line
            System.out.println();
            throw new ReportableException(m_loc.getString("asyncjob.general.lost_controller_connection"), e);
        }

        if (asyncJob.getStatus() == JobStatusType.Succeeded) {
            S_LOGGER.info("Asynchronous job {} completed successfully", asyncJob.getId());
            m_strategy.handleJobSuccess(asyncJob);
        } else if (asyncJob.getStatus() == JobStatusType.Failed) {
            S_LOGGER.error("Asynchronous job {} failed.", asyncJob.getId());
            m_strategy.handleJobFailure(Optional.of(asyncJob));
            throw new NonReportableException();
        } else if (asyncJob.getStatus() == JobStatusType.Cancelled) {
            S_LOGGER.error("Asynchronous job {} was cancelled.", asyncJob.getId());
            m_strategy.handleJobFailure(Optional.of(asyncJob));
            throw new NonReportableException();
        } else {
            // Reached when the two-day limit expires before the job completes.
            S_LOGGER.error("Poller stopped polling but asynchronous job {} hadn't finish running. Status: {}", asyncJob.getId(), asyncJob.getStatus());
            m_strategy.handleJobFailure(Optional.of(asyncJob));
            throw new NonReportableException();
        }
    }

    /**
     * Call the server's API to poll the progress of the asynchronous job.
     * @param job the current AsyncJobType object of the running job.
     * @param pollInterval the interval between successive polls to the server.
     * @param isQueued true if another job is currently running.
     * @param jobInfoPrinted true if job information has already been printed out.
     * @return the AsyncJobType object after the job is complete, or if the polling
     *   was stopped due to an error.
     */
    private AsyncJobType pollUntilJobComplete(AsyncJobType job, Duration pollInterval, boolean isQueued, boolean jobInfoPrinted) throws Exception {
        int id = job.getId();
        int progress = job.getProgress();
        JobStatusType status = job.getStatus();
        // Note messages are compared between polls so that a text change with the same percentage
        // still triggers an update.
        List<String> previousMessages = getMessages(job);
        S_LOGGER.info("Starting polling for async job status. Id={}, initial progress={}", id, progress);

        IAsyncJobPollingErrorStrategy pollingErrorStrategy = m_strategy.getPollingErrorStrategy();

        long currentTime = System.currentTimeMillis();
        long timeoutTime = currentTime + MAX_JOB_TIMEOUT.toMillis();
        // The job isn't complete, and we haven't timed out, so keep polling.
        while (!status.isComplete() && (currentTime < timeoutTime)) {
            // Sleeps before the first fetch as well, since the starting job state is already
            // known.
            Thread.sleep(pollInterval.toMillis());

            try {
                job = m_serverApi.getAsyncJob(id);
                status = job.getStatus();

                List<String> messages = getMessages(job);
                if (isQueued && status.equals(JobStatusType.Running)) {
                    // The queued job has started running
                    isQueued = false;

                    m_strategy.handleDisplayJobRunning(job);

                    // A queued job's info is shown again once it starts, whether or not it was
                    // printed before.
                    jobInfoPrinted = true;
                    m_strategy.handleDisplayJobInfo(job);
                } else if (!jobInfoPrinted && job.getJobTimeout() != null) {
                    // Job information has become available
                    jobInfoPrinted = true;

                    m_strategy.handleDisplayJobInfo(job);
                }

                if (shouldUpdateProgress(job, progress, previousMessages, messages)) {
                    progress = job.getProgress();
                    previousMessages = messages;
                    m_strategy.handleProgressUpdate(job);
                }

                pollingErrorStrategy.pollSucceeded();
            } catch (Exception ex) {
                // The error strategy either swallows the error so the loop retries, or rethrows to
                // end polling.
                pollingErrorStrategy.pollError(ex);
            }
            // The clock is read after each poll, so the loop can overrun the deadline by one poll
            // interval plus request time.
            currentTime = System.currentTimeMillis();
        }

        return job;
    }

    /**
     * Compose a list of all running jobs and determine if one of them are not ours
     * @return whether another job is currently running
     */
    private boolean isOtherJobRunning(int id) {
        // Only Running jobs other than ours count; other queued jobs do not.
        return m_serverApi.getActiveAsyncJobs().stream().anyMatch(
            x -> x.getStatus().equals(JobStatusType.Running) &&
                !x.getId().equals(id)
        );
    }

    /**
     * Determine whether a progress update should be printed to the console.
     *
     * The progress should be updated is any progress changes, any messages
     * changed, or if the job has become complete.
     */
    private static boolean shouldUpdateProgress(AsyncJobType job, int previousProgress, List<String> previousMessages, List<String> messages) {
        // A complete status always passes, so the final state reaches handleProgressUpdate even if
        // nothing else changed.
        return previousProgress != job.getProgress() ||
               !previousMessages.equals(messages) ||
               job.getStatus().isComplete();
    }

    private static List<String> getMessages(AsyncJobType job) {
        if (job.getDetailedProgress() != null && job.getDetailedProgress().getProgressNotes() != null) {
            return job.getDetailedProgress().getProgressNotes().stream().map(note -> {
                return note.getMessage();
            }).collect(Collectors.toList());
        } else {
            // An empty list, not null, so equals comparisons between polls work.
            return ImmutableList.of();
        }
    }

    /**
     * A strategy wrapper that delegates every call.
     *
     * After we have detected that a job has failed, we send a message to look at
     * the server or client logs, as applicable.
     */
    private static class FailureStrategy implements IAsyncJobStrategy {
        private final IAsyncJobStrategy m_delegate;
        private final ServerApi m_serverApi;

        public FailureStrategy(IAsyncJobStrategy delegate, ServerApi serverApi) {
            m_delegate = delegate;
            m_serverApi = serverApi;
        }

        @Override
        public AsyncJobType startAsyncJob(Optional<Duration> jobTimeout) {
            return m_delegate.startAsyncJob(jobTimeout);
        }

        @Override
        public void handleJobStarting() {
            m_delegate.handleJobStarting();
        }

        @Override
        public boolean handleDisplayJobInfo(AsyncJobType job) {
            return m_delegate.handleDisplayJobInfo(job);
        }

        @Override
        public void handleDisplayJobQueued(AsyncJobType job) {
            m_delegate.handleDisplayJobQueued(job);
        }

        @Override
        public void handleDisplayJobRunning(AsyncJobType job) {
            m_delegate.handleDisplayJobRunning(job);
        }

        @Override
        public void handleJobSuccess(AsyncJobType job) {
            m_delegate.handleJobSuccess(job);
        }

        @Override
        public void handleJobFailure(Optional<AsyncJobType> job) {
            m_delegate.handleJobFailure(job);
            // Blank lines around the log-file hint keep it apart from the delegate's failure
            // output.
            System.out.println();

            // If we were able to get the controller log file, point to that file.
            // Otherwise, point to the client log.
            Optional<String> controllerLogfile = m_serverApi.getControllerLogFile();
            if (controllerLogfile.isPresent()) {
                Console.error("see.server.logfile", controllerLogfile.get());
            } else {
                Console.error("see.client.logfile", AsyncJobDelegate.S_FULL_LOG_PATH);
            }
            System.out.println();
        }

        @Override
        public void handleProgressUpdate(AsyncJobType job) {
            m_delegate.handleProgressUpdate(job);
        }

        @Override
        public IAsyncJobPollingErrorStrategy getPollingErrorStrategy() {
            return m_delegate.getPollingErrorStrategy();
        }
    }
}
