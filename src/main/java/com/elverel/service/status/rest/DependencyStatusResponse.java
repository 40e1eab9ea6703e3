package com.elverel.service.status.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One probe of a dependency in a REST status answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class DependencyStatusResponse
{
    /**
     * Jackson fills each field from the JSON name given here. Properties this class lacks are
     * skipped, and absent ones stay null.
     */
    @JsonProperty("status")
    private ServiceState m_status;
    /**
     * The probe times are kept as the strings the service sent; nothing here parses them.
     */
    @JsonProperty("firstProbeTime")
    private String m_firstProbeTime;
    @JsonProperty("lastProbeTime")
    private String m_lastProbeTime;
    @JsonProperty("expirationTime")
    private String m_expirationTime;
    @JsonProperty("probeResult")
    private String m_probeResult;

    /** @return the state the probe found */
    public ServiceState getStatus()
    {
        return m_status;
    }

    /** @return when the dependency was first probed in this state */
    public String getFirstProbeTime()
    {
        return m_firstProbeTime;
    }

    /** @return when it was last probed */
    public String getLastProbeTime()
    {
        return m_lastProbeTime;
    }

    /** @return when the last probe expires */
    public String getExpirationTime()
    {
        return m_expirationTime;
    }

    /** @return what the probe reported */
    public String getProbeResult()
    {
        return m_probeResult;
    }
}
