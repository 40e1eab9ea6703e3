/*
 * Read-only snapshot of one service instance's ports on a node, returned by registry lookups and
 * used to describe a port conflict. Jackson can rebuild it from the nodeId, serviceName,
 * instanceId and ports properties.
 */
package com.elverel.tabadmin.service.registry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class ServiceInstancePorts {

    private final String m_nodeId;
    private final String m_serviceName;
    private final int m_instanceId;
    private final List<PortDescriptor> m_ports;

    @JsonCreator
    public ServiceInstancePorts(@JsonProperty("nodeId") String nodeId,
                                @JsonProperty("serviceName") String serviceName,
                                @JsonProperty("instanceId") int instanceId,
                                @JsonProperty("ports") Collection<PortDescriptor> ports) {

        m_nodeId = nodeId;
        m_serviceName = serviceName;
        m_instanceId = instanceId;
        // Copies the descriptors into an immutable list, so later changes to the source collection
        // do not reach the snapshot. ImmutableList.copyOf throws NullPointerException for a null
        // collection or null elements.
        m_ports = ImmutableList.copyOf(ports);
    }

    public String getNodeId() {
        return m_nodeId;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public int getInstanceId() {
        return m_instanceId;
    }

    public List<PortDescriptor> getPorts() {
        return m_ports;
    }

    @Override
    public String toString() {
        return "ServiceInstancePorts{" +
                "nodeId='" + m_nodeId + '\'' +
                ", serviceName='" + m_serviceName + '\'' +
                ", instanceId=" + m_instanceId +
                ", ports=" + m_ports +
                '}';
    }
}
