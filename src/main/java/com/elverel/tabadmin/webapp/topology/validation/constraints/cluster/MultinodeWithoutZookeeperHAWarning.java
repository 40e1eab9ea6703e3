/*
 * Warns when a cluster of more than two non-external nodes has fewer than three instances of the
 * service named by ServiceConfiguration.ZOOKEEPER. The node count comes from the versioned cluster
 * nodes with external ones filtered out. The service count walks the unversioned cluster nodes and
 * each node's requested services. One warning tagged with that service name is returned when both
 * conditions hold; otherwise the list is empty.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MultinodeWithoutZookeeperHAWarning implements ITopologyConstraint {

    private static final String ZOOKEEPER = ServiceConfiguration.ZOOKEEPER.getServiceName();

    @Override
    public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config , ClusterStatusType statusType) {
        // Each value is unwrapped with getObject before isExternal is checked; the stream count is
        // a long and is cast to int.
        int nodeCount = (int)topology.getClusterNodes().values().stream()
                .filter(node -> !node.getObject().isExternal()).count();

        int zkCount = countZookeepersInTopology(topology);
        // Example: three internal nodes with one instance give 3 > 2 and 1 < 3, so one warning;
        // two nodes never warn, whatever the count.
        if (nodeCount > 2 && zkCount < 3) {
            return Lists.newArrayList(new ViolatedTopologyConstraintBuilder(this).withServiceName(ZOOKEEPER).build());
        }

        // Collections.emptyList is immutable, unlike the list returned when warning.
        return Collections.emptyList();
    }

    @Override
    public String getDescription() {
        return "topology.constraint.cluster.zookeeper_ha.warning";
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.WARNING;
    }

    private int countZookeepersInTopology(VersionedTopology topology) {
        int zkCount = 0;
        for (ClusterNode node: topology.getUnversionedClusterNodes().values()) {
            for (ControllerRequestedService service: node.getServices()) {
                // Matching ignores case, and every matching service on a node is counted, so two
                // on one node add 2.
                if (service.getName().equalsIgnoreCase(ZOOKEEPER)) {
                    zkCount++;
                }
            }
        }
        return zkCount;
    }
}
