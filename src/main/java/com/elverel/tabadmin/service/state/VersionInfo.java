package com.elverel.tabadmin.service.state;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * VersionInfo class that aggregates together the desired and next version of the TSM Configuration/Topology state.
 * The requested version is the desired version. The next version corresponds to the version assigned to
 * the next modification made to the store.
 */
public final class VersionInfo {

    public static final String INITIAL_REQUESTED_VERSION = "1";
    private static final int INITIAL_NEXT_VERSION = 2;

    private final String m_requestedVersion;
    private final int m_nextVersion;

    /**
     * A new store starts at requested version "1" with next version 2, so the first modification
     * made gets a number after the initial one.
     */
    public VersionInfo() {
        this(INITIAL_REQUESTED_VERSION, INITIAL_NEXT_VERSION);
    }

    @JsonCreator
    public VersionInfo(@JsonProperty("requestedVersion") String requestedVersion,
                       @JsonProperty("nextVersion") int nextVersion) {
        // Only null or empty strings are rejected; the value is otherwise free-form, whereas the
        // next version is an int.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(requestedVersion), "requestedVersion must not be null");
        m_requestedVersion = requestedVersion;
        m_nextVersion = nextVersion;
    }

    public String getRequestedVersion() {
        return m_requestedVersion;
    }

    public int getNextVersion() {
        return m_nextVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VersionInfo that = (VersionInfo)o;
        // Objects.equals on the int field autoboxes both values and compares them by value, so it
        // behaves like ==.
        return Objects.equals(m_requestedVersion, that.m_requestedVersion) &&
                Objects.equals(m_nextVersion, that.m_nextVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_requestedVersion, m_nextVersion);
    }

    @Override
    public String toString() {
        return "VersionInfo{" +
                "m_requestedVersion='" + m_requestedVersion + '\'' +
                ", m_nextVersion='" + m_nextVersion + '\'' +
                '}';
    }
}
