/*
 * Holds an immutable registration made of a service, a host and named ports, which Jackson reads
 * and writes as JSON fields named service, host and ports. Both Jackson and the Builder go through
 * the private constructor, which rejects a null service or host and copies the ports into an
 * immutable map. The Builder names ports by their StandardPort name and keeps them in the order
 * they were added. Equality compares all three fields exactly, including letter case.
 */
package com.elverel.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.vallalor.service.discovery.StandardPort;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * What a service instance registers about itself: its service, host and named ports.
 */
public final class ServiceRegistrationInfo {
    private final String m_service;
    private final String m_host;
    private final Map<String, Integer> m_ports;

    /**
     * Jackson calls this constructor. A JSON object without "ports" gets an empty map instead of
     * null.
     */
    @JsonCreator
    private ServiceRegistrationInfo(@JsonProperty("service") String service,
                                    @JsonProperty("host") String host,
                                    @JsonProperty("ports") Map<String, Integer> ports) {
        m_service = Preconditions.checkNotNull(service, "service is null");
        m_host = Preconditions.checkNotNull(host, "host is null");
        // The copy throws on null keys or values and keeps the iteration order. Because it is a
        // copy, later changes to the caller's map, such as the Builder's, do not reach this
        // object.
        m_ports = ports == null ? ImmutableMap.of() : ImmutableMap.copyOf(ports);
    }

    /**
     * @return the service name
     */
    @JsonProperty("service")
    public String getService() {
        return m_service;
    }

    /**
     * @return the host the instance runs on
     */
    @JsonProperty("host")
    public String getHost() {
        return m_host;
    }

    /**
     * @return the instance's ports by name
     */
    @JsonProperty("ports")
    public Map<String, Integer> getPorts() {
        return m_ports;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ServiceRegistrationInfo)) {
            return false;
        }
        ServiceRegistrationInfo that = (ServiceRegistrationInfo) other;
        // The host is compared case-sensitively here, while ServiceDiscoveryUtils.equivalent
        // ignores case. Map equality ignores port order.
        return m_service.equals(that.m_service) && m_host.equals(that.m_host) && m_ports.equals(that.m_ports);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_service, m_host, m_ports);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("service", m_service).add("host", m_host)
                .add("ports", m_ports).toString();
    }

    /**
     * Builds a ServiceRegistrationInfo.
     */
    public static final class Builder {
        private String m_service;
        private String m_host;
        /**
         * The insertion order of port calls carries into the immutable copy, and so into JSON and
         * toString.
         */
        private final Map<String, Integer> m_ports = new LinkedHashMap<>();

        /**
         * Sets the service name.
         */
        public Builder service(String service) {
            m_service = service;
            return this;
        }

        /**
         * Sets the host.
         */
        public Builder host(String host) {
            m_host = host;
            return this;
        }

        /**
         * Adds a standard port.
         */
        public Builder port(StandardPort port, int number) {
            // Adding the same StandardPort twice replaces the number but keeps the port's first
            // position.
            m_ports.put(port.getName(), number);
            return this;
        }

        /**
         * @return the registration info
         * @throws NullPointerException if the service or host is not set
         */
        public ServiceRegistrationInfo build() {
            // The Builder's port map is copied, so the Builder can still be changed and reused
            // after build.
            return new ServiceRegistrationInfo(m_service, m_host, m_ports);
        }
    }
}
