/*
 * Holds a list of log snapshots, written to XML as repeated snapshot elements.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "logSnapshotInfoType")
public class LogSnapshotInfoType {
  
  private List<LogSnapshotType> m_archives;
  
  @XmlElement(name = "snapshot")
  public List<LogSnapshotType> getSnapshots() {
    // Lazy creation means the getter never returns null, and edits to its result persist.
    if(m_archives == null) {
      m_archives = new ArrayList<LogSnapshotType>();
    }
    return m_archives;
  }
  
  public LogSnapshotInfoType addSnapshots(LogSnapshotType... snapshots) {
    // Called with no arguments, this adds nothing.
    getSnapshots().addAll(Arrays.asList(snapshots));
    return this;
  }
}
