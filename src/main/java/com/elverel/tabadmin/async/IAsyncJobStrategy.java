package com.elverel.tabadmin.async;

import com.elverel.tabadmin.cli.Console;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Optional;

/**
 * The strategy to execute an asynchronous job operation.
 */
public interface IAsyncJobStrategy {
    /**
     * Start the job.
     * @param jobTimeout
     * @return an AsyncJobType for polling the job status.
     */
    AsyncJobType startAsyncJob(Optional<Duration> jobTimeout);

    /**
     * Callback when we're beginning to start the job.
     */
    void handleJobStarting();

    /**
     * Callback to display info about the job.
     * @param job The job to display information about.
     * @return true if information is printed out. false if no information was available to print.
     */
    default boolean handleDisplayJobInfo(AsyncJobType job) {
        // Returns false until the server reports a timeout, so the poller keeps trying to print
        // the info on later polls.
        if (job == null || job.getId() == null || job.getJobTimeout() == null) {
            return false;
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            // The timeout is in seconds; e.g. 5400 shows as "90" and 100 as "1.67".
            String jobTimeoutMinutes = df.format(job.getJobTimeout() / 60.0);
            // Display the job id and its timeout in minutes so the user knows
            // how long to expect to wait before timing out.
            Console.infoLoc("asyncjob.general.info",
                            job.getId(),
                            jobTimeoutMinutes);
            return true;
        }
    }

    /**
     * Callback to display the job status of queued.
     */
    default void handleDisplayJobQueued(AsyncJobType job) {
        Console.infoLoc("asyncjob.general_status.queued", job.getId());
    }

    /**
     * Callback to display the job status of running.
     */
    default void handleDisplayJobRunning(AsyncJobType job) {
        Console.infoLoc("asyncjob.general_status.running", job.getId());
    }

    /**
     * Callback when the job finishes successfully.
     * @param job the AsyncJobType for the job.
     */
    void handleJobSuccess(AsyncJobType job);

    /**
     * Callback when the job fails.
     * @param job the AsyncJobType for the job.
     */
    void handleJobFailure(Optional<AsyncJobType> job);

    /**
     * Callback when the job's progress is updated.
     * @param job the AsyncJobType for the job.
     */
    void handleProgressUpdate(AsyncJobType job);

    default void handleJobFailureImpl(Optional<AsyncJobType> job) {
        handleJobFailureImpl(job, null);
    }

    /**
     * Implementation of handleJobFailure, allowing a custom description.
     * @param job the AsyncJobType for the job.
     * @param text the resource key of an error to display before the job's
     *   own messages, or null for none.
     * @param data the arguments for the resource text.
     */
    default void handleJobFailureImpl(Optional<AsyncJobType> job, String text, Object... data) {
        System.out.println();

        // The text is a resource key, formatted with data.
        if (text != null) {
            Console.error(text, data);
        }
        if (job.isPresent()) {
            AsyncJobType jobValue = job.get();
            String statusMessage = jobValue.getStatusMessage();
            if (statusMessage != null) {
                Console.infoString(statusMessage);
            }
            // getErrorMessages is iterated without a null check.
            for (String errorMessage : jobValue.getErrorMessages()) {
                Console.errorString(errorMessage);
            }
        }
    }

    /**
     * @return the polling error strategy to be used.
     */
    IAsyncJobPollingErrorStrategy getPollingErrorStrategy();

    /**
     * Default polling error strategy implementation.
     * @return the polling error strategy to be used.
     */
    default IAsyncJobPollingErrorStrategy getPollingErrorStrategyImpl() {
        return new ByCountAsyncJobPollingErrorStrategy();
    }
}
