package com.elverel.exec;

/**
 * Receives the output of a process run by {@link TabProcessRunner}, one line at a time.
 */
public interface ILineProcessor {

    /**
     * Handles one line of output, without its line terminator.
     *
     * @param line the line read
     */
    void processLine(String line);
}
