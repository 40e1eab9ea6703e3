/*
 * Carries two arguments of a server initialization job, whether to start the server and a
 * configuration version, both fixed at construction.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class InitializeServerJobParam {

    final private boolean m_startServer;
    final private String m_configurationVersion;


    /**
     * Jackson fills these from the JSON keys startServer and configurationVersion; a missing key
     * yields false or null.
     */
    @JsonCreator
    public InitializeServerJobParam(
            @JsonProperty("startServer") boolean startServer,
            @JsonProperty("configurationVersion") String configurationVersion
    ){
        m_startServer = startServer;
        m_configurationVersion = configurationVersion;
    }

    public boolean isStartServer() {
        return m_startServer;
    }

    public String getConfigurationVersion() {
        return m_configurationVersion;
    }

    @Override
    public String toString() {
        return "InitializeServerJobParam{" +
                "m_startServer=" + m_startServer +
                ", m_configurationVersion='" + m_configurationVersion + '\'' +
                '}';
    }
}
