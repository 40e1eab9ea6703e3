/*
 * Assembles a ViolatedTopologyConstraint from a source constraint plus either an explicit path
 * list or the parts of a single path. The with methods only record values and return this for
 * chaining. Name, description and severity are read from the source constraint when build is
 * called.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints;

import com.google.common.collect.Lists;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ViolatedTopologyConstraintBuilder
{
    private ITopologyConstraint m_sourceTopologyConstraint;

    /**
     * Parts of a single path, used only when no path list is given. Any part never set stays
     * empty.
     */
    private Optional<String> m_nodeId = Optional.empty();
    private Optional<String> m_serviceName = Optional.empty();
    private Optional<Integer> m_instanceId = Optional.empty();

    private List<TopologyConstraintPath> m_topologyConstraintPaths;
    /**
     * If withDescriptionData is never called, build passes this empty list.
     */
    private List<String> m_targetDescriptionData = new ArrayList<>();

    public ViolatedTopologyConstraintBuilder(ITopologyConstraint topologyConstraint)
    {
        m_sourceTopologyConstraint = topologyConstraint;
    }

    public ViolatedTopologyConstraintBuilder withDescriptionData(List<String> descriptionData)
    {
        m_targetDescriptionData = descriptionData;
        return this;
    }

    public ViolatedTopologyConstraintBuilder withPaths(List<TopologyConstraintPath> paths)
    {
        m_topologyConstraintPaths = paths;
        return this;
    }

    public ViolatedTopologyConstraintBuilder withNodeId(String nodeId)
    {
        m_nodeId = Optional.of(nodeId);
        return this;
    }

    public ViolatedTopologyConstraintBuilder withServiceName(String serviceName)
    {
        m_serviceName = Optional.of(serviceName);
        return this;
    }

    public ViolatedTopologyConstraintBuilder withInstanceId(Integer instanceId)
    {
        m_instanceId = Optional.of(instanceId);
        return this;
    }

    public ViolatedTopologyConstraint build()
    {
        List<TopologyConstraintPath> violationPaths = buildPaths();

        return new ViolatedTopologyConstraint(m_sourceTopologyConstraint.getName(),
                m_sourceTopologyConstraint.getDescription(),
                m_targetDescriptionData,
                m_sourceTopologyConstraint.getSeverity(),
                violationPaths
        );
    }

    private List<TopologyConstraintPath> buildPaths()
    {
        // Combining a path list with any single-path part is rejected with a RuntimeException.
        // Calling withPaths(null) counts as giving no list.
        if (m_topologyConstraintPaths != null && (m_nodeId.isPresent() || m_serviceName.isPresent() || m_instanceId.isPresent()))
        {
            throw new RuntimeException("Cannot build constraint: ambiguous");
        }

        if (m_topologyConstraintPaths != null)
        {
            return m_topologyConstraintPaths;
        }
        // With no parts set this still yields one path whose three parts are all empty, never an
        // empty list.
        TopologyConstraintPath path = new TopologyConstraintPath(m_nodeId, m_serviceName, m_instanceId);
        return Lists.newArrayList(path);
    }
}
