/*
 * Cloud platforms that discovery probes; declaration order sets probing order.
 */
package com.elverel.tabadmin.telemetry.cloudplatform;

public enum CloudPlatformFlavor {
    AWS, AZURE, GCP
}
