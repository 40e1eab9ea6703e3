/*
 * Reports each node that holds more instances of a named service than an implementer's maximum.
 * Implementers supply only the service name and the maximum. validate counts the services on every
 * node, including external ones, by exact, case-sensitive name match, and adds one violation for
 * each node over the limit.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;

/**
 * Makes sure that a service is represented at most a specific number of times as a child service.
 */
public interface IMaxInstanceConstraint extends ITopologyConstraint {

    /**
     * Default message key; implementers may override getDescription to use their own.
     */
    String DESCRIPTION_KEY = "topology.constraint.node.generic_max_instance";

    /**
     * @return the service that is under consideration by the constraint.
     */
    abstract String getServiceName();

    /**
     * @return the maximum number of times that the service should appear within a node.
     */
    abstract int getMaxCount();

    @Override
    default List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, final IConfigurationSettings config,
            final ClusterStatusType status) {
        final List<ViolatedTopologyConstraint> violations = Lists.newArrayList();

        // No external-node filter is applied, so every node in the topology is counted.
        VersionedTopologyIterables.getNodeIterable(topology).forEach((nodeId, services) -> {
            final long numServicesInQuestion = services.stream()
                    .filter(service -> service.getName().equals(getServiceName()))
                    .count();
            // The test is strictly greater than. With a maximum of 1, two instances give a
            // violation, while zero instances never do.
            if (numServicesInQuestion > getMaxCount()) {
                // Gives three description arguments in this order: service name, node id, and the
                // maximum as a string.
                violations.add(new ViolatedTopologyConstraintBuilder(this)
                        .withDescriptionData(ImmutableList.of(getServiceName(), nodeId,
                                                              Integer.toString(getMaxCount())))
                        .withNodeId(nodeId)
                        .withServiceName(getServiceName())
                        .build());
            }
        });
        return violations;
    }

    @Override
    default String getDescription() {
        return DESCRIPTION_KEY;
    }
}
