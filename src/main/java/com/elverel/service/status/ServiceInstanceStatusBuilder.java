package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceStatusDetails;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Builds the ServiceInstanceStatus that the status query services and factories report.
 */
public final class ServiceInstanceStatusBuilder
{
    /** Reads the Thrift-generated status as a bean; fields it does not hold are skipped. */
    private static final ObjectMapper s_mapper =
        new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * build() returns this same object, so later with* calls change a status that has already been
     * returned.
     */
    private final ServiceInstanceStatus m_status = new ServiceInstanceStatus();
    /**
     * This stays null until a detail setter runs, so a status without detail calls has null
     * details.
     */
    private ServiceStatusDetails m_details;

    private ServiceInstanceStatusBuilder()
    {
    }

    /**
     * @return a builder of an empty status
     */
    public static ServiceInstanceStatusBuilder newInstance()
    {
        return new ServiceInstanceStatusBuilder();
    }

    /**
     * Reads a status from the JSON a service's status command prints.
     *
     * @param json the JSON text
     * @return the status
     */
    public static ServiceInstanceStatus fromJson(String json)
    {
        try
        {
            // Malformed JSON raises an IOException, which is rethrown unchecked.
            return s_mapper.readValue(json, ServiceInstanceStatus.class);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** @param instanceName the service instance name */
    public ServiceInstanceStatusBuilder withInstanceName(String instanceName)
    {
        m_status.setInstanceName(instanceName);
        return this;
    }

    /** @param version the service version */
    public ServiceInstanceStatusBuilder withVersion(String version)
    {
        m_status.setVersion(version);
        return this;
    }

    /** @param processStatus the process status */
    public ServiceInstanceStatusBuilder withProcessStatus(ServiceProcessStatus processStatus)
    {
        m_status.setProcessStatus(processStatus);
        return this;
    }

    /** Stamps the status with the current time (UTC milliseconds). */
    public ServiceInstanceStatusBuilder withCurrentTimestamp()
    {
        // Epoch milliseconds, which do not depend on the time zone.
        m_status.setTimestampUtc(System.currentTimeMillis());
        return this;
    }

    /** @param message the detail message */
    public ServiceInstanceStatusBuilder withDetailMessage(String message)
    {
        details().setMessage(message);
        return this;
    }

    /** @param code the detail code */
    public ServiceInstanceStatusBuilder withDetailCode(String code)
    {
        details().setCode(code);
        return this;
    }

    /** @param data the detail data, JSON text */
    public ServiceInstanceStatusBuilder withDetailData(String data)
    {
        details().setData(data);
        return this;
    }

    /** @param microservices the process status of each microservice the instance hosts */
    public ServiceInstanceStatusBuilder withMicroservices(Map<String, ServiceProcessStatus> microservices)
    {
        m_status.setMicroservices(microservices);
        return this;
    }

    /**
     * @return the status built
     */
    public ServiceInstanceStatus build()
    {
        // Details are attached on each build, so the returned status reflects every detail set up
        // to that call.
        m_status.setDetails(m_details);
        return m_status;
    }

    /**
     * Creates the details on first use, so that every detail setter fills the same object.
     */
    private ServiceStatusDetails details()
    {
        if (m_details == null)
        {
            m_details = new ServiceStatusDetails();
        }
        return m_details;
    }
}
