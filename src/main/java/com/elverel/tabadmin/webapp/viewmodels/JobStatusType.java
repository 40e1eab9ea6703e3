/*
 * Lists job lifecycle states. isComplete is true only for Failed, Succeeded and Cancelled, so
 * Created and Running count as unfinished.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "jobStatusType")
@XmlEnum
public enum JobStatusType
{
  Running,
  Failed,
  Succeeded,
  Created,
  Cancelled;

  private static final EnumSet<JobStatusType> COMPLETED_STATUS = EnumSet.of(Failed, Succeeded, Cancelled);

  public boolean isComplete() {
    return COMPLETED_STATUS.contains(this);
  }
}
