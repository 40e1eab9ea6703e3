package com.elverel.tabadmin.async;

import com.elverel.tabadmin.cli.Console;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * A special-purpose strategy for interacting with an
 * asynchronous job that has already started.
 *
 * This strategy uses the ServerApi to fetch all available job information
 * and then delegates to the correct strategy for this job.
 */
public class ReconnectStrategy implements IAsyncJobStrategy {
    private final ServerApi m_serverApi;
    private final Optional<Integer> m_jobId;
    /**
     * Set in startAsyncJob; methods other than handleJobStarting and handleJobFailure must not be
     * called before it, or they hit a null delegate.
     */
    private IAsyncJobStrategy m_delegate;
    private final BiFunction<ServerApi, AsyncJobType, IAsyncJobStrategy> m_targetStrategyFactory;

    public ReconnectStrategy(ServerApi serverApi, Optional<Integer> jobId, BiFunction<ServerApi, AsyncJobType, IAsyncJobStrategy> targetStrategyFactory) {
        m_serverApi = serverApi;
        m_jobId = jobId;
        m_targetStrategyFactory = targetStrategyFactory;
    }

    @Override
    public AsyncJobType startAsyncJob(Optional<Duration> jobTimeout) {
        // If a job ID was given, use it; otherwise, grab the latest one.
        AsyncJobType asyncJob = m_jobId.isPresent() ?
                m_serverApi.getAsyncJob(m_jobId.get()) :
                m_serverApi.getLatestAsyncJob();

        // The job has been fetched; use it to determine which strategy should
        // be used for the remainder of this process.
        m_delegate = m_targetStrategyFactory.apply(m_serverApi, asyncJob);

        // The strategy has been chosen; use it to print out the job's current progress.
        m_delegate.handleProgressUpdate(asyncJob);

        // ...and return, so polling can continue using the delegate.
        return asyncJob;
    }

    @Override
    public void handleJobStarting() {
        Console.infoLoc("asyncjob.reconnect.starting");
    }

    @Override
    public void handleJobSuccess(AsyncJobType job) {
        m_delegate.handleJobSuccess(job);
    }

    @Override
    public void handleJobFailure(Optional<AsyncJobType> job) {
        // The delegate is null when fetching the job failed inside startAsyncJob.
        if (m_delegate != null) {
            m_delegate.handleJobFailure(job);
        } else {
            // There was some problem fetching a job, so no strategy was chosen.
            Console.infoLoc("asyncjob.reconnect.failure");
        }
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
