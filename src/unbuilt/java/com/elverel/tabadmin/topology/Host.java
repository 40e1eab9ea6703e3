/*
 * Describes a host by an identifier, a configuration version, a topology version and an ordered
 * list of role strings, and converts it to and from JSON bytes. Jackson reads through the nested
 * builder, after which loadJson overwrites the identifier with the one the caller gives. All four
 * fields take part in equals and hashCode, so a host loaded with a different identifier, or with
 * its roles in another order, is a different value.
 */
package com.elverel.tabadmin.topology;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.elverel.service.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Host.Builder.class)
public final class Host
{
    private String m_identifier;
    private String m_configurationVersion;
    private String m_topologyVersion;
    private List<String> m_roles;

    private Host() {
        m_roles = new ArrayList<String>();
    }

    public String getIdentifier() {
        return m_identifier;
    }

    public String getConfigurationVersion() {
        return m_configurationVersion;
    }

    public String getTopologyVersion() {
        return m_topologyVersion;
    }

    public List<String> getRoles() {
        return m_roles;
    }

    public static Host loadJson(byte[] hostBytes) {
        // Passes an empty string, so the identifier becomes "" rather than staying null, whatever
        // the bytes contain.
        return loadJson("", hostBytes);
    }

    public static Host loadJson(String identifier, byte[] hostBytes) {
        Preconditions.checkNotNull(identifier);
        Preconditions.checkNotNull(hostBytes);

        Host host = Json.readValue(new ByteArrayInputStream(hostBytes), Host.class);
        // Applied after parsing, so the caller's identifier wins over any identifier the bytes
        // carry.
        host.m_identifier = identifier;
        return host;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Json.writePrettyValue(output, this);
        return output.toByteArray();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        Host host = (Host) obj;
        return (Objects.equal(m_configurationVersion, host.m_configurationVersion)  &&
                Objects.equal(m_topologyVersion, host.m_topologyVersion) &&
                Objects.equal(m_roles, host.m_roles) &&
                Objects.equal(m_identifier, host.m_identifier));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_configurationVersion, m_topologyVersion, m_roles, m_identifier);
    }

    public static final class Builder
    {
        private Host m_target;

        @JsonCreator
        public Builder() {
            m_target = new Host();
        }

        /**
         * Returns the same target every time, so later with calls change a host already built.
         */
        public Host build() {
            return m_target;
        }

        public Builder withIdentifier(String identifier) {
            m_target.m_identifier = identifier;
            return this;
        }

        public Builder withConfigurationVersion(String version) {
            m_target.m_configurationVersion = version;
            return this;
        }

        public Builder withTopologyVersion(String version) {
            m_target.m_topologyVersion = version;
            return this;
        }

        public Builder withRoles(List<String> roles) {
            Preconditions.checkNotNull(roles);
            // Keeps the caller's list rather than a copy; null is refused here, while the string
            // setters accept null.
            m_target.m_roles = roles;
            return this;
        }
    }
}
