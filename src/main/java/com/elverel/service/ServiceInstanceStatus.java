package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The status a query reports for one service instance: its process state, when it was taken, and
 * the states of the microservices the instance hosts. Its JSON form is what a service's status
 * command prints.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceInstanceStatus
{
    private String m_instanceName;
    private String m_version;
    private ServiceProcessStatus m_processStatus;
    private long m_timestampUtc;
    private SerializableServiceStatusDetails m_details;
    private Map<String, ServiceProcessStatus> m_microservices;

    /**
     * @return the instance name, e.g. "vizqlserver_1", or null if the query did not name it
     */
    public String getInstanceName()
    {
        return m_instanceName;
    }

    /**
     * @param instanceName the instance name
     */
    public void setInstanceName(String instanceName)
    {
        m_instanceName = instanceName;
    }

    /**
     * @return the version of the instance, or null if the query did not name it
     */
    public String getVersion()
    {
        return m_version;
    }

    /**
     * @param version the version of the instance
     */
    public void setVersion(String version)
    {
        m_version = version;
    }

    /**
     * @return the state of the instance's process
     */
    public ServiceProcessStatus getProcessStatus()
    {
        return m_processStatus;
    }

    /**
     * @param processStatus the state of the instance's process
     */
    public void setProcessStatus(ServiceProcessStatus processStatus)
    {
        m_processStatus = processStatus;
    }

    /**
     * @return when the status was taken, in UTC milliseconds
     */
    public long getTimestampUtc()
    {
        return m_timestampUtc;
    }

    /**
     * @param timestampUtc when the status was taken, in UTC milliseconds
     */
    public void setTimestampUtc(long timestampUtc)
    {
        m_timestampUtc = timestampUtc;
    }

    /**
     * @return the details of the status, or null
     */
    public SerializableServiceStatusDetails getDetails()
    {
        return m_details;
    }

    /**
     * @param details the details of the status
     */
    public void setDetails(SerializableServiceStatusDetails details)
    {
        m_details = details;
    }

    /**
     * @return the process state of each microservice the instance hosts, by name, or null
     */
    public Map<String, ServiceProcessStatus> getMicroservices()
    {
        return m_microservices;
    }

    /**
     * @param microservices the process state of each microservice, by name
     */
    public void setMicroservices(Map<String, ServiceProcessStatus> microservices)
    {
        m_microservices = microservices;
    }
}
