package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * InstanceStatusState
 * <p/>
 * <p>Java class for instanceStatusStateType.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;simpleType name="instanceStatusStateType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Active"/>
 *     &lt;enumeration value="Busy"/>
 *     &lt;enumeration value="Passive"/>
 *     &lt;enumeration value="Updating"/>
 *     &lt;enumeration value="Stopped"/>
 *     &lt;enumeration value="Error"/>
 *     &lt;enumeration value="Unlicensed"/>
 *     &lt;enumeration value="StatusUnavailable"/>
 *     &lt;enumeration value="Degraded"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 */
@XmlType(name = "instanceStatusStateType")
@XmlEnum
public enum InstanceProcessStatusType
{

  /**
   * Declaration order sets the ordinal values; reordering them changes compareTo and ordinal-based
   * ordering.
   */
  Active,
  Busy,
  Passive,
  Updating,
  Stopped,
  Error,
  Unlicensed,
  StatusUnavailable,
  Degraded;

  /**
   * Degraded is in none of these sets, so a caller that only checks the sets will not classify it.
   */
  private static final Set<InstanceProcessStatusType> RUNNING_STATUSES = Sets.immutableEnumSet(Active, Busy, Passive, Updating);
  private static final Set<InstanceProcessStatusType> ERROR_STATUSES = Sets.immutableEnumSet(Error, Unlicensed, StatusUnavailable);
  private static final Set<InstanceProcessStatusType> STOPPED_STATUSES = Sets.immutableEnumSet(Stopped);


  /**
   * Returns the constant name, which is the same string the XML schema enumeration uses.
   */
  public String value()
  {
    return name();
  }

  public static InstanceProcessStatusType fromValue(String v)
  {
    // Case-sensitive. Throws IllegalArgumentException for an unknown name and NullPointerException
    // for null.
    return valueOf(v);
  }

  public static Set<InstanceProcessStatusType> getRunningStatuses()
  {
    // The returned set is immutable; calling add or remove on it throws.
    return RUNNING_STATUSES;
  }

  public static Set<InstanceProcessStatusType> getErrorStatuses()
  {
    return ERROR_STATUSES;
  }

  public static Set<InstanceProcessStatusType> getStoppedStatuses()
  {
    return STOPPED_STATUSES;
  }

}
