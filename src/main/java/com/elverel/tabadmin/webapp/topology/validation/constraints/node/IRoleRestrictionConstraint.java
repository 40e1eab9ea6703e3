package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceProcessStatusType;

import java.util.List;
import java.util.Set;

/**
 * Validates that a service only runs on nodes whose role allows it.
 */
public interface IRoleRestrictionConstraint extends ITopologyConstraint {
    /**
     * @return the name of the service.
     */
    abstract public String getServiceName();

    /**
     * @return the roles that make the service valid, invalid roles will un-allow the service.
     */
    abstract Set<String> getAllowedRoles(ClusterStatusType clusterStatus);

    /**
     * @return the data for the description that will be formatted by the message
     */
    abstract List<String> getDescriptionData();


    /**
     * @return if the service can be run on generic nodes where no jobs roles are active
     */
    default boolean allowOnGenericNodes() {
        return true;
    }

    @Override
    default List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, final IConfigurationSettings config,
            final ClusterStatusType status) {
        final List<ViolatedTopologyConstraint> violations = Lists.newArrayList();

        // The deprecated two-argument overload is called here, so implementations that override
        // only that overload still take effect.
        final Set<String> allowedRoles = getAllowedRoles(config, status);
        VersionedTopologyIterables.getNodeIterable(topology).forEachNode((nodeId, node) -> {
            String role = node.getRole();
            // A null or empty role marks a generic node, which is governed by allowOnGenericNodes
            // rather than by the allowed set.
            boolean isValidRole = Strings.isNullOrEmpty(role) ? allowOnGenericNodes() : allowedRoles.contains(role);

            // A disallowed role is a violation only when this service is actually on the node.
            if (serviceIsPresent(node) && !isValidRole) {
                violations.add(new ViolatedTopologyConstraintBuilder(this)
                        .withDescriptionData(getDescriptionData())
                        .withNodeId(nodeId)
                        .withServiceName(getServiceName())
                        .build());
            }
        });
        return violations;
    }

    default boolean serviceIsPresent(final ClusterNode node) {
        return node.getServices().stream().anyMatch(service -> service.getName().equals(getServiceName()));
    }

    default boolean isLicenseServiceActive(final ClusterStatusType clusterStatus) {
        // This returns false when the status is null. Otherwise it is true when any node has a
        // license service instance whose status is one of the running statuses.
        return clusterStatus != null && clusterStatus.getNodes()
                .stream()
                .anyMatch(f -> f.getServices()
                        .stream()
                        .anyMatch(k -> k.getServiceName().equals(ServiceConfiguration.LICENSESERVICE.getServiceName()) &&
                                k.getInstances()
                                        .stream()
                                        .anyMatch(s -> InstanceProcessStatusType.getRunningStatuses()
                                                .contains(s.getProcessStatus()))));
    }

    /**
     * @deprecated please use {@link #getAllowedRoles(ClusterStatusType)}
     * @return the roles that make the service valid, invalid roles will un-allow the service.
     */
    @Deprecated
    default Set<String> getAllowedRoles(final IConfigurationSettings config, final ClusterStatusType clusterStatus){
        // This overload ignores the config and delegates to the status-only version.
        return getAllowedRoles(clusterStatus);
    }
}
