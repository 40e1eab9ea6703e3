/*
 * Carries one flag for the server upgrade job, read by Jackson's creator constructor from the JSON
 * key startServer.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Input parameters for the job which upgrades the server
 */
public class UpgradeServerJobParam {
    private final boolean m_startServer;

    @JsonCreator
    public UpgradeServerJobParam(
            @JsonProperty("startServer") boolean startServer
    ) {
        // As a primitive, the flag is false when the JSON has no startServer key.
        m_startServer = startServer;
    }

    public boolean isStartServer() {
        return m_startServer;
    }

    @Override
    public String toString() {
        // Prints, for example, [startServer = true].
        return String.format("[startServer = %b]", m_startServer);
    }
}
