package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.webapp.impl.ZNodeChildrenReaper;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Keeps an in-memory copy of every job znode under the async jobs path, keyed by the numeric
 * suffix of its sequential node name, so reads never hit ZooKeeper. The map is sorted, so the
 * lowest key is the oldest job and lastKey() is the newest.
 */
@Repository
public class AsyncJobStore implements TreeCacheWorker.INodeChangedCallback, AutoCloseable
{
   /**
    * Interface for callbacks to be notified of
    * added, changed, or removed job entities.
    */
   public interface IJobChangedCallback
   {
      void jobAdded(int jobId);
      void jobChanged(int jobId);
      void jobRemoved(int jobId);
   }

   private static Logger s_logger = LoggerFactory.getLogger(AsyncJobStore.class);

   private final TabadminZNodeLayout m_paths;
   private final TreeCacheWorker m_nodeCache;
   private final ZooKeeperWorker m_zookeeperWorker;
   private final ObjectMapper m_mapper;
   private final IConfiguration m_config;
   private IConfigurationCryptoProvider m_cryptoProvider;
   /**
    * Stays true unless setUseEncryptionForUpgradeCase turns it off; encryption also needs the
    * features.JobArgEncryption property to be true.
    */
   private boolean m_useEncryption = true; // true for non-upgrade case
   private ZNodeChildrenReaper m_reaper;

   /**
    * Synchronized wrapper, but streams and iteration over its views must still hold the map's own
    * lock, which is why readers synchronize on m_jobCache.
    */
   private final SortedMap<Integer,CachedAsyncJobType> m_jobCache;
   private final Function<String, JobType> m_jobSupplier;
   private IJobChangedCallback m_callback;

   @Autowired
   public AsyncJobStore(TabadminZNodeLayout paths,
                        ZooKeeperConnection zkConnection,
                        ObjectMapper mapper,
                        JobRegistry jobRegistry,
                        IConfiguration configuration)
   {
      m_paths = paths;
      m_nodeCache = new TreeCacheWorker(zkConnection, m_paths.getAsyncJobsPath());
      // The callback is registered before start(), so no cache event arrives without this store
      // handling it.
      m_nodeCache.setCallback(this);

      m_zookeeperWorker = new ZooKeeperWorker(zkConnection);
      m_mapper = mapper;

      m_jobSupplier = jobName -> jobRegistry.get(jobName);
      m_jobCache = Collections.synchronizedSortedMap(new TreeMap<Integer,CachedAsyncJobType>());
      m_config = configuration;
      m_reaper = new ZNodeChildrenReaper(configuration);
      m_cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromServiceConfiguration(m_config);
   }

   /**
    * Constructor taking a job supplier function directly.
    */
   public AsyncJobStore(TabadminZNodeLayout paths,
           ZooKeeperConnection zkConnection,
           ObjectMapper mapper,
           Function<String,JobType> jobSupplier,
           IConfiguration configuration)
   {
	  m_paths = paths;
      m_nodeCache = new TreeCacheWorker(zkConnection, m_paths.getAsyncJobsPath());
      m_nodeCache.setCallback(this);

      m_zookeeperWorker = new ZooKeeperWorker(zkConnection);
      m_mapper = mapper;

      m_jobSupplier = jobSupplier;
      m_jobCache = Collections.synchronizedSortedMap(new TreeMap<Integer,CachedAsyncJobType>());
      m_config = configuration;
      m_reaper = new ZNodeChildrenReaper(configuration);
      m_cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromServiceConfiguration(m_config);
   }

   /**
    * Sets a callback to be called when jobs are added, changed, or
    * removed.
    */
   public void setCallback(IJobChangedCallback callback)
   {
      m_callback = callback;
   }

   /**
    * Starts the TreeCacheWorker but does not wait for it to connect
    * to ZooKeeper.
    */
   @PostConstruct
   public void start()
   {
      m_nodeCache.start();
   }

