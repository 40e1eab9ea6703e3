/*
 * Enumerates the requested deployment states, including None and Unknown, mapped to XML by
 * constant name.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "rollupRequesteDeploymentStateType")
@XmlEnum
public enum RollupRequestedDeploymentStateType
{
    None,
    Deployed,
    Enabled,
    Disabled,
    Unknown
}
