package com.elverel.service.hosts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * Identifies a host (node) of the cluster by its id. In JSON it is the plain id.
 */
public final class HostIdentifier implements Comparable<HostIdentifier> {
    private final String m_identifier;

    /**
     * @param identifier the host's id; not empty
     */
    @JsonCreator
    public HostIdentifier(String identifier) {
        // Null and empty ids are rejected; whitespace-only ids are accepted.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(identifier), "host identifier is empty");
        m_identifier = identifier;
    }

    /**
     * @return the host's id
     */
    public String getIdentifier() {
        return m_identifier;
    }

    @Override
    public int compareTo(HostIdentifier other) {
        // Plain String ordering, case-sensitive, so "node10" sorts before "node2".
        return m_identifier.compareTo(other.m_identifier);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing use the id alone, matching compareTo.
        return other instanceof HostIdentifier && m_identifier.equals(((HostIdentifier) other).m_identifier);
    }

    @Override
    public int hashCode() {
        return m_identifier.hashCode();
    }

    /**
     * @return the host's id
     */
    @JsonValue
    @Override
    public String toString() {
        // With @JsonCreator, the JSON form is the bare string, and an empty string fails to
        // deserialize.
        return m_identifier;
    }
}
