/*
 * Flags a topology whose cluster-node map is empty with a single error violation that carries no
 * node, paths or description data. Any topology with at least one node passes. It keeps no state
 * and ignores the configuration and cluster status arguments.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Every TSM cluster should contain at least one node to be valid.
 */
@Component
public class NodeMinCountConstraint implements ITopologyConstraint
{
    private static final String NAME = NodeMinCountConstraint.class.getSimpleName();
    private static final String DESCRIPTION_KEY = "topology.constraint.cluster.node_min_count";
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;

    @Override
    public List<ViolatedTopologyConstraint>
        validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType clusterStatus)
    {
        final List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();

        // Only emptiness is tested, so a single node of any kind, external or not, satisfies the
        // rule.
        if (topology.getClusterNodes().isEmpty())
        {
            // No node ID or description data is attached, because the violation concerns the whole
            // cluster rather than one node.
            final ViolatedTopologyConstraintBuilder builder = new ViolatedTopologyConstraintBuilder(this);
            violatedConstraints.add(builder.build());
        }

        // The result is either empty or holds exactly one violation.
        return violatedConstraints;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION_KEY;
    }

    @Override
    public TopologyConstraintSeverity getSeverity()
    {
        return SEVERITY;
    }
}
