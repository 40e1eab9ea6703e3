package com.elverel.tabadmin.configuration.ports;

/**
 * This class is represents an exception that should be thrown
 * when a service is unable to find a port to be configured on.
 *
 */
public class UnableToFindAvailablePortException extends RuntimeException {
    /**
     * Unchecked, so callers of selectPort are not forced to catch it.
     */
    public UnableToFindAvailablePortException(String message) {
        super(message);
    }
}
