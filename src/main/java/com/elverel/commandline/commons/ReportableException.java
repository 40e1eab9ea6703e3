package com.elverel.commandline.commons;

/**
 * A failure whose message is meant for the user of a command line tool.
 */
public class ReportableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message shown to the user
     */
    public ReportableException(String message) {
        super(message);
    }

    /**
     * @param message the message shown to the user
     * @param cause the underlying failure
     */
    public ReportableException(String message, Throwable cause) {
        // The cause travels with the exception; only the message is meant for the user.
        super(message, cause);
    }
}
