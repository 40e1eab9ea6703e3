/*
 * Holds a restart-needed flag and two optional lists of strings for serialization. JAXB uses the
 * no-argument constructor and the setters, and the other two constructors let code build a reply
 * directly. The flag is written as a required element. Each list goes inside its own wrapper
 * element, with one child element per string.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "clusterRestartNeeded")
public class ClusterRestartNeededType
{
   private boolean m_clusterRestartNeeded;
   private List<String> m_hotConfigurationKeys;
   private List<String> m_hotServiceNames;

   public ClusterRestartNeededType() {}

   /**
    * Leaves both lists null, so in XML their wrapper elements are left out instead of being
    * written empty.
    */
   public ClusterRestartNeededType(boolean clusterRestartNeeded)
   {
      this.m_clusterRestartNeeded = clusterRestartNeeded;
   }

   public ClusterRestartNeededType(boolean clusterRestartNeeded, List<String> hotConfigurationKeys, List<String> hotServiceNames)
   {
      this.m_clusterRestartNeeded = clusterRestartNeeded;
      // Stores the caller's lists by reference, so later changes the caller makes to them show up
      // in the serialized output.
      this.m_hotConfigurationKeys = hotConfigurationKeys;
      this.m_hotServiceNames = hotServiceNames;
   }

   @XmlElement(name="clusterRestartNeeded", required = true)
   public boolean isClusterRestartNeeded()
   {
      return m_clusterRestartNeeded;
   }

   @XmlElementWrapper(name="hotConfigurationKeys")
   @XmlElement(name="hotConfigurationKey")
   public List<String> getHotConfigurationKeys()
   {
      return m_hotConfigurationKeys;
   }

   @XmlElementWrapper(name="hotServiceNames")
   @XmlElement(name="hotServiceName")
   public List<String> getHotServiceNames()
   {
      return m_hotServiceNames;
   }

   public void setHotConfigurationKeys(List<String> hotConfigurationKeys)
   {
      this.m_hotConfigurationKeys = hotConfigurationKeys;
   }

   public void setHotServiceNames(List<String> hotServiceNames)
   {
      this.m_hotServiceNames = hotServiceNames;
   }

   public void setClusterRestartNeeded(boolean clusterRestartNeeded)
   {
      this.m_clusterRestartNeeded = clusterRestartNeeded;
   }
}
