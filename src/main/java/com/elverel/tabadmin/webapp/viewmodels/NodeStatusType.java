/*
 * Reports one node's status: the status of each of its services, its node id, and two rolled-up
 * values for the node as a whole. Services map to repeated service elements and the other three
 * values to XML attributes. Setters and the adder return this for chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "nodeStatusType")
public class NodeStatusType {

    private List<ServiceStatusType> m_services;

    private String m_nodeId;

    private RollupStatusType m_rollupStatus;

    private RollupRequestedDeploymentStateType m_rollupRequestedDeploymentState;

    @XmlElement(name = "service")
    public List<ServiceStatusType> getServices() {
        // The list is built on first read, so callers and JAXB never see null from this getter.
        if (m_services == null) {
            m_services = new ArrayList<>();
        }
        return m_services;
    }

    /**
     * Appends in argument order; called with no arguments it changes nothing in the list, though
     * it still creates the list if absent.
     */
    public NodeStatusType addServiceStatus(ServiceStatusType... items) {
        getServices().addAll(Arrays.asList(items));
        return this;
    }

    @XmlAttribute
    public String getNodeId() {
        return m_nodeId;
    }

    public NodeStatusType setNodeId(String value) {
        this.m_nodeId = value;
        return this;
    }

    @XmlAttribute
    public RollupStatusType getRollupStatus() {
        return m_rollupStatus;
    }

    public NodeStatusType setRollupStatus(RollupStatusType value) {
        this.m_rollupStatus = value;
        return this;
    }

    @XmlAttribute
    public RollupRequestedDeploymentStateType getRollupRequestedDeploymentState() {
        return m_rollupRequestedDeploymentState;
    }

    public NodeStatusType setRollupRequestedDeploymentState(
            RollupRequestedDeploymentStateType value) {
        this.m_rollupRequestedDeploymentState = value;
        return this;
    }
}
