package com.elverel.tabadmin.agent.util;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AgentHostInfoProvider
{
   private static Logger s_logger = LoggerFactory.getLogger(AgentHostInfoProvider.class);

   // Initialize singleton class instance
   private static class AgentHostInfoDataHolder
   {
      /**
       * The holder idiom defers the host name lookup until the first getInstance call, and class
       * initialization makes it run once per class loader even under concurrent calls.
       */
      private static final AgentHostInfoData INSTANCE = new AgentHostInfoData();
   }

   // Returns the agent host information data class
   private static AgentHostInfoData getInstance()
   {
      return AgentHostInfoDataHolder.INSTANCE;
   }

   // Retrieves the host name for the host on which the agent is running
   private static class AgentHostInfoData
   {
      private String m_hostName;

      AgentHostInfoData()
      {
         try {
            // On failure m_hostName stays null and the lookup is never retried for the life of the
            // class loader.
            m_hostName = InetAddress.getLocalHost().getHostName();
         } catch (Exception ex) {
            s_logger.error("Failed to resolve local machine name.", ex);
         }
      }
   }

   // Returns a unique identifier for the host on which the agent is running
   // If the hostname is not available (or for some reason cannot be resolved), then this method will return null
   public String getUniqueHostIdentifier()
   {
      return getInstance().m_hostName;
   }

   // Returns the address of the local machine on which the agent is running
   public String getLocalMachineAddress()
   {
      // A null host name (failed lookup) falls back to "localhost" so callers always get a
      // non-null address.
      return getInstance().m_hostName == null ? "localhost" : getInstance().m_hostName;
   }
}
