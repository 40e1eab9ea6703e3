// Stand-in for ServiceInstanceInfo of the service discovery library (com.vallalor.service.discovery).
package com.vallalor.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One reachable instance of a service: its id, host and named ports. It is kept as JSON, so it
 * reads back from the form it is written in.
 */
public final class ServiceInstanceInfo
{
    private final String m_service;
    private final String m_id;
    private final String m_host;
    private final Map<String, Integer> m_ports;

    @JsonCreator
    private ServiceInstanceInfo(@JsonProperty("service") String service,
                                @JsonProperty("id") String id,
                                @JsonProperty("host") String host,
                                @JsonProperty("ports") Map<String, Integer> ports)
    {
        m_service = Preconditions.checkNotNull(service, "service is null");
        m_id = Preconditions.checkNotNull(id, "id is null");
        m_host = Preconditions.checkNotNull(host, "host is null");
        m_ports = ports == null ? ImmutableMap.of() : ImmutableMap.copyOf(ports);
    }

    /**
     * Returns the name of the service this is an instance of.
     */
    public String getService()
    {
        return m_service;
    }

    /**
     * Returns the instance's id, unique within its service.
     */
    public String getId()
    {
        return m_id;
    }

    /**
     * Returns the host the instance runs on.
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * Returns the instance's ports by name (see {@link StandardPort#getName()}).
     */
    public Map<String, Integer> getPorts()
    {
        return m_ports;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("service", m_service)
                .add("id", m_id)
                .add("host", m_host)
                .add("ports", m_ports)
                .toString();
    }

    /**
     * Builds a {@link ServiceInstanceInfo}; service, id and host are required.
     */
    public static final class Builder
    {
        private String m_service;
        private String m_id;
        private String m_host;
        private final Map<String, Integer> m_ports = new LinkedHashMap<>();

        /** Sets the instance's id. */
        public Builder id(String id)
        {
            m_id = id;
            return this;
        }

        /** Sets the service's name. */
        public Builder service(String service)
        {
            m_service = service;
            return this;
        }

        /** Sets the host. */
        public Builder host(String host)
        {
            m_host = host;
            return this;
        }

        /** Adds a standard port. */
        public Builder port(StandardPort port, int number)
        {
            return port(port.getName(), number);
        }

        /** Adds a port by name. */
        public Builder port(String name, int number)
        {
            m_ports.put(name, number);
            return this;
        }

        /** Returns the instance. */
        public ServiceInstanceInfo build()
        {
            return new ServiceInstanceInfo(m_service, m_id, m_host, m_ports);
        }
    }
}
