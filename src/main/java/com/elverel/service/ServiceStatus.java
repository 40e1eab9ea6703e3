package com.elverel.service;

/**
 * The status a status factory reports for a service it queried: the state it saw and the details
 * of the query.
 */
public class ServiceStatus
{
    /**
     * Both fields stay null until set, and the setters accept any value, null included.
     */
    private ServiceStatusReportedState m_state;
    private SerializableServiceStatusDetails m_details;

    /**
     * @return the state the query saw
     */
    public ServiceStatusReportedState getState()
    {
        return m_state;
    }

    /**
     * @param state the state the query saw
     */
    public void setState(ServiceStatusReportedState state)
    {
        m_state = state;
    }

    /**
     * @return the details of the query, or null
     */
    public SerializableServiceStatusDetails getDetails()
    {
        return m_details;
    }

    /**
     * @param details the details of the query
     */
    public void setDetails(SerializableServiceStatusDetails details)
    {
        m_details = details;
    }
}
