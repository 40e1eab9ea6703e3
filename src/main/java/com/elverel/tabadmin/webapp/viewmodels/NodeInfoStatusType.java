package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration defining the node info status types.
 */
@XmlType(name = "nodeInfoStatusType")
@XmlEnum
public enum NodeInfoStatusType {
  /**
   * Constant names are the serialized values, so renaming one changes the wire format.
   */
  PENDING_DELETE,
  NONE;
}
