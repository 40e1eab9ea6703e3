/*
 * Crash-reporter settings, carried as one subtype of the configuration base: an enabled flag and a
 * scheduled time, both written as attributes, with chained setters. In JSON it is tagged "_type":
 * "crashReporterSettingsType".
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "crashReporterSettingsType")
@JsonTypeName("crashReporterSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = As.PROPERTY)
public class CrashReporterSettingsType extends ConfigurationEntityDataType
{
   /**
    * Wrapper types let null mean not set, and JAXB then leaves the attribute out.
    */
   private Boolean m_enabled;
   private Date m_scheduledTime;

   @XmlAttribute
   public Date getScheduledTime()
   {
      return m_scheduledTime;
   }

   public CrashReporterSettingsType setScheduledTime(Date value)
   {
      m_scheduledTime = value;
      return this;
   }

   @XmlAttribute
   public Boolean getEnabled()
   {
      return m_enabled;
   }

   public CrashReporterSettingsType setEnabled(Boolean value)
   {
      m_enabled = value;
      return this;
   }
}
