/*
 * Checks that every node in a topology runs a named service while a boolean feature flag in the
 * configuration is on. Implementors supply the service name, the flag key and the description. The
 * default validate walks each node's service collection and records one violation for each node
 * lacking the service.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IFeatureRequiresServiceConstraint extends ITopologyConstraint {
    public static final Logger LOGGER = LoggerFactory.getLogger(IFeatureRequiresServiceConstraint.class);

    String getServiceName();

    /**
     * Configuration key that isFeatureEnabled reads as a boolean.
     */
    String getFeatureFlagConfigKey();

    @Override
    default List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType clusterStatus) {
        // Stays empty when the rule or the flag is off, so callers get an empty list rather than
        // null when nothing is wrong.
        List<ViolatedTopologyConstraint> invalidNodes = Lists.newArrayList();
        // The && short-circuits, so the flag is read only when isEnabled passes; clusterStatus
        // plays no part.
        if(isEnabled(topology, config) && isFeatureEnabled(config)) {
            VersionedTopologyIterables.getNodeIterable(topology).forEach((nodeId, services) -> {
                // Names are compared ignoring case, so a node with an empty service collection
                // always fails.
                if(!services.stream().anyMatch(service -> service.getName().equalsIgnoreCase(getServiceName()))) {
                    // One entry per failing node, carrying no instance id because no instance
                    // exists.
                    invalidNodes.add(new ViolatedTopologyConstraintBuilder(this).withNodeId(nodeId)
                            .withServiceName(getServiceName())
                            .build());
                }
            });
        }
        return invalidNodes;
    }

    @Override
    String getDescription();

    @Override
    default TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    default boolean isFeatureEnabled(IConfigurationSettings config) {
        return config.getBoolean(getFeatureFlagConfigKey());
    }
}
