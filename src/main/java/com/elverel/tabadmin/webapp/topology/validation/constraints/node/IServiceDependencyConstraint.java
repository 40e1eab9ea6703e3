/*
 * Flags and fixes nodes that hold a dependent service without the service it requires. validate
 * walks the enabled nodes, matches names without regard to case, and reports a node when the
 * dependent is present and the required service is missing. modifyServices applies the same test
 * to one node's service set and adds a single required instance when the test fails.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IServiceDependencyConstraint extends ITopologyConstraint {
    /**
     * Shared by every implementer as an interface constant.
     */
    static final Logger LOGGER =
            LoggerFactory.getLogger(IServiceDependencyConstraint.class);

    /**
     * Message key that takes three arguments: dependent service, node id, required service.
     */
    public static final String DESCRIPTION_KEY =
            "topology.constraint.node.generic_service_dependency_constraint";

    /***
     * The name of the service that is being checked for its dependency.
     */
    abstract String getServiceName();

    /**
     * The name of the service which we should add when we encounter "getServiceName".
     */
    abstract String getRequiredService();

    @Override
    default List<ViolatedTopologyConstraint> validate(final VersionedTopology topology,
            final IConfigurationSettings config,
            final ClusterStatusType status) {
        final List<ViolatedTopologyConstraint> serviceWithoutDependency = Lists.newArrayList();

        VersionedTopologyIterables.getNodeIterable(topology).forEachNode((nodeId, node) -> {
            if (isEnabledForNode(node)) {
                boolean hasService = false;
                boolean hasRequiredService = false;

                for (ControllerRequestedService service :node.getServices()) {
                    // This is an else-if, so a service whose name matches both names counts only
                    // as the required one. If the two names are equal ignoring case, hasService
                    // never becomes true and no violation is possible.
                    if (service.getName().equalsIgnoreCase(getRequiredService())) {
                        hasRequiredService = true;
                    } else if (service.getName().equalsIgnoreCase(getServiceName())) {
                        hasService = true;
                    }
                }
                // For example, a node with the dependent service but not the required one gives
                // one violation. A node with only the required service gives none.
                if (hasService && !hasRequiredService) {
                    // The violation's service name is the missing required service, not the
                    // dependent one.
                    serviceWithoutDependency.add(new ViolatedTopologyConstraintBuilder(this)
                            .withDescriptionData(ImmutableList.of(getServiceName(), nodeId,
                                    getRequiredService()))
                            .withNodeId(nodeId)
                            .withServiceName(getRequiredService())
                            .build());
                }
            }
        });

        return serviceWithoutDependency;
    }

    @Override
    default String getDescription() {
        return DESCRIPTION_KEY;
    }

    /**
     * Does not consult isEnabledForNode, and it changes and returns the set it is given.
     */
    @Override
    default Set<ControllerRequestedService> modifyServices(
            final Set<ControllerRequestedService> services, final String version, final IConfigurationSettings config) {
        boolean hasService = false;
        boolean hasRequiredService = false;
        for (ControllerRequestedService service : services) {
            if (service.getName().equalsIgnoreCase(getRequiredService())) {
                hasRequiredService = true;
            } else if (service.getName().equalsIgnoreCase(getServiceName())) {
                hasService = true;
            }
        }
        if (hasService && !hasRequiredService) {
            // Adds exactly one instance, always with id 0, no matter how many dependent instances
            // are present.
            services.add(new ControllerRequestedService.Builder()
                    .withName(getRequiredService())
                    .withRequestedDeploymentState(
                            getRequestedServiceState(getRequiredService(), services))
                    .withInstanceId(0)
                    .withVersion(version).build());
            LOGGER.info("Added {} service to node due to {} requirement", getRequiredService(),
                        getServiceName());
        }
        return services;
    }

    /**
     * @return whether Filestore should be considered when validating or fixing.
     */
    default boolean isFilestoreEnabled(final IConfigurationSettings config) {
        // True only when both configuration flags are true; nothing in this interface calls it.
        return config.getBoolean("ha2.enabled") &&
                config.getBoolean("ha2.filestore.enabled");
    }
}
