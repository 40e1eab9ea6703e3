package com.elverel.tabadmin.webapp.asyncjobs;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A job type name maps to its JobType; registering a name a second time is refused rather than
 * overwriting.
 */
@Component
public class JobRegistry extends HashMap<String, JobType>
{
   private static Logger s_logger = LoggerFactory.getLogger(JobRegistry.class);

   /**
    * Puts an entry into the registry; a job type may only be registered once.
    *
    * @param key jobType
    * @param value JobType object entry
    */
   @Override
   public JobType put(String key, JobType value)
   {
      s_logger.info("Registering job '{}'", key);
      // Only put() is checked; other HashMap methods such as putAll may add entries without this
      // check.
      if (containsKey(key))
      {
         throw new IllegalArgumentException("A job with the type " + key + " has already been registered");
      }

      return super.put(key, value);
   }

}
