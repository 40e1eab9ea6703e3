package com.elverel.process;

import java.io.IOException;

/**
 * A program run by this one, set up before it is started.
 */
public interface ISystemProcess {
    /**
     * Starts the program.
     *
     * @throws IOException if it cannot be started
     */
    void start() throws IOException;

    /** Stops the program if it runs. */
    void terminate();

    /** Waits until the program has ended. */
    void waitForExit();

    /**
     * @return the program's exit code; valid once {@link #waitForExit()} returned
     */
    int getExitCode();
}
