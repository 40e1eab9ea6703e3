/*
 * Requires each non-external node to hold exactly one instance of the named service. It reuses the
 * max-instance contract with a fixed maximum of one, but it replaces that contract's check with
 * its own. External nodes are skipped, and a violation is reported both when the service is
 * missing and when it appears more than once.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;

/**
 * Makes sure that a specified service is represented exactly once as a child service.
 */
public interface IExactlyOneServiceConstraint extends IMaxInstanceConstraint {

    /**
     * Shadows IMaxInstanceConstraint.DESCRIPTION_KEY, so getDescription below resolves to this
     * key.
     */
    String DESCRIPTION_KEY = "topology.constraint.node.generic_exactly_one_instance";

    @Override
    abstract String getServiceName();

    @Override
    default List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config,
            ClusterStatusType status) {

        final List<ViolatedTopologyConstraint> exactlyOneViolations = Lists.newArrayList();
        VersionedTopologyIterables.getNodeIterable(topology).forEach((nodeId, services) -> {
            // External nodes are exempt here, although the inherited max-instance check examines
            // them.
            if (NodeIdentifier.isExternalNode(nodeId)) {
                return;
            }

            final long numServicesWithTheRightNameOnNode = services.stream().filter(
                    service -> service.getName().equals(getServiceName())).count();
            // Both missing and duplicate instances violate. For example, counts of 0 or 2 each add
            // one violation for that node, and a count of 1 adds none.
            if (numServicesWithTheRightNameOnNode != 1) {
                // Gives two description arguments, the service name and the node id, where the
                // max-instance message gives three.
                exactlyOneViolations.add(new ViolatedTopologyConstraintBuilder(this)
                        .withDescriptionData(ImmutableList.of(getServiceName(), nodeId))
                        .withNodeId(nodeId)
                        .withServiceName(getServiceName())
                        .build());
            }
        });

        return exactlyOneViolations;
    }


    @Override
    default int getMaxCount() {
        return 1;
    }

    @Override
    default String getDescription() {
        return DESCRIPTION_KEY;
    }
}
