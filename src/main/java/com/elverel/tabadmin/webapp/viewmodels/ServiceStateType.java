/*
 * Lists service states; fromValue is case-sensitive, so "Enabled" works but "ENABLED" throws
 * IllegalArgumentException.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="serviceStateType")
@XmlEnum
public enum ServiceStateType {
   None,
   Deployed,
   Enabled,
   Disabled;

   public String value() {
      return name();
   }

   public static ServiceStateType fromValue(String v) {
      return valueOf(v);
   }
}
