package com.elverel.service.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * HTTP status query whose answer also lists the states of the service's dependencies.
 */
public class HttpWithDependenciesStatusQueryDataType extends HttpStatusQueryDataType
{
    /**
     * There is no setter; Jackson fills the annotated field, and it stays false when absent.
     */
    @JsonProperty("alertIfDependenciesDown")
    private boolean m_alertIfDependenciesDown;

    /** @return true when a dependency reported DOWN is sent as a monitoring event */
    public boolean getAlertIfDependenciesDown()
    {
        return m_alertIfDependenciesDown;
    }
}
