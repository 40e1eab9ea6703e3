package com.elverel.tabadmin.firewall;

import java.io.IOException;

/**
 * Thrown when a firewall command could not be run to completion.
 */
public class FirewallException extends IOException {
    /**
     * @param message what went wrong
     * @param cause the failure of the firewall command
     */
    public FirewallException(String message, Throwable cause) {
        // As an IOException, it reaches the same handlers as any other IO failure of the command.
        super(message, cause);
    }
}
