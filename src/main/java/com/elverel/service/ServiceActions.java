package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The actions a service's manifest declares, each a command line template that
 * {@link Services#getActionCommandLine(ServiceEnvironment, String)} resolves.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ServiceActions
{
    /**
     * The actions a service can be asked to run on behalf of the controller.
     */
    public enum Enum
    {
        ZIPLOGS
    }

    /**
     * Null when the manifest has no "status" key. Other action keys are dropped by the class
     * annotation.
     */
    @JsonProperty("status")
    private String m_status;

    /**
     * @return the command line template of the status action, or null if the service has none
     */
    public String getStatus()
    {
        return m_status;
    }
}
