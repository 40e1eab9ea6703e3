package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Severity level of a topology constraint
 */
@XmlType(name = "topologyConstraintSeverityType")
@XmlEnum
public enum TopologyConstraintSeverityType {
    /**
     * The constant names are the XML enumeration values, so renaming a constant changes the
     * accepted input.
     */
    Error,
    Warning;
}
