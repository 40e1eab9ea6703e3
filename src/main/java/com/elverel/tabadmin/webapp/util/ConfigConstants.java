/*
 * Holds configuration keys for the ZooKeeper wait timeout and connection retry count, each paired
 * with a default of 120 seconds and 3 retries.
 */
package com.elverel.tabadmin.webapp.util;

/**
 * Constants out of spring context.xml or configuration files.
 */
public class ConfigConstants
{
    public static final String ZK_WAIT_TIMEOUT_SECONDS = "zookeeper.config.waitTimeoutSeconds";
    public static final int DEFAULT_ZK_WAIT_TIMEOUT_SECONDS = 120;

    public static final String ZK_CONNECTION_MAX_NUMBER_OF_RETRIES = "zookeeper.config.connectionMaxNumberOfRetries";
    public static final int DEFAULT_ZK_CONNECTION_MAX_NUMBER_OF_RETRIES = 3;
}
