/*
 * Deployment lifecycle states for serialization. With no @XmlEnumValue, each constant's name is
 * its XML text, so renaming a constant changes the value clients see.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "currentDeploymentStateType")
@XmlEnum
public enum CurrentDeploymentStateType
{
    None,
    Deploying,
    Deployed,
    DeployFailed,
    Installing,
    InstallFailed,
    Disabling,
    Disabled,
    DisableFailed,
    Enabling,
    Enabled,
    EnableFailed,
    Configuring,
    ConfigureFailed,
    Uninstalling,
    UninstallFailed,
    Removing,
    RemoveFailed,
}
