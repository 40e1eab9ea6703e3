/*
 * Describes one cluster node as a host name plus an ordered list of requested services, readable
 * from and writable to JSON bytes. Jackson deserializes through the nested builder, and loadJson
 * then stamps the host name passed by the caller onto the result. equals and hashCode use both the
 * service list and the host name, so two nodes with the same services but different names are
 * different values.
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

@JsonDeserialize(builder = ClusterNode.Builder.class)
public final class ClusterNode
{
    private String m_hostName;
    private List<ControllerRequestedService> m_services;

    private ClusterNode() {
        m_services = new ArrayList<ControllerRequestedService>();
    }

    public String getHostName() {
        return m_hostName;
    }

    public List<ControllerRequestedService> getServices() {
        return m_services;
    }

    public static ClusterNode loadJson(String hostName, byte[] clusterNodeBytes) {
        Preconditions.checkNotNull(hostName);
        Preconditions.checkNotNull(clusterNodeBytes);

        ClusterNode clusterNode = Json.readValue(new ByteArrayInputStream(clusterNodeBytes), ClusterNode.class);
        // Set after parsing, so any host name inside the bytes is replaced by the argument.
        clusterNode.m_hostName = hostName;
        return clusterNode;
    }

    public static ClusterNode loadJson(byte[] clusterNodeBytes) {
        // Uses an empty string, not null: a node loaded this way and one built without
        // withHostName, with the same services, are not equal.
        return loadJson("", clusterNodeBytes);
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
        ClusterNode node = (ClusterNode) obj;
        return (Objects.equal(m_services, node.m_services)  &&
                Objects.equal(m_hostName, node.m_hostName));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_services, m_hostName);
    }

    public static final class Builder
    {
        private ClusterNode m_target;

        @JsonCreator
        public Builder() {
            m_target = new ClusterNode();
        }

        public ClusterNode build() {
            return m_target;
        }

        /**
         * Unlike withServices, accepts null, which is also the value when this is never called.
         */
        public Builder withHostName(String hostName) {
            m_target.m_hostName = hostName;
            return this;
        }

        public Builder withServices(List<ControllerRequestedService> services) {
            Preconditions.checkNotNull(services);
            // Keeps the caller's list object, so changes the caller makes to it later show up in
            // the node.
            m_target.m_services = services;
            return this;
        }
    }
}
