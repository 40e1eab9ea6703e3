package com.elverel.service.status;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Status query over the Thrift StatusService of the service.
 */
public class ThriftStatusQueryDataType extends StatusQueryDataType
{
    /**
     * How the Thrift client reaches the service.
     */
    public enum ThriftStatusQueryType
    {
        /**
         * Lowercase constant names match the manifest values directly.
         */
        port,
        namedPipe
    }

    /**
     * Null when the manifest omits it.
     */
    @JsonProperty("transportType")
    private ThriftStatusQueryType m_transportType;
    /**
     * False when absent; the explicit name keeps the "is" prefix in the JSON key.
     */
    @JsonProperty("isSecure")
    private boolean m_isSecure;
    /**
     * Both pipe names stay null when absent, which the getters document as "derive the name".
     */
    @JsonProperty("linuxPipeName")
    private String m_linuxPipeName;
    @JsonProperty("windowsPipeName")
    private String m_windowsPipeName;

    /** @return the transport to use */
    public ThriftStatusQueryType getTransportType()
    {
        return m_transportType;
    }

    /** @return true when the port transport may use mutual TLS */
    public boolean getIsSecure()
    {
        return m_isSecure;
    }

    /** @return the pipe name on Linux, or null to derive it */
    public String getLinuxPipeName()
    {
        return m_linuxPipeName;
    }

    /** @return the pipe name on Windows, or null to derive it */
    public String getWindowsPipeName()
    {
        return m_windowsPipeName;
    }
}