   /**
    * Starts the TreeCacheWorker and waits for it to successfully connect to ZooKeeper.
    */
   @SuppressWarnings("deprecation")
   public void startAndWaitForConnection()
   {
      start();

      s_logger.info("Waiting for ZooKeeper connection...");
      try
      {
         // Both values are read as Long with defaults of one second and the worker's own
         // connection timeout; any failure, including a timeout, is rethrown unchecked so startup
         // stops.
         m_nodeCache.waitForConnection(m_config.getProperty("zookeeper.connection_retry_interval_in_seconds", Long.class, 1L),
               m_config.getProperty("zookeeper.connection.timeout_in_seconds", Long.class, (long)m_zookeeperWorker.getZookeeperConnectionTimeoutInSecs()),
               TimeUnit.SECONDS);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
      s_logger.info("Connected to ZooKeeper");
   }

   /**
    * Closes the ZooKeeper-facing TreeCacheWorker.
    */
   @Override
   @PreDestroy
   public void close()
   {
      m_nodeCache.stop();
   }

   private int getIdFromPath(String path)
   {
      // Node names look like the template followed by a zero-padded number (see pathForId), so
      // removing the prefix leaves e.g. "0000000042", which parses to 42. A path without a numeric
      // suffix throws NumberFormatException.
      return Integer.parseInt(StringUtils.removeStart(path, m_paths.getAsyncJobsNodeTemplate()));
   }

   /**
    * Creates a new job item.
    * @param jobType the reference ID of the job.
    *               This value corresponds to a job registered with {@link JobRegistry}.
    * @param serializedJobArgs serialized job arguments
    * @param jobTimeout job timeout
    * @param jobSpecificData can be anything, job-specific data that needs to be stored with the job
    * @throws Exception
    */
   public AsyncJobType create(String jobType, String serializedJobArgs, Optional<Integer> jobTimeout,
		   String jobSpecificData) throws Exception
   {
	  s_logger.debug("Removing old jobs before creating a new one.");
	  // Completed jobs are cleared first so the store does not grow with each new job.
	  reap();

      s_logger.info("Creating job '{}'", jobType);
      Date now = new Date();

      AsyncJobType newJob = new com.elverel.tabadmin.webapp.viewmodels.AsyncJobType();
      newJob.setJobType(jobType);
      // Progress starts at -1 to mark that no progress has been reported yet.
      newJob.setProgress(-1);
      newJob.setCreatedAt(now);
      newJob.setUpdatedAt(now);
      newJob.setStatus(JobStatusType.Created);
      newJob.setStatusMessageKey("job.general_status.created");
      newJob.setStatusMessageData(new LinkedList<>());
      newJob.setDetailedProgress(new DetailedProgressType());
      // Args are stored encrypted when encryption is on; the cache holds the decrypted form.
      newJob.setArgs(encryptArgs(serializedJobArgs));
      jobTimeout.ifPresent(timeout -> newJob.setJobTimeout(timeout));
      newJob.setJobTypeSpecificData(jobSpecificData);

      byte[] data = m_mapper.writeValueAsBytes(newJob);
      // PERSISTENT_SEQUENTIAL makes ZooKeeper append an increasing counter, which becomes the job
      // ID.
      String newPath = m_nodeCache.createNodeForPath(m_paths.getAsyncJobsNodeTemplate(), data, CreateMode.PERSISTENT_SEQUENTIAL);
      int id = getIdFromPath(newPath);

      ZNode<byte[]> written = m_nodeCache.getDataForPath(newPath);
      // The new node is put into the cache at once instead of waiting for the watcher event, so
      // the read below finds it. A later duplicate event passes the version check, since versions
      // are equal.
      nodeAdded(ZNode.asChildData(written));
      return read(id);
   }

   /**
    * Creates a new job item.
    * @param jobType the reference ID of the job.
    *               This value corresponds to a job registered with {@link JobRegistry}.
    * @param args the job arguments, serialized by the registered job type
    * @param jobTimeout job timeout
    * @throws Exception
    */
   public AsyncJobType create(String jobType, List<Object> args, Optional<Integer> jobTimeout) throws Exception
   {
	   return create(jobType, args, jobTimeout, null);
   }
   
   /**
    * Creates a new job item.
    * @param jobType the reference ID of the job.
    *               This value corresponds to a job registered with {@link JobRegistry}.
    * @param args the job arguments, serialized by the registered job type
    * @param jobTimeout job timeout
    * @param jobSpecificData can be anything, job-specific data that needs to be stored with the job
    * @throws Exception
    */
   @SuppressWarnings("unchecked")
   public AsyncJobType create(String jobType, List<Object> args, Optional<Integer> jobTimeout,
		   String jobSpecificData) throws Exception
   {
      s_logger.trace("Serializing args and calculating timeout for '{}'", jobType);
      JobType asyncJob = m_jobSupplier.apply(jobType);
      if (asyncJob == null)
      {
         String errorMsg = String.format("The job registry does not contain a job of type \"%s\".", jobType);
         s_logger.error(errorMsg);
         throw new IllegalStateException(errorMsg);
      }

      String serializedJobArgs = null;
      if (args != null)
      {
         // Null args stay null and are stored without serialization or encryption.
         serializedJobArgs = asyncJob.serializeInput(args);
      }

      return create(jobType, serializedJobArgs, jobTimeout, jobSpecificData);
   }

   /**
    * Creates a new job item. This is a convenience method to make calling the method easier if you
    * don't have job args for your job.
    *
    * @param jobType the job type
    * @param jobTimeout job timeout
    * @throws Exception
    */
   public AsyncJobType create(String jobType, Optional<Integer> jobTimeout) throws Exception
   {
      return create(jobType, (String)null, jobTimeout, null);
   }

   /**
    * Creates a new job item. Use this method when you have job arguments in serialized form, such as the string returned by
    * {@link JobType#serializeInput(List)}.
    *
    * @param jobType the job type
    * @param serializedJobArgs serialized job arguments
    * @param jobTimeout job timeout
    * @throws Exception
    */
   public AsyncJobType create(String jobType, String serializedJobArgs, Optional<Integer> jobTimeout) throws Exception
   {
	   return create(jobType, serializedJobArgs, jobTimeout, null);
   }
   
   /**
    * Reads a job item.
    * @param jobId the job's unique ID
    */
   public AsyncJobType read(int jobId)
   {
	  synchronized (m_jobCache) {
	      if (m_jobCache.containsKey(jobId))
	      {
	    	  return m_jobCache.get(jobId).copyJob();
	      }
	      
	      return null;
	  }
   }

   /**
    * Updates a job item.
    * @param job The job object representing the changes you want to make
    * @throws Exception
    */
   public void update(AsyncJobType job) throws Exception
   {
      // A deep copy through JSON, so the caller's object is not changed by the timestamp and
      // encryption below.
      final AsyncJobType jobCopy = copy(job);
      jobCopy.setUpdatedAt(new Date());

      // encrypt args (if necessary)
      AsyncJobType currentJob = read(jobCopy.getId());
      // Make sure args actually changed before overwriting encryptedJobArgs with a new value
      if (currentJob != null && Objects.equals(jobCopy.getArgs(), currentJob.getArgs()))
      {
          // Args didn't change so just copy the encrypted value from jobCache before writing
          jobCopy.setArgs(m_jobCache.get(jobCopy.getId()).getEncryptedJobArgs());
      }
      else
      {        
          // Args changed (or job didn't exist before) so encrypt
          // job args (if necessary)
          jobCopy.setArgs(encryptArgs(jobCopy.getArgs()));
      }
      
      byte[] data = m_mapper.writeValueAsBytes(jobCopy);

      String path = pathForId(jobCopy.getId());
      m_nodeCache.setDataForPath(path, data);
      ZNode<byte[]> written = m_nodeCache.getDataForPath(path);
      // Like create(), updates the cache from the node just written without waiting for the
      // watcher.
      nodeUpdated(ZNode.asChildData(written));
   }

   /**
    * Deletes all "reapable" jobs.
    * See ZNodeChildrenReaper for details about what counts as "reapable".
    */
   public void reap() throws Exception
   {
       synchronized (m_jobCache) {

           // Only completed jobs are offered to the reaper; it decides which of them go.
           List<Integer> reapableJobs = m_jobCache.entrySet().stream()
                   .filter(m -> m.getValue().isComplete())
                   .map(Map.Entry::getKey)
                   .collect(Collectors.toList());

           m_reaper.reap(reapableJobs, this::delete);
       }
   }

   /**
    * Deletes a specified job from ZooKeeper.
    */
   private void delete(int jobId)
   {
       synchronized (m_jobCache) {
           try
           {
               m_nodeCache.deletePath(pathForId(jobId));
               // The cache entry is removed only after the ZooKeeper delete succeeds.
               m_jobCache.remove(jobId);
           }
           catch (Exception e)
           {
               throw new RuntimeException(e);
           }
       }
   }

   /**
    * Package private so unit tests can get a ZNode path based on an id.
    */
   String pathForId(int id)
   {
      // Pads to ten digits to match the sequential node suffix, e.g. id 42 becomes "0000000042".
      return m_paths.getAsyncJobsNodeTemplate() + String.format("%010d", id);
   }

   /**
    * Returns the ID of the most-recently-created job.
    */
   public int mostRecentJobId()
   {
      // Throws NoSuchElementException when no job is cached.
      return m_jobCache.lastKey();
   }

   public Optional<AsyncJobType> getLatestAddedAsyncJobByType(String jobType)
   {
      Preconditions.checkArgument(jobType != null);
      Preconditions.checkArgument(!jobType.isEmpty());
      synchronized(m_jobCache)
      {         
         // The highest key is the most recently created job of that type.
         return m_jobCache.entrySet().stream()
                        .filter(s -> s.getValue().getJobType().equals(jobType))
                        .max(Comparator.comparing(e -> e.getKey()))
                        .map(e -> e.getValue().copyJob());
      }
   }

    public int earliestIncompleteJobId()
    {
        synchronized (m_jobCache)
        {
            // The sorted map is walked in ascending ID order, so the first incomplete entry is the
            // oldest; -1 means every job is complete or none exist.
            for (Map.Entry<Integer, CachedAsyncJobType> entry : m_jobCache.entrySet())
            {
                if (!entry.getValue().isComplete())
                {
                    return entry.getKey();
                }
            }
        }

        return -1;
    }

   public List<AsyncJobType> getJobs(Optional<JobStatusType> status) {
	  synchronized (m_jobCache) {
	      return m_jobCache.values()
	    		  .stream()
	    		  .filter(job -> (status.isPresent())
                     ? (job.getStatus() == status.get()) : true
	        )
	    		  .map(cached -> cached.copyJob())
	    		  .collect(Collectors.toList());
	  }
   }
   
   public List<AsyncJobType> getJobs(Predicate<AsyncJobType> filter)
   {
       synchronized (m_jobCache)
       {
           return m_jobCache.values()
                   .stream()
                   .filter(cached -> filter.test(cached.m_job))
                   .map(cached -> cached.copyJob())
                   .collect(Collectors.toList());
       }
   }

   public Map<Integer, AsyncJobType> getJobsByTypeAndStatus(JobDefinitions type, List<JobStatusType> statuses)
   {
      synchronized (m_jobCache)
      {
         return m_jobCache.values().stream()
               .filter(job -> statuses.contains(job.getStatus()) && job.getJobType().equals(type.toString()))
               .collect(Collectors.toMap(j -> j.getId(), p -> p.copyJob()));
      }
   }

   public Optional<AsyncJobType> getJobById(int id)
   {
	  synchronized (m_jobCache) {
	      // A linear scan over every cached job.
	      return m_jobCache.values().stream().filter(job -> job.getId() == id).map(cached -> cached.copyJob()).findFirst();
	  }
   }

   public void reEncryptAllJobArgs() throws Exception
   {
	    // The provider is rebuilt from current configuration so that the args are written with the
	    // new key.
	    m_cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromServiceConfiguration(m_config);
        List<AsyncJobType> allJobs = getJobs(Optional.empty());
        s_logger.info("Re-encrypting job args for {} jobs.", allJobs.size());
        synchronized(m_jobCache) {
            for (AsyncJobType job : allJobs) {
                // FORCE re-encryption by getting rid of our cached encrypted string
                m_jobCache.remove(job.getId());
                update(job);
            }
        }            
   }

   private String encryptArgs(String argsToEncrypt)
   {
      if (!Strings.isNullOrEmpty(argsToEncrypt) &&
          shouldUseEncryption() &&
          !m_cryptoProvider.isEncryptedValue(argsToEncrypt))
      {
         return m_cryptoProvider.encryptValueIfNecessary("asyncJob args", argsToEncrypt).toString();
      }

      return argsToEncrypt;
   }

   private String decryptArgs(String argsToDecrypt)
   {
      if (!Strings.isNullOrEmpty(argsToDecrypt) &&
          shouldUseEncryption() && 
          m_cryptoProvider.isEncryptedValue(argsToDecrypt))
      {
         return m_cryptoProvider.decryptValueIfNecessary("asyncJob args", argsToDecrypt).toString();
      }

      return argsToDecrypt;
   }

   private boolean shouldUseEncryption()
   {
      return m_useEncryption &&
         Boolean.parseBoolean(m_config.getProperty("features.JobArgEncryption"));
   }

   public void setUseEncryptionForUpgradeCase(boolean useEncryption)
   {
      s_logger.debug("useEncryption: {}, config value: {}",
            useEncryption, m_config.getProperty("features.JobArgEncryption"));
      m_useEncryption = useEncryption;
   }

   private AsyncJobType copy(AsyncJobType job)
   {
      try
      {
         // A JSON round trip gives a deep copy, so callers never share the cached object.
         return m_mapper.readValue(m_mapper.writeValueAsBytes(job), AsyncJobType.class);
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   private CachedAsyncJobType handleJobEvent(ChildData eventData)
   {
	  // Make sure we care about this event, and if we do care about it, put it in our cache.  Otherwise don't
      if (!eventData.getPath().startsWith(m_paths.getAsyncJobsNodeTemplate()))
      {
    	  return null;
      }

      CachedAsyncJobType job;
      try
      {
         job = new CachedAsyncJobType(eventData);
      }
      catch (Exception ex)
      {
         // A node that cannot be deserialized is logged and skipped rather than stopping event
         // handling.
         s_logger.warn("Error deserializing data for znode at " + eventData.getPath(), ex);
         return null;
      }
      
	  synchronized (m_jobCache) {
	      // If we already have this job cached and have a version greater than the change
	      // event we're being notified about, ignore this event because it is stale
	      CachedAsyncJobType previousJob = m_jobCache.get(job.getId());
	      // Equal versions are accepted, so repeated events for the same write simply replace the
	      // entry.
	      if (previousJob != null && 
	          previousJob.getVersion() > job.getVersion())
	      {
	    	  s_logger.info("Discarding node added event for path {} with version {} because we are at version {}",
	    			eventData.getPath(), job.getVersion(), previousJob.getVersion());
	    	  return null;
	      }
	      s_logger.trace("Adding Job with id {} to job cache", job.getId());
	      m_jobCache.put(job.getId(), job);
	  }
      return job;
   }
   
   @Override
   public void nodeAdded(ChildData added)
   {
	  CachedAsyncJobType newJob = handleJobEvent(added);
      if (newJob != null && m_callback != null)
      {
         try
         {
        	 m_callback.jobAdded(newJob.getId());
         }
         catch (Exception ex)
         {
            s_logger.warn("Error from jobAdded() callback", ex);
         }
      }
   }

   @Override
   public void nodeUpdated(ChildData updated)
   {
	  CachedAsyncJobType updatedJob = handleJobEvent(updated);
      if (updatedJob != null && m_callback != null)
      {
         try
         {
        	 m_callback.jobChanged(updatedJob.getId());
         }
         catch (Exception ex)
         {
            s_logger.warn("Error from jobChanged() callback", ex);
         }
      }
   }

   @Override
   public void nodeRemoved(ChildData removed)
   {
      // Deleting through delete() already removed the entry; removing it again here changes
      // nothing.
      if (removed.getPath().startsWith(m_paths.getAsyncJobsNodeTemplate())) {
         int id = getIdFromPath(removed.getPath());
         m_jobCache.remove(id);
         if (m_callback != null)
         {
            try
            {
               m_callback.jobRemoved(id);
            }
            catch (Exception ex)
            {
               s_logger.warn("Error from callback", ex);
            }
         }
      }
   }

   /**
    * Holds the job with decrypted args alongside the ciphertext as stored and the znode Stat,
    * whose version is used to discard stale events.
    */
   private class CachedAsyncJobType
   {
      private final AsyncJobType m_job;
      private final Stat m_stat;
      private final String m_encryptedJobArgs;

      public CachedAsyncJobType(ChildData data) throws IOException
      {
         int id = getIdFromPath(data.getPath());
         m_job = m_mapper.readValue(data.getData(), AsyncJobType.class);
         m_job.setId(id);

         m_encryptedJobArgs = m_job.getArgs();
         m_job.setArgs(decryptArgs(m_encryptedJobArgs));

         m_stat = data.getStat();
      }

      public int getId()
      {
         return m_job.getId();
      }
      
      public boolean isComplete()
      {
    	  // A job counts as complete once it has a completion time or a complete status.
    	  return m_job.getCompletedAt() != null ||
    			  m_job.getStatus().isComplete();
      }

      public JobStatusType getStatus()
      {
    	  return m_job.getStatus();
      }
      
      public String getJobType()
      {
    	  return m_job.getJobType();
      }
      
      public AsyncJobType copyJob()
      {
    	  return copy(m_job);
      }
      
      public int getVersion()
      {
    	  return m_stat.getVersion();
      }

      public String getEncryptedJobArgs()
      {
          return m_encryptedJobArgs;
      }
   }
}
