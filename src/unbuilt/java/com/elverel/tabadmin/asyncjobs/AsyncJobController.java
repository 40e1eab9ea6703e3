package com.elverel.tabadmin.asyncjobs;

import com.elverel.tabadmin.agent.util.AgentHostInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.LeaderWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Coordinates the running of async jobs via a {@link LeaderWorker} in
 * coordination with {@link AsyncJobStore}.
 *
 * Job implementations are looked up in {@link JobRegistry}, which
 * contains all job types available to add to the queue.
 */
@Component
public class AsyncJobController implements LeaderWorker.ILeaderCallback, AsyncJobStore.IJobChangedCallback {
    private static Logger s_logger = LoggerFactory.getLogger(AsyncJobController.class);
    
    private final TabadminZNodeLayout m_paths;
    private final AsyncJobStore m_store;
    private final LeaderWorker m_leader;
    private final Semaphore m_semaphore;
    private final JobRegistry m_registry;
    private final AgentHostInfoProvider m_hostInfo;
    
    /**
     * Constructs the controller.
     * @param paths
     * @param zkConnection
     * @param store
     */
    @Autowired
    public AsyncJobController(
            TabadminZNodeLayout paths,
            ZooKeeperConnection zkConnection,
            AsyncJobStore store,
            JobRegistry registry,
            AgentHostInfoProvider hostInfo)
    {
        m_paths = paths;
        m_store = store;
        m_registry = registry;
        m_hostInfo = hostInfo;
        
        // Starts with one permit that is taken at once, so the leader loop blocks until jobChanged
        // releases it. Several releases before an acquire add up to several permits, which only
        // cause extra empty passes.
        m_semaphore = new Semaphore(1);
        m_semaphore.acquireUninterruptibly();

        // The store callback is registered before the leader starts, so job changes already
        // release the semaphore by the time leaderCallback runs.
        m_store.setCallback(this);
        // Leader election uses the async jobs node, so only one agent in the cluster runs jobs at
        // a time.
        m_leader = new LeaderWorker(zkConnection, m_paths.getAsyncJobsPath());
        m_leader.setCallback(this);
    }

    /**
     * Starts the controller
     */
    @PostConstruct
    public void start() {
        m_leader.start();
    }
    
    /**
     * Stops the controller.
     */
    @PreDestroy
    public void stop() {
        m_leader.stop();
    }
    
    /**
     * Called by {@link LeaderWorker} when this controller becomes the leader.
     * So runs jobs until is stopped.
     */
    @Override
    public void leaderCallback() {
        // Runs until a job is interrupted or the wait is interrupted; returning from this method
        // gives up leadership.
        for ( ; ; ) {
            AsyncJobType job = getJobToRun();
            
            if (job != null) {
                // Cannot be null here because getJobToRun already returned null for unknown types.
                IJobType jobImpl = m_registry.get(job.getJobType());
                
                boolean continueRunning = runJob(job, jobImpl);
                
                if (!continueRunning) {
                    s_logger.info("Giving up leadership");
                    return;
                }
            }
            else {
                s_logger.info("No runnable jobs.  Waiting");
            }
            
            try {
                // The first pass runs without waiting, and later passes wait for a change. Each
                // job update that runJob writes comes back through nodeUpdated and releases a
                // permit, so the next job usually starts without outside activity.
                m_semaphore.acquire();
            }
            catch(InterruptedException e) {
                s_logger.warn("Interrupted.  Giving up leadership");
                return;
            }
        }
    }
    
    /**
     * Gets the job to run.
     *
     * @return The job to run or null if none.
     */
    private AsyncJobType getJobToRun() {
       final int jobId = m_store.earliestIncompleteJobId();
       
       // Both an empty queue and an unreadable or unknown head job lead to a wait. An unknown-type
       // job at the head stays incomplete, so later jobs do not run while it is there.
       if (jobId < 0) {
           s_logger.info("No incomplete jobs");
           return null;
       }
       
       AsyncJobType job = m_store.read(jobId);
       
       if (job == null) {
           s_logger.warn("Read null job object for id " + jobId);
           return null;
       }
       
       String type = job.getJobType();
       
       IJobType impl = m_registry.get(type);
       
       if (impl == null) {
           s_logger.warn("Unknown job type " + type);
           return null;
       }
       
       return job;
    }
    
    /**
     * Runs the job if it's determined it can be run.  Invokes management callbacks to time
     * it and mark completion. 
     *
     * @param job The job to run.
     * @param impl The job implementation.
     * @return true if safe to continue running jobs, false if should give up leadership.
     */
    boolean runJob(AsyncJobType job, IJobType impl) {       
        boolean safeToContinue = true;
        job.setUpdatedAt(new Date());

        // Progress of 0 or more on an incomplete job means an earlier leader started it and
        // stopped before finishing, so it is closed as failed and not run again.
        if (AsyncJobStore.isStarted(job)) {
            // Never assign a crashed job.
            s_logger.error("Job {} of type {} previously ran, but did not finish.", job.getId(), job.getJobType());
            markComplete(job, false);
            job.setNotes("Previously ran, but did not finish.  Swept by " + m_hostInfo.getUniqueHostIdentifier());
        }
        else {
            // Setting progress to 0 first marks the job as started. If the job object is saved
            // before completion and this node dies, the next leader sweeps the job instead of
            // running it again.
            job.setProgress(0);
            job.setWorker(m_hostInfo.getUniqueHostIdentifier());

            try {
                s_logger.info("Running job {} of type {}", job.getId(), job.getJobType());
                impl.run(job);
                
                markComplete(job, true);
            }
            catch(InterruptedException e) {
                s_logger.error("Interrupted running job {} of type {}", job.getId(), job.getJobType(), e);
                // An interrupt stops the loop after this job's failure is recorded, so the
                // thread's interrupt is honoured.
                safeToContinue = false;
                markComplete(job, false);
                job.setNotes("Interrupted with message: " + e.getMessage());
            }
            catch(Exception e) {
                s_logger.error("Error running job {} of type {}", job.getId(), job.getJobType(), e);
                markComplete(job, false);
                job.setNotes("Failed with exception message: " + e.getMessage());
            }
        }

        try {
            // Saved in every branch so the completed state reaches ZooKeeper. Without this the job
            // would stay incomplete and be picked again.
            m_store.update(job);
        }
        catch(InterruptedException e) {
            s_logger.error("Interrupted saving job state");
            safeToContinue = false;
        }
        catch(Exception e) {
            // If we can't mark the job complete, we nonetheless have to
            // move onto the next.
            s_logger.error("Error writing job update", e);
        }

        return safeToContinue;
    }

    /**
     * Sets the job completed time and status.
     */
    private void markComplete(AsyncJobType job, boolean status)
    {
        // Sets progress to 100 as well as the time, and either one alone makes isComplete true.
        job.setCompletedAt(new Date());
        job.setProgress(100);
        job.setSuccess(status);
    }

    /**
     * Signals the {@link #leaderCallback} to check for new/changed jobs.
     */
    @Override
    public void jobChanged(int id) {
        // May run on the cache thread at any time, including when the loop is not waiting; the
        // permit then lets the next acquire return at once.
        m_semaphore.release();
    }
    
    /**
     * Noop.
     */
    @Override
    public void jobRemoved(int id) {
        // Not interested
    }
}
