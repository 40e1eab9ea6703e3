package com.elverel.service.status.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * A service's answer to a REST status request, with the probe history of its dependencies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ServiceStatusResponse
{
    @JsonProperty("status")
    private ServiceState m_status;
    /**
     * Kept as the string sent; nothing here parses it.
     */
    @JsonProperty("statusTime")
    private String m_statusTime;
    /**
     * This is a list of maps, not one map. Each element maps dependency names to their probe
     * lists, so a name can show up in more than one element.
     */
    @JsonProperty("dependencies")
    private List<Map<String, List<DependencyStatusResponse>>> m_dependencies;

    /** @return the service's state */
    public ServiceState getStatus()
    {
        return m_status;
    }

    /** @return when the state was determined */
    public String getStatusTime()
    {
        return m_statusTime;
    }

    /** @return per dependency name, its probes, most recent first; may be null */
    public List<Map<String, List<DependencyStatusResponse>>> getDependencies()
    {
        return m_dependencies;
    }
}
