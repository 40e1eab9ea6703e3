/*
 * Lists rollup status values; value and fromValue convert a constant to and from its name.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "rollupStatusType")
@XmlEnum
public enum RollupStatusType
{
    Running, Stopped, Degraded, Error;

    public String value()
    {
        return name();
    }

    public static RollupStatusType fromValue(String v)
    {
        // Matching is exact and case-sensitive: "Degraded" maps to Degraded, "degraded" throws
        // IllegalArgumentException, and null throws NullPointerException.
        return valueOf(v);
    }
};
