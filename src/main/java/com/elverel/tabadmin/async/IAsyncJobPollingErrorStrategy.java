package com.elverel.tabadmin.async;

/**
 * The strategy for dealing with errors while polling for progress when
 * an asychronous job is under way.
 */
public interface IAsyncJobPollingErrorStrategy {
    void pollSucceeded();
    /**
     * Return normally to keep polling; throw, usually the same exception, to stop.
     */
    void pollError(Exception ex) throws Exception;
}
