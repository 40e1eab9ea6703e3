package com.elverel.commandline.commons;

/**
 * A failure that has already been reported to the user, so a command line tool only exits with an
 * error.
 */
public class NonReportableException extends RuntimeException {
    /**
     * Carries no message, since the user has already been told.
     */
    private static final long serialVersionUID = 1L;
}
