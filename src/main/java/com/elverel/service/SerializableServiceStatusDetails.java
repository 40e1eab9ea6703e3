package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * The details a status carries beside its state: a message, a code and data (JSON text) from the
 * status query. The JSON twin of the Thrift {@link ServiceStatusDetails}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class SerializableServiceStatusDetails
{
    /**
     * Jackson maps these through the public getters and setters as message, code and data. The
     * data stays a JSON string value, not a nested object.
     */
    private String m_message;
    private String m_code;
    private String m_data;

    /**
     * Creates empty details.
     */
    public SerializableServiceStatusDetails()
    {
    }

    /**
     * Copies the details of a queried status.
     *
     * @param details the details a query reported
     */
    public SerializableServiceStatusDetails(ServiceStatusDetails details)
    {
        // A null argument throws NullPointerException here.
        m_message = details.getMessage();
        m_code = details.getCode();
        m_data = details.getData();
    }

    /**
     * @return these details in the form the status queries report
     */
    public ServiceStatusDetails toServiceStatusDetails()
    {
        // Arguments go in the order message, code, data, which must match ServiceStatusDetails's
        // constructor.
        return new ServiceStatusDetails(m_message, m_code, m_data);
    }

    /**
     * @return the detail message, or null
     */
    public String getMessage()
    {
        return m_message;
    }

    /**
     * @param message the detail message
     */
    public void setMessage(String message)
    {
        m_message = message;
    }

    /**
     * @return the detail code, or null
     */
    public String getCode()
    {
        return m_code;
    }

    /**
     * @param code the detail code
     */
    public void setCode(String code)
    {
        m_code = code;
    }

    /**
     * @return the detail data, JSON text, or null
     */
    public String getData()
    {
        return m_data;
    }

    /**
     * @param data the detail data, JSON text
     */
    public void setData(String data)
    {
        m_data = data;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SerializableServiceStatusDetails)) {
            return false;
        }
        SerializableServiceStatusDetails other = (SerializableServiceStatusDetails) obj;
        // All three fields count; hashCode uses the same three.
        return Objects.equals(m_message, other.m_message) && Objects.equals(m_code, other.m_code)
            && Objects.equals(m_data, other.m_data);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_message, m_code, m_data);
    }
}
