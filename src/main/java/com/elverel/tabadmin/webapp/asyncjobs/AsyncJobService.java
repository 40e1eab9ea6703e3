/*
 * Runs queued asynchronous jobs one at a time from a persistent store, records each job's outcome
 * and lets callers cancel jobs. One loop does the work. It runs either on its own thread or, with
 * the ControllerHA feature on, inside leaderCallback. Each pass picks the earliest incomplete job,
 * runs it on a one-thread executor under a timeout and writes the result back to the store. It
 * then blocks on a semaphore that each jobAdded callback releases. Status reads and writes happen
 * while holding the store's monitor, which cancelJob and isJobCancelable also take, so a cancel
 * and the start of a run see the same status.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.LeaderWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.util.SevereThrowableHandler;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsyncJobService implements LeaderWorker.ILeaderCallback, AsyncJobStore.IJobChangedCallback {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(AsyncJobService.class);

    private final TabadminZNodeLayout m_paths;
    private final AsyncJobStore m_store;
    private final LeaderWorker m_leader;
    /**
     * Starts with no free permits (one is created and the constructor takes it). Each jobAdded
     * adds one and each loop pass takes one, so surplus permits only cause extra passes that
     * recheck the store.
     */
    private final Semaphore m_semaphore;
    private final JobRegistry m_registry;
    private final NodeInfoProvider m_hostInfo;
    /**
     * A single thread, so at most one job body runs at a time; shutdownNow in stop interrupts it.
     */
    private final ExecutorService m_jobExecutor;
    /**
     * Used only when ControllerHA is off; otherwise the loop runs on whatever thread calls
     * leaderCallback.
     */
    private final ExecutorService m_jobLoopExecutor;
    /**
     * Futures of submitted jobs keyed by job id. The map is synchronized because the loop thread
     * adds and removes entries while cancelJob callers remove them from other threads.
     */
    private final Map<Integer, Future<Void>> m_futures;
    private final IConfiguration m_config;
    private final TSMTelemetryReporter m_telemetryReporter;
    private final JobStepRunner m_jobStepRunner;

    @Autowired
    public AsyncJobService(TabadminZNodeLayout paths,
            ZooKeeperConnection zkConnection,
            AsyncJobStore store,
            JobRegistry registry,
            List<JobType> jobTypes,
            NodeInfoProvider hostInfo,
            IConfiguration config,
            TSMTelemetryReporter telemetryReporter,
            JobStepRunner jobStepRunner) {
        m_paths = paths;
        m_store = store;
        m_registry = registry;
        // A null or empty list leaves the injected registry as it is; otherwise each job type is
        // put under its getType key.
        if (jobTypes != null && !jobTypes.isEmpty()) {
            jobTypes.forEach(job -> m_registry.put(job.getType(), job));
        }
        m_hostInfo = hostInfo;
        m_semaphore = new Semaphore(1);
        // Takes the only permit so that the loop's first acquire blocks until a job is added.
        m_semaphore.acquireUninterruptibly();

        m_store.setCallback(this);

        m_leader = new LeaderWorker(zkConnection, m_paths.getAsyncJobsPath());
        m_leader.setCallback(this);

        m_jobExecutor = Executors.newSingleThreadExecutor();
        m_jobLoopExecutor = Executors.newSingleThreadExecutor();
        m_futures = Collections.synchronizedMap(new HashMap<>());
        m_config = config;
        m_telemetryReporter = telemetryReporter;
        m_jobStepRunner = jobStepRunner;
    }

    /**
     * Reads the feature flags once; both default to false when the property is absent.
     */
    @PostConstruct
    public void start() {
        if (m_config.getProperty(
                "features.TsmExtendedJobProgress", Boolean.class, false)) {
            m_jobStepRunner.setExtendedJobProgress(true);
        }
        if (m_config.getProperty("features.ControllerHA", Boolean.class, false)) {
            // Use LeaderWorker to ensure that we are the only one running the jobLoop
            m_leader.start();
        } else {
            // Perform job loop not in highly available mode
            m_jobLoopExecutor.submit(() -> performJobLoop(false));
        }
    }

    @PreDestroy
    public void stop() {
        // shutdownNow interrupts the loop thread, whose blocked semaphore acquire then throws and
        // ends the loop. It also interrupts any running job body.
        m_leader.stop();
        m_jobLoopExecutor.shutdownNow();
        m_jobExecutor.shutdownNow();
    }

    /**
     * Returns only when runJob reports an interrupt or the semaphore wait is interrupted; the
     * controllerHA flag only changes the log text.
     */
    private void performJobLoop(boolean controllerHA) {
        while (true) {
            // A null job, unreadable or of unknown type (which getJobToRun fails), is not run:
            // the loop waits for the next jobAdded and then picks the earliest incomplete id.
            AsyncJobType job = getJobToRun();
            if (job != null) {
                // The type was already found in the registry by getJobToRun, so impl is not null
                // here.
                boolean keepRunning = runJob(job, m_registry.get(job.getJobType()));
                if (!keepRunning) {
                    String msg =
                        controllerHA
                            ? "Giving up leadership"
                            : "Exiting job loop";
                    S_LOGGER.info(msg);
                    return;
                }
            } else {
                S_LOGGER.info("No runnable jobs. Waiting");
            }

            try {
                // Example: if two jobs are added while one runs, two permits are pending, so the
                // loop makes two more passes before it blocks.
                m_semaphore.acquire();
            } catch (InterruptedException e) {
                String msg =
                    controllerHA
                        ? "Interrupted. Giving up leadership"
                        : "Interrupted. Exiting job loop";

                S_LOGGER.warn(msg);
                return;
            }
        }
    }

    @Override
    public void leaderCallback() {
        performJobLoop(true);
    }

    /**
     * Returns null when the store reports no incomplete job (a negative id), when the stored job
     * reads as null, or when its type is not registered.
     */
    private AsyncJobType getJobToRun() {
        int jobId = m_store.earliestIncompleteJobId();
        if (jobId < 0) {
            S_LOGGER.trace("No incomplete jobs");
            return null;
        }
        AsyncJobType job = m_store.read(jobId);
        if (job == null) {
            S_LOGGER.warn("Read null job object for id "+jobId);
            return null;
        }

        String type = job.getJobType();
        JobType impl = m_registry.get(type);
        if (impl == null) {
            S_LOGGER.warn("Unknown job type "+type);
            // Failed so that it no longer is the earliest incomplete job and the jobs after it run.
            updateJobStatus(job, "job.general_status.error", Collections.emptyList(), JobStatusType.Failed)
                    .ifPresent(e -> Thread.currentThread().interrupt());
            // If the Failed write was interrupted, the interrupt flag set above makes the loop's
            // next semaphore acquire throw, so the loop still ends.
            return null;
        }

        return job;
    }

    /**
     * Returns false only when a status write or the wait for the job was interrupted. Failures,
     * timeouts, cancellations and already-completed jobs all return true, and the loop continues.
     */
    boolean runJob(AsyncJobType job, JobType impl) {
        Optional<InterruptedException> interrupted = Optional.empty();
        job.setUpdatedAt(new Date());
        // A job marked started but still incomplete was left by an earlier run that never
        // finished. It is marked Failed rather than rerun.
        if (job.isStarted()) {
            S_LOGGER.error("Job {} of type {} previously ran, but did not finish.", job.getId(), job.getJobType());
            interrupted = updateJobStatus(job,
                    "job.general_status.error",
                    Collections.emptyList(),
                    JobStatusType.Failed);
        } else {
            Duration jobTimeout = setUserTimeoutOrFallbackToDefault(job, impl);
            try {
                S_LOGGER.info("Running job {} of type {}", job.getId(), job.getJobType());
                // This is submitted within a synchronized block to avoid a race condition
                // if the job finishes "instantly" and the following line fails.
                Future<Void> jobFuture = null;
                synchronized (m_store) {
                    // The job is reread under the same lock cancelJob takes. If it was cancelled
                    // after getJobToRun read it, it is skipped here and never submitted.
                    AsyncJobType currentJobInfo = m_store.read(job.getId());
                    if (currentJobInfo.getStatus().isComplete()) {
                        S_LOGGER.info("Job {} of type {} was already completed.", job.getId(), job.getJobType());
                        return true;
                    }
                    // updateTotalSteps rethrows store failures as unchecked exceptions. Those
                    // reach the catch below and mark the job Failed.
                    updateTotalSteps(job, impl.getTotalSteps(job));
                    // Records the effective timeout, so a job that had none now shows the default,
                    // for example 3600 for a 3600-second default.
                    job.setJobTimeout((int) jobTimeout.getSeconds());
                    job.setProgress(0);
                    job.setWorker(m_hostInfo.getUniqueNodeIdentifier());
                    interrupted = updateJobStatus(job,
                        "job.general_status.running",
                        Collections.emptyList(),
                        JobStatusType.Running);
                    if (interrupted.isPresent()) {
                        throw interrupted.get();
                    }

                    jobFuture = m_jobExecutor.submit(() -> {
                            impl.run(job);
                            return null;
                        });
                    m_futures.put(job.getId(), jobFuture);
                }

                // The "get" is outside of the synchronized lock so that cancelJob can still acquire it
                S_LOGGER.info("Waiting up to {} seconds for job {} to finish.",
                        jobTimeout.getSeconds(), job.getId());
                // Throws TimeoutException after the limit, CancellationException if cancelJob
                // cancelled the future, ExecutionException wrapping whatever the job threw, or
                // InterruptedException if this thread is interrupted.
                jobFuture.get(jobTimeout.getSeconds(), TimeUnit.SECONDS);
                // status should be Succeeded unless job set it to something else
                JobStatusType jobStatus =
                        job.getStatus() != JobStatusType.Failed ? JobStatusType.Succeeded : job.getStatus();
                String messageKey =
                        jobStatus == JobStatusType.Succeeded ?
                                "job.general_status.success" :
                                "job.general_status.error";
                interrupted = updateJobStatus(job,
                        messageKey,
                        Collections.emptyList(),
                        jobStatus);
                if (!interrupted.isPresent() &&
                    jobStatus == JobStatusType.Succeeded &&
                    job.getProgress() != 100) {
                    S_LOGGER.warn("Job {} succeeded, but progress was set to {}",
                                  job.getId(), job.getProgress());
                }
                if (!interrupted.isPresent() &&
                        jobStatus == JobStatusType.Succeeded &&
                        !job.getDetailedProgress().getDoneSteps().equals(job.getDetailedProgress().getTotalSteps())) {
                    S_LOGGER.warn("Job {} succeeded, but the completed steps were {} out of {}",
                            job.getId(), job.getDetailedProgress().getDoneSteps(), job.getDetailedProgress().getTotalSteps());
                }

            } catch (Throwable t) {
                // On a timeout the job is still running, and the finally below interrupts it and
                // drops its map entry.
                interrupted = handleRunJobException(t, job, jobTimeout);
                SevereThrowableHandler.terminateProcessOnError(t);
            } finally {
                // Cleanup of the job's Future
                cancelFutureForJob(job.getId());
            }
        }

        return !interrupted.isPresent();
    }

    /**
     * Example: a job timeout of 600 gives a 600-second Duration; null defers to the job type's
     * default.
     */
    private Duration setUserTimeoutOrFallbackToDefault(AsyncJobType job, JobType impl)
    {
        // If the user supplied a specific job timeout, start with that. Otherwise,
        // use the default job timeout.
        return job.getJobTimeout() != null ?
                Duration.ofSeconds(job.getJobTimeout()) : impl.getDefaultTimeout(job);
    }

    /**
     * Maps a failure of runJob to a stored status. It returns the InterruptedException for an
     * interrupt, and otherwise whatever the status write returns.
     */
    private Optional<InterruptedException> handleRunJobException(Throwable throwable, AsyncJobType job, Duration jobTimeout) {
        if (throwable instanceof InterruptedException) {
            // We want a stack trace for this at the end of it
            // if we got interrupted
            S_LOGGER.error("Interrupted while running job {} of type {}",
                    job.getId(), job.getJobType(), throwable);
            updateJobStatus(job,
                    "job.general_status.interrupted",
                    Collections.emptyList(),
                    JobStatusType.Failed, throwable);
            // Returned even when the status write succeeded, so an interrupt always ends the job
            // loop.
            return Optional.of((InterruptedException) throwable);
        } else if (throwable instanceof TimeoutException) {
            // Timeout running job.
            S_LOGGER.error("Timed out after {} seconds running job {} of type {}",
                    jobTimeout.getSeconds(),
                    job.getId(),
                    job.getJobType(),
                    throwable);
            // The message data is the limit in seconds, for example ["600"].
            return updateJobStatus(job,
                    "job.general_status.timeout",
                    ImmutableList.of(String.valueOf(jobTimeout.getSeconds())),
                    JobStatusType.Failed, throwable);
        } else if (throwable instanceof CancellationException) {
            S_LOGGER.info("Job {} of type {} was cancelled.", job.getId(), job.getJobType());
            return updateJobStatus(job,
                    "job.general_status.cancelled",
                    null,
                    JobStatusType.Cancelled, throwable);
        } else {
            // Exceptions thrown by the job reach here wrapped in ExecutionException, so the root
            // cause is checked to find the job's own exception.
            Throwable rootCause = Throwables.getRootCause(throwable);
            if (rootCause instanceof ResourceNotFoundException) {
                ResourceNotFoundException rnfe = (ResourceNotFoundException) rootCause;
                S_LOGGER.error("Resource not found for job {} of type {} with detail key {} and detail params {}",
                        job.getId(), job.getJobType(), rnfe.getDetailKey(), rnfe.getParams(), rnfe);
                String detailKey = rnfe.getDetailKey();
                List<String> detailParams = new ArrayList<String>();
                if (rnfe.getParams() != null) {
                    for (Object o : rnfe.getParams()) {
                        // Each detail parameter is turned into a string; a null element becomes
                        // "null".
                        detailParams.add(String.valueOf(o));
                    }
                }
                return updateJobStatus(job,
                        detailKey,
                        detailParams,
                        JobStatusType.Failed, throwable);
            } else {
                // Example: an IllegalStateException thrown inside the job stores message data
                // ["IllegalStateException"].
                String rootCauseClassName = rootCause != null ? rootCause.getClass().getSimpleName() : "null";
                S_LOGGER.error("Error running job {} of type {}",
                        job.getId(), job.getJobType(), throwable);
                return updateJobStatus(job,
                        "job.general_status.error",
                        Collections.singletonList(rootCauseClassName),
                        JobStatusType.Failed, throwable);
            }
        }
    }

    /**
     * Leaves a completed job alone. It throws LateCancellationException when the job has started
     * and its type can't be cancelled mid-run, and rethrows an interrupted status write. Cancelled
     * is written onto the caller's jobInfo, not onto the reread copy.
     */
    public void cancelJob(AsyncJobType jobInfo) throws Exception {
        S_LOGGER.info("Cancelling job {} of type {}", jobInfo.getId(), jobInfo.getJobType());
        synchronized (m_store) {
            AsyncJobType currentJobInfo = m_store.read(jobInfo.getId());
            if (currentJobInfo.getStatus().isComplete()) {
                S_LOGGER.info("Job {} of type {} was already completed. No need to cancel",
                        jobInfo.getId(), jobInfo.getJobType());
                return;
            }
            if (currentJobInfo.isStarted()) {
                JobType jobType = m_registry.get(jobInfo.getJobType());
                // Started here means runJob has passed its own locked recheck, so only the type's
                // setting can allow the cancel.
                if (!jobType.isCancellationSupportedWhileRunning()) {
                    throw new LateCancellationException();
                }
            }
            // If runJob later rereads this job under the lock, it sees Cancelled and skips it.
            Optional<InterruptedException> interrupted = updateJobStatus(jobInfo,
                    "job.general_status.cancelled",
                    null,
                    JobStatusType.Cancelled);
            if (interrupted.isPresent()) {
                throw interrupted.get();
            }
        }
        // Cancel the Future in case this is running
        cancelFutureForJob(jobInfo.getId());
    }

    /**
     * The entry is removed in every case. cancel(true) interrupts a running job, which makes
     * runJob's get throw CancellationException and write Cancelled again.
     */
    private void cancelFutureForJob(int jobId) {
        Future<Void> future = m_futures.remove(jobId);
        if (future != null && !future.isDone()) {
            S_LOGGER.info("Cancelling Future for job " + jobId);
            // true -> interrupt job if it was running
            future.cancel(true);
        }
    }

    /**
     * Uses the same checks as cancelJob: false when complete, true when not yet started, otherwise
     * the job type decides.
     */
    public boolean isJobCancelable(AsyncJobType asyncJob) {
        synchronized (m_store) {
            AsyncJobType currentJobInfo = m_store.read(asyncJob.getId());
            if (currentJobInfo.getStatus().isComplete()) {
                return false;
            }
            if (!currentJobInfo.isStarted()) {
                // Job has not started
                return true;
            }
            return m_registry.get(currentJobInfo.getJobType()).isCancellationSupportedWhileRunning();
        }
    }

    private Optional<InterruptedException> updateJobStatus(
            AsyncJobType job,
            String messageKey,
            List<String> messageData,
            JobStatusType jobStatus) {
        return updateJobStatus(job, messageKey, messageData, jobStatus, null);
    }

    /**
     * Sets the message and status, and for complete statuses also the completion time and progress
     * 100, then saves. An interrupted save is returned and skips the log and telemetry. Any other
     * save failure is only logged, and the method carries on as if the save worked.
     */
    private Optional<InterruptedException> updateJobStatus(
            AsyncJobType job,
            String messageKey,
            List<String> messageData,
            JobStatusType jobStatus,
            Throwable throwable) {
        job.setStatusMessageKey(messageKey);
        job.setStatusMessageData(messageData);
        job.setStatus(jobStatus);
        if (jobStatus.isComplete()) {
            job.setCompletedAt(new Date());
            job.setProgress(100);
        }
        try {
            // Often called from inside runJob's or cancelJob's block on the same monitor; Java
            // monitors are reentrant, so this does not deadlock.
            synchronized (m_store) {
                m_store.update(job);
            }
        } catch (InterruptedException ex) {
            S_LOGGER.error("Interrupted saving job state");
            return Optional.of(ex);
        } catch (Exception ex) {
            S_LOGGER.error("Error writing job update", ex);
        }
        S_LOGGER.info("Updated status for job " + job.getId() + " of type " + job.getJobType() + " to " + jobStatus);
        reportJobsEventSafe(job, throwable);
        return Optional.empty();
    }

    /**
     * Sends telemetry only for complete statuses. Reporting errors are logged and never reach the
     * job flow.
     */
    private void reportJobsEventSafe(AsyncJobType job, Throwable throwable) {
        try {
            if (job.getStatus().isComplete()) {
                m_telemetryReporter.reportEventOnPremOnly(TSMEventGenerator.generateJobsEvent(job, throwable));
            }
        } catch (Exception ex) {
            S_LOGGER.warn("Error writing to TSMTelemetryReporter", ex);
        }
    }

    /**
     * Called only inside runJob's locked block. Unchecked failures are rethrown as they are, and
     * checked ones are wrapped in RuntimeException.
     */
    private void updateTotalSteps(AsyncJobType jobInfo, int totalSteps) {
        jobInfo.getDetailedProgress().setTotalSteps(totalSteps);
        try{
            m_store.update(jobInfo);
        } catch (Exception e) {
            S_LOGGER.error("Failed to update async job {} with totalSteps: {}", jobInfo.getId(), totalSteps, e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    public void jobAdded(int id) {
        // The only store callback that acts; it wakes the job loop so the new job is picked up.
        m_semaphore.release();
    }

    public void jobChanged(int id) {
    }

    public void jobRemoved(int id) {
    }
}
