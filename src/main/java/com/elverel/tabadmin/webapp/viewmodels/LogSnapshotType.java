/*
 * Carries the details of one log snapshot as XML attributes, including its creation date, range,
 * archive size, node and two job statuses. Every setter returns this, so a snapshot can be built
 * in one chained expression.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;

public class LogSnapshotType {
  /**
   * Primitive fields default to zero, so an unset id, range or archive size reads as 0 rather than
   * null.
   */
  private int m_id;
  private String m_description;
  private Date m_created;
  private int m_rangeInHours;
  private long m_archiveSize;
  private String m_node;
  private JobStatusType m_ziplogsStatus;
  private JobStatusType m_sendlogsStatus;

  @XmlAttribute
  public Integer getId() {
    return m_id;
  }

  /**
   * The Integer argument is unboxed into an int field, so passing null throws
   * NullPointerException.
   */
  public LogSnapshotType setId(Integer value) {
    this.m_id = value;
    return this;
  }
  
  @XmlAttribute
  public String getDescription() {
    return m_description;
  }

  public LogSnapshotType setDescription(String value) {
    this.m_description = value;
    return this;
  }
  
  @XmlAttribute
  public Date getCreatedDate() {
    // Returns the stored Date object itself, so changing it changes this snapshot's created date.
    return m_created;
  }

  public LogSnapshotType setCreatedDate(Date value) {
    this.m_created = value;
    return this;
  }
  
  /**
   * Published under the attribute name range, although the field is m_rangeInHours.
   */
  @XmlAttribute
  public int getRange() {
    return m_rangeInHours;
  }

  public LogSnapshotType setRange(int value) {
    this.m_rangeInHours = value;
    return this;
  }
  
  @XmlAttribute
  public long getArchiveSize() {
    return m_archiveSize;
  }

  public LogSnapshotType setArchiveSize(long value) {
    this.m_archiveSize = value;
    return this;
  }
  
  @XmlAttribute
  public String getNode() {
    return m_node;
  }

  public LogSnapshotType setNode(String value) {
    this.m_node = value;
    return this;
  }

  @XmlAttribute
  public JobStatusType getZiplogsStatus() {
    return m_ziplogsStatus;
  }

  public LogSnapshotType setZiplogsStatus(JobStatusType value) {
    this.m_ziplogsStatus = value;
    return this;
  }

  @XmlAttribute
  public JobStatusType getSendlogsStatus() {
    return m_sendlogsStatus;
  }

  public LogSnapshotType setSendlogsStatus(JobStatusType value) {
    this.m_sendlogsStatus = value;
    return this;
  }

}
