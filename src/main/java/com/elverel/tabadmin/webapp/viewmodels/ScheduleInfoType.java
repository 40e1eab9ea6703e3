/*
 * Describes when a scheduled job runs: a time string, a recurrence interval and a set of integers
 * for the recurrence, plus an optional schedule name and job id. Equality covers only the three
 * timing fields. Two objects that differ only in name or job id therefore count as the same
 * schedule.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="scheduleInfoType")
public class ScheduleInfoType {
   public ScheduleInfoType() {
   }

   /**
    * Leaves the schedule name and job id null for the setters to fill.
    */
   public ScheduleInfoType(String timeToRun, ScheduleRecurrenceType recurrenceInterval, Set<Integer> recurrence) {
      this.m_timeToRun = timeToRun;
      this.m_recurrenceInterval = recurrenceInterval;
      this.m_recurrence = recurrence;
   }

   @XmlAttribute(required=false)
   public String getScheduleName() {
      return this.m_scheduleName;
   }
   public void setScheduleName(String scheduleName) {
      this.m_scheduleName = scheduleName;
   }

   @XmlAttribute
   public String getTimeToRun() {
      return this.m_timeToRun;
   }
   public void setTimeToRun(String time) {
      this.m_timeToRun = time;
   }

   @XmlAttribute
   public ScheduleRecurrenceType getRecurrenceInterval() {
      return this.m_recurrenceInterval;
   }
   public void setRecurrenceInterval(ScheduleRecurrenceType recurrenceInterval) {
      this.m_recurrenceInterval = recurrenceInterval;
   }

   /**
    * Written as an XML element rather than an attribute, because the value is a set of several
    * integers.
    */
   @XmlElement
   public Set<Integer> getRecurence() {
      return this.m_recurrence;
   }
   public void setRecurence(Set<Integer> recurrence) {
      this.m_recurrence = recurrence;
   }

   @XmlAttribute(required=false)
   public Integer getScheduleJobId() {
      return m_scheduleJobId;
   }
   public void setScheduleJobId(Integer scheduleJobId) {
      this.m_scheduleJobId = scheduleJobId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ScheduleInfoType that = (ScheduleInfoType) o;

      // Time to run and recurrence may be null, as after the no-argument constructor.
      if (m_timeToRun != null ? !m_timeToRun.equals(that.m_timeToRun) : that.m_timeToRun != null) return false;
      // Enum constants are singletons, so reference comparison is enough and also treats two nulls
      // as equal.
      if (m_recurrenceInterval != that.m_recurrenceInterval) return false;
      if (m_recurrence != null ? !m_recurrence.equals(that.m_recurrence) : that.m_recurrence != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Hashes only the recurrence set, which is a subset of what equals compares, so equal
      // objects still share a hash. For example, two schedules with recurrence {1, 3} hash alike
      // whatever their times, and a null set hashes to 0.
      return m_recurrence != null ? m_recurrence.hashCode() : 0;
   }

   private String m_scheduleName;
   private String m_timeToRun;
   private ScheduleRecurrenceType m_recurrenceInterval;
   private Set<Integer> m_recurrence;
   private Integer m_scheduleJobId;
}
