package com.elverel.service;

/**
 * What a service does when it runs.
 */
public interface IServiceImplementation {
    /**
     * Starts the service; returns once it is up.
     */
    void start();

    /**
     * Stops the service started by {@link #start()}.
     */
    void stop();
}
