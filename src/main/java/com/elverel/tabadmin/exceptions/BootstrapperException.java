package com.elverel.tabadmin.exceptions;

/**
 * Top level class for all exceptions occurring due to input.  These exceptions
 * have an exit code which is the exit code the BS process should exit with.
 */
public class BootstrapperException extends RuntimeException {
    private BootstrapperExitCode m_exitCode;

    /**
     * Reads the code through the enum, so an exception built with a null exit code throws a
     * NullPointerException here.
     */
    public int getExitCode() {
        return m_exitCode.getExitCode();
    }

    public BootstrapperException(String message, BootstrapperExitCode exitCode,
                                 Throwable cause) {
        super(message, cause);
        m_exitCode = exitCode;
    }

    public BootstrapperException(String message, BootstrapperExitCode exitCode) {
        super(message);
        m_exitCode = exitCode;
    }


}
