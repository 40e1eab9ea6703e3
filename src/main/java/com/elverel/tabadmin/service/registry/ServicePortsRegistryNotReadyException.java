/*
 * Unchecked exception signalling that the service ports registry has not finished initializing.
 */
package com.elverel.tabadmin.service.registry;

public class ServicePortsRegistryNotReadyException extends RuntimeException {

    public ServicePortsRegistryNotReadyException() {
        super("The service ports registry hasn't been initialized or isn't done initializing.");
    }
}
