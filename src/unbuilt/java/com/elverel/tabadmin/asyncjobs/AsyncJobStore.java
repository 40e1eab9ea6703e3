package com.elverel.tabadmin.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Stores {@link AsyncJobType} objects in ZooKeeper.  Contains a {@link TreeCacheWorker}
 * instance to avoid hitting ZK for every read.  This class encapsulates any worry
 * about fetched asynchronous data by the {@link TreeCacheWorker}.
 * 
 * Supports callbacks to be notified about changes made to the node.
 *
 */
@Repository
public class AsyncJobStore implements TreeCacheWorker.INodeChangedCallback, AutoCloseable {
    private static Logger s_logger = LoggerFactory.getLogger(AsyncJobStore.class);
    
    private final TabadminZNodeLayout m_paths;
    private final TreeCacheWorker m_nodeCache;
    private final ObjectMapper m_mapper;
    private final SortedMap<Integer, AsyncJobType> m_jobCache;
    private IJobChangedCallback m_callback;
    
    /**
     * Optional callback.
     */
    public interface IJobChangedCallback {
        /**
         * Called if a job is added or updated.
         * @param id the id of the job.
         */
        public void jobChanged(int id);
        
        /**
         * Called if a job is removed.
         * @param id the id of the job.
         */
        public void jobRemoved(int id);
    }
    
    /**
     * Init
     * 
     * @param paths The node layout.
     * @param zkConnection The ZK connection.
     */
    @Autowired
    public AsyncJobStore(TabadminZNodeLayout paths, ZooKeeperConnection zkConnection, ObjectMapper mapper) {
        m_paths = paths;
        m_nodeCache = new TreeCacheWorker(zkConnection, m_paths.getAsyncJobsPath());
        m_nodeCache.setCallback(this);
        m_mapper = mapper;
        // Synchronized because the cache thread and the job runner both use it. Sorted keys let
        // earliestIncompleteJobId scan in id order, which is creation order.
        m_jobCache = Collections.synchronizedSortedMap(new TreeMap<Integer, AsyncJobType>());
    }
    
    public void setCallback(IJobChangedCallback callback) {
        m_callback = callback;
    }

    @PostConstruct
    public void start() {
        m_nodeCache.start();
    }
    
    /**
     * Stops the cache.
     */
    @Override
    @PreDestroy
    public void close() {
        m_nodeCache.stop();
    }

    
    /**
     * Gets an integer node id from a node path.  Hence .../asyncjobs/aj0000000013 returns 13.
     */
    private int getIdFromPath(String path) {
        // Strips the node template prefix and parses the rest, so "aj0000000013" gives 13. A path
        // under another prefix throws NumberFormatException.
        return Integer.parseInt(StringUtils.removeStart(path, m_paths.getAsyncJobsNodeTemplate()));
    }
    
    /**
     * Creates and persists a new job.  The job's id will be populated.
     *
     * @return The new job object.
     * @throws Exception If the node could not be created.
     */
    public AsyncJobType create() throws Exception {
        final Date now = new Date();
        final AsyncJobType newJob = new AsyncJobType();
        // A progress of -1 marks the job as not started, so isStarted is false until a runner sets
        // progress to 0.
        newJob.setProgress(-1);
        newJob.setCreatedAt(now);
        newJob.setUpdatedAt(now);
        byte[] data = m_mapper.writeValueAsBytes(newJob);

        // Sequential mode lets ZooKeeper pick a unique, increasing id across all agents.
        String newPath = m_nodeCache.createNodeForPath(m_paths.getAsyncJobsNodeTemplate(),
                                                       data,
                                                       CreateMode.PERSISTENT_SEQUENTIAL);
        int id = getIdFromPath(newPath);
        
        newJob.setId(id);
        // Cached now so the job can be read before the cache event arrives. When that event comes,
        // nodeAdded replaces this object with a new one.
        m_jobCache.put(id, newJob);
        
        return newJob;
    }
    
    /**
     * Retrieves a job from the cache, identified by ID. The job should NOT BE MODIFIED!!
     * @return The job or null if not found.
     */
    public AsyncJobType read(int jobId) {
        return m_jobCache.get(jobId);
    }
    
    /**
     * Updates the job.  The job must already exist.
     *
     * @param job The job.  The job must already exist.
     * @throws Exception If the node could not be updated.
     */
    public void update(AsyncJobType job) throws Exception {
        job.setUpdatedAt(new Date());
        byte[] data = m_mapper.writeValueAsBytes(job);
        
        // Rebuilds the sequential node name with the same 10-digit zero padding ZooKeeper uses, so
        // id 13 gives aj0000000013.
        final String path = m_paths.getAsyncJobsNodeTemplate() +
                            String.format("%010d", job.getId());
        
        m_nodeCache.setDataForPath(path, data);
        m_jobCache.put(job.getId(), job);
    }
    
    /**
     * Gets the index of the most recent job.
     */
    public int mostRecentJobId() {
        // Throws NoSuchElementException when no jobs are cached.
        return m_jobCache.lastKey();
    }
    
    /**
     * Returns whether the given job is started as certain way, i.e. it has
     * progress.
     */
    public static boolean isStarted(AsyncJobType job) {
        // Null progress counts as not started.
        return job.getProgress() != null && job.getProgress() >= 0;
    }
    
    /**
     * Returns whether the provided job is complete or not.
     */
    public static boolean isComplete(AsyncJobType job) {
        // If completedAt is null and progress is null, unboxing throws NullPointerException.
        return job.getCompletedAt() != null || 100 == job.getProgress();
    }

    /**
     * Finds the earliest incomplete job.
     * @return The ID of the job or -1 if no incomplete jobs.
     */
    public int earliestIncompleteJobId() {
        // Iteration over a synchronizedSortedMap view needs the map's own lock held by hand.
        synchronized(m_jobCache) {
            for (Map.Entry<Integer, AsyncJobType> entry : m_jobCache.entrySet()) {
                if (!isComplete(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        
        return -1;
    }

    /**
     * Upserts the cache for this job node.
     */
    @Override
    public void nodeAdded(String path, byte[] data) {
        // Events for the asyncjobs parent node and other children are ignored.
        if (path.startsWith(m_paths.getAsyncJobsNodeTemplate())) {
            int id = getIdFromPath(path);
            
            try {
                AsyncJobType job = m_mapper.readValue(data, AsyncJobType.class);
                job.setId(id);
                m_jobCache.put(id, job);
            }
            catch(Exception e) {
                // Data that fails to parse leaves any older cached copy in place, but the callback
                // below still fires.
                s_logger.warn("Error deserializing data for znode at " + path, e);
            }
            
            if (m_callback != null) {
                try {
                    m_callback.jobChanged(id);
                }
                catch(Exception e) {
                    s_logger.warn("Error from callback", e);
                }
            }
        }
    }

    @Override
    public void nodeUpdated(String path, byte[] data) {
        // Updates are handled the same way as additions, replacing the cached entry.
        nodeAdded(path, data);        
    }

    @Override
    public void nodeRemoved(String path, byte[] bytes) {
        if (path.startsWith(m_paths.getAsyncJobsNodeTemplate())) {
            int id = getIdFromPath(path);
            m_jobCache.remove(id);
            
            if (m_callback != null) {
                try {
                    m_callback.jobRemoved(id);
                }
                catch(Exception e) {
                    s_logger.warn("Error from callback", e);
                }
            }
        }
    }
}
