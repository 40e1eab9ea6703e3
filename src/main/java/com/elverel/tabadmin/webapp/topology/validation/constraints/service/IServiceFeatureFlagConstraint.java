/*
 * Forbids a named service while its boolean feature flag in the configuration is off. The default
 * validate reports each instance of that service found in a topology. The default modifyServices
 * strips the service from a requested set before it is used. Both check isEnabled first and then
 * the flag, so turning the flag on disables both paths together.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IServiceFeatureFlagConstraint extends ITopologyConstraint {
    public static final Logger LOGGER = LoggerFactory.getLogger(IServiceFeatureFlagConstraint.class);

    String getServiceName();

    /**
     * Configuration key read by isFeatureDisabled; a false value makes the service forbidden.
     */
    String getFeatureFlagConfigKey();

    @Override
    default List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType clusterStatus) {
        // Returned empty when the rule is off or the flag is on.
        List<ViolatedTopologyConstraint> invalidServices = Lists.newArrayList();
        if(isEnabled(topology, config) && isFeatureDisabled(config)) {
            VersionedTopologyIterables.getServiceInstanceIterable(topology).forEach((nodeId, serviceName, service) -> {
                // Matched ignoring case, so a service named ACTIVEMQ or activemq is still caught.
                if(serviceName.equalsIgnoreCase(getServiceName())) {
                    // One entry per instance, so two instances on one node yield two violations
                    // that differ only by instance id.
                    invalidServices.add(new ViolatedTopologyConstraintBuilder(this).withNodeId(nodeId)
                            .withServiceName(serviceName)
                            .withInstanceId(service.getInstanceId())
                            .build());
                }
            });
        }
        return invalidServices;
    }

    @Override
    String getDescription();

    @Override
    default TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    default Set<ControllerRequestedService> modifyServices(Set<ControllerRequestedService> services, String version, IConfigurationSettings config) {
        // isEnabled receives a null topology here, so an implementation reached through this path
        // must not rely on the topology.
        if(isEnabled(null, config) && isFeatureDisabled(config)) {
            // Builds a new set and reassigns the parameter, leaving the caller's set unmodified.
            services = services.stream()
                    .filter(service -> !service.getName().equalsIgnoreCase(getServiceName()))
                    .collect(Collectors.toSet());
            // Logged whenever this branch runs, even if no service in the set matched.
            LOGGER.info("Removed {} service from node based on {} FF", getServiceName(), getFeatureFlagConfigKey());
        }
        return services;
    }

    default boolean isFeatureDisabled(IConfigurationSettings config) {
        // Inverts the flag value, so the service is forbidden whenever getBoolean returns false.
        return !config.getBoolean(getFeatureFlagConfigKey());
    }
}
