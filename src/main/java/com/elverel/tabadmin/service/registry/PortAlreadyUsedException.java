/*
 * Unchecked exception raised when a port number is already held on a node. It carries the holding
 * instance's node, service name and instance id, plus the contested port.
 */
package com.elverel.tabadmin.service.registry;

public class PortAlreadyUsedException extends IllegalArgumentException {

    private final String m_nodeId;
    private final String m_serviceName;
    private final int m_instanceId;
    private final int m_conflictingPort;

    public PortAlreadyUsedException(ServiceInstancePorts serviceInstancePorts, int conflictingPort) {
        // The message reads like "Port 8080 is already in use by service instance web_0"; the node
        // id is kept only in its field.
        super(String.format("Port %d is already in use by service instance %s_%d",
                conflictingPort,
                serviceInstancePorts.getServiceName(),
                serviceInstancePorts.getInstanceId()));

        m_nodeId = serviceInstancePorts.getNodeId();
        m_serviceName = serviceInstancePorts.getServiceName();
        m_instanceId = serviceInstancePorts.getInstanceId();
        m_conflictingPort = conflictingPort;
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

    public int getConflictingPort() {
        return m_conflictingPort;
    }
}
