/*
 * Lists five licensing states for XML binding; each constant's own name is its serialized value.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "licensingStateType")
@XmlEnum
public enum LicensingStateType {
  NeedsActivation,
  NeedsRegistration,
  InsufficientRoleLicense,
  InsufficientCoreLicense,
  Licensed;

  public String value() {
    return name();
  }

  /**
   * Exact, case-sensitive match; unknown names throw.
   */
  public static LicensingStateType fromValue(String v) {
    return valueOf(v);
  }
}
