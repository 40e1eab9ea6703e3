/*
 * Cluster-wide status: a list of per-node statuses written as repeated node elements, plus an href
 * and two rollup values written as attributes. Setters return this so a status can be built in one
 * chained expression. The node list is created the first time it is read.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "clusterStatusType")
public class ClusterStatusType
{
    private String m_href;
    private List<NodeStatusType> m_nodes;
    private RollupStatusType m_rollupStatus;
    private RollupRequestedDeploymentStateType m_rollupRequestedDeploymentState;

    public ClusterStatusType()
    {
    }

    @XmlElement(name = "node", required = true)
    public List<NodeStatusType> getNodes()
    {
        // Creating the list on first access means callers and JAXB always get a live list to add
        // to, never null.
        if(m_nodes == null)
            m_nodes = new ArrayList<NodeStatusType>();

        return m_nodes;
    }

    public ClusterStatusType addNodeStatus(NodeStatusType ... items)
    {
        // Appends the items in argument order. Calling with no arguments adds nothing, while an
        // explicit null array makes Arrays.asList throw.
        getNodes().addAll(Arrays.asList(items));
        return this;
    }

    @XmlAttribute
    public String getHref()
    {
        return m_href;
    }

    public ClusterStatusType setHref(String value)
    {
        m_href = value;
        return this;
    }

    @XmlAttribute
    public RollupStatusType getRollupStatus()
    {
        return m_rollupStatus;
    }

    public ClusterStatusType setRollupStatus(RollupStatusType value)
    {
        m_rollupStatus = value;
        return this;
    }

    @XmlAttribute
    public RollupRequestedDeploymentStateType getRollupRequestedDeploymentState()
    {
        return m_rollupRequestedDeploymentState;
    }

    public ClusterStatusType setRollupRequestedDeploymentState(RollupRequestedDeploymentStateType value)
    {
        m_rollupRequestedDeploymentState = value;
        return this;
    }
}
