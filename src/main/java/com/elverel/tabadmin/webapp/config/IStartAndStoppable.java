/*
 * Lifecycle contract with stop, start, and a start variant that may throw checked exceptions.
 */
package com.elverel.tabadmin.webapp.config;

public interface IStartAndStoppable {
    void stop();
    void start();
    void startAndWaitForConnection() throws Exception;
}
