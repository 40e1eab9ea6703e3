/*
 * Immutable pair of a port type label and a port number, built directly or by Jackson from the
 * type and port properties. Equality and hashing use both fields, and the registry relies on them
 * for storage and lookups.
 */
package com.elverel.tabadmin.service.registry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;

public class PortDescriptor {

    private static final int MIN_PORT = 1;
    private static final int MAX_PORT = 65535;

    private final String m_type;
    private final int m_port;

    @JsonCreator
    public PortDescriptor(@JsonProperty("type") String type, @JsonProperty("port") int port) {
        m_type = checkNotNull(type, "type must not be null");
        m_port = checkNotNull(port, "port must not be null");

        // Bounds are inclusive, so 1 and 65535 are accepted while 0 or 65536 throw
        // IllegalArgumentException. A null type is rejected before this check.
        if(port < MIN_PORT || port > MAX_PORT) {
            throw new IllegalArgumentException(String.format("Port %s is invalid. Valid ports are between %s and %s", port, MIN_PORT, MAX_PORT));
        }
    }

    public String getType() {
        return m_type;
    }

    public int getPort() {
        return m_port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PortDescriptor that = (PortDescriptor) o;
        return m_port == that.m_port &&
                Objects.equals(m_type, that.m_type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_type, m_port);
    }

    @Override
    public String toString() {
        return "PortDescriptor{" +
                "type='" + m_type + '\'' +
                ", port=" + m_port +
                '}';
    }
}
