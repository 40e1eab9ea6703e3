package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requires each enabled node to hold at least a minimum number of instances of a named service,
 * and it can add the missing ones. validate walks the nodes, skips any that isEnabledForNode
 * rejects (external nodes by default), and reports one violation per node that falls short.
 * modifyServices changes the given service set directly, adding new instances until the count
 * reaches the minimum.
 */
public interface INodeMinCountConstraint extends ITopologyConstraint {
    /**
     * An interface constant, so all implementers share this one logger.
     */
    Logger LOGGER = LoggerFactory.getLogger(INodeMinCountConstraint.class);

    public static final String DESCRIPTION_KEY =
            "topology.constraint.cluster.generic_service_node_min_count";

    @Override
    default String getDescription() {
        return DESCRIPTION_KEY;
    }

    Integer getMinCount();

    String getServiceName();

    @Override
    default List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, final IConfigurationSettings config,
            final ClusterStatusType status) {
        List<ViolatedTopologyConstraint> invalidServices = new ArrayList<>();

        // forEachNode supplies the ClusterNode object, which isEnabledForNode needs.
        VersionedTopologyIterables.getNodeIterable(topology).forEachNode((nodeId, node) -> {
            if (isEnabledForNode(node)) {
                Set<ControllerRequestedService> services = node.getServices();
                // Counts by exact, case-sensitive name match and narrows the long count to an int.
                final int serviceCount = (int)services.stream().
                        filter(service -> service.getName().equals(getServiceName())).count();
                // A node gets only one violation however many instances are missing. For example,
                // with a minimum of 3 and one instance present, one violation is reported.
                if (serviceCount < getMinCount()) {
                    // The description arguments come in this order: minimum count, service name,
                    // node id.
                    invalidServices.add(new ViolatedTopologyConstraintBuilder(this)
                            .withDescriptionData(ImmutableList.of(Integer.toString(getMinCount()),
                                    getServiceName(), nodeId))
                            .withNodeId(nodeId)
                            .withServiceName(getServiceName())
                            .build());
                }
            }
        });
        return invalidServices;
    }

    /**
     * Changes the passed set in place and returns that same set. It does not call
     * isEnabledForNode, so the caller decides which nodes it applies to.
     */
    @Override
    default Set<ControllerRequestedService> modifyServices(
            Set<ControllerRequestedService> services, String version, IConfigurationSettings config) {
        int serviceCount = (int)services.stream().
                filter(service -> service.getName().equals(getServiceName())).count();
        // New instance ids continue from the current count. For example, with 1 instance present
        // and a minimum of 3, instances 1 and 2 are added. The post-increment both sets the id and
        // moves the loop forward.
        while (serviceCount < getMinCount()) {
            services.add(new ControllerRequestedService.Builder()
                    .withName(getServiceName())
                    .withRequestedDeploymentState(getRequestedServiceState(
                            getServiceName(), services))
                    .withInstanceId(serviceCount++)
                    .withVersion(version).build());
            // Logs once for each added instance.
            LOGGER.info("Added {} service to node based on min count of {}",
                        getServiceName(), getMinCount());
        }

        return services;
    }

    @Override
    default boolean isEnabledForNode(final ClusterNode node) {
        // Returns false only for external nodes, so validate checks every other node.
        return !node.isExternal();
    }
}
