/*
 * Reports an error for each node ID in the topology's cluster-node map that is missing from the
 * node list returned by the node info service, skipping IDs that NodeIdentifier classifies as
 * external. The service is injected through the constructor and queried once per validate call, so
 * each call compares against the node list as it stands at that moment. Each missing node yields
 * its own violation, which carries that node ID both as its node and as its only description
 * argument. A topology with no missing nodes yields an empty list.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Nodes in the topology must be known to TSM in the host records. This
 * constraint verifies that every non-external node in the topology is present in the node store
 */
@Component
public class NodeHasHostRecordConstraint implements ITopologyConstraint
{
    private static final String NAME = NodeHasHostRecordConstraint.class.getSimpleName();
    private static final String DESCRIPTION_KEY = "topology.constraint.cluster.node_has_host_record";
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;

    /**
     * Set only by the constructor and read by validate on every call.
     */
    private NodeInfoService m_nodeInfoService;

    @Autowired
    public NodeHasHostRecordConstraint(NodeInfoService nodeInfoService)
    {
        m_nodeInfoService = nodeInfoService;
    }

    @Override
    public List<ViolatedTopologyConstraint>
        validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType clusterStatus)
    {
        final Set<String> topologyNodeIds = topology.getClusterNodes().keySet();
        // This list is searched with contains once per topology node, so each lookup is a linear
        // scan.
        final List<String> nodeStoreNodeIds = m_nodeInfoService.getClusterNodes().getNodes();

        final List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();

        // calculate the set of node IDs which are in the topology but not in the node store
        for (String topologyNodeId : topologyNodeIds)
        {
            // Both conditions must hold to report a node: a node present in the store passes, and
            // an external node is exempt even when absent. Example: topology {n1, n2, e1} and
            // store [n1], with only e1 external, flags n2 alone.
            if (!nodeStoreNodeIds.contains(topologyNodeId) && !NodeIdentifier.isExternalNode(topologyNodeId))
            {
                // String.valueOf returns the same text for a String, but turns a null ID into
                // "null" rather than failing inside ImmutableList.of, which rejects nulls.
                ViolatedTopologyConstraintBuilder builder =
                    new ViolatedTopologyConstraintBuilder(this)
                        .withNodeId(topologyNodeId).withDescriptionData(ImmutableList.of(String.valueOf(topologyNodeId)));

                violatedConstraints.add(builder.build());
            }
        }

        // The list is mutable and holds one entry per flagged node, in the key set's iteration
        // order.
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
