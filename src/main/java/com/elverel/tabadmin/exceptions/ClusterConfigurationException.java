package com.elverel.tabadmin.exceptions;

/**
 * Thrown when a cluster configuration cannot be read or holds no entry for a requested key.
 */
public class ClusterConfigurationException extends RuntimeException {
    /**
     * @param message what went wrong
     */
    public ClusterConfigurationException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the failure that led to this one
     */
    public ClusterConfigurationException(String message, Throwable cause) {
        // Keep the cause so that the reading failure shows in the stack trace.
        super(message, cause);
    }
}
