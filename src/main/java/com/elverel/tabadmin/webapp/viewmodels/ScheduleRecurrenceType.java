/*
 * Names how often a schedule repeats and binds to XML by the constant names; fromValue upper-cases
 * its input first, so "weekly" yields WEEKLY.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="scheduleRecurrenceType")
@XmlEnum
public enum ScheduleRecurrenceType {
   DAILY,
   WEEKLY,
   MONTHLY;

   public String value() {
      return name();
   }

   public static ScheduleRecurrenceType fromValue(String v) {
      return valueOf(v.toUpperCase());
   }
}
