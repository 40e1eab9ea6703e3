/*
 * Reports every filestore instance placed on any node whose id is not external, but only while the
 * boolean setting nats.enabled is true. When that setting is false, the result is an empty list.
 * Each violation is built with ViolatedTopologyConstraintBuilder and names the node id, service
 * name and instance id, so it points at one exact instance.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NoFilestoresIfExternalStorageEnabled implements ITopologyConstraint {
    /**
     * If NATS is enabled, filestores should not exist on non-external nodes.
     */
    @Override
    public List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, final IConfigurationSettings configSettings, final ClusterStatusType clusterStatus) {
        final List<ViolatedTopologyConstraint> violations = new ArrayList<>();
        // Read once per call, before any node is visited, so one validation run sees a single
        // value.
        final boolean isNatsEnabled = configSettings.getBoolean("nats.enabled");

        if (isNatsEnabled) {
            // Visits each service instance of each node, passing the node id and service name
            // alongside the instance.
            VersionedTopologyIterables.getServiceInstanceIterable(topology).forEach((nodeId, serviceName, serviceInstance) -> {
                // Both comparisons ignore case, so a node id of External also counts as external
                // and is skipped.
                if (!nodeId.equalsIgnoreCase("external") && serviceName.equalsIgnoreCase(ServiceConfiguration.FILESTORE.getServiceName())) {
                    violations.add(new ViolatedTopologyConstraintBuilder(this)
                            .withNodeId(nodeId)
                            .withServiceName(serviceName)
                            .withInstanceId(serviceInstance.getInstanceId())
                            .build());
                }
            });
        }
        // Empty when the setting is false or when filestores appear only on the external node.
        return violations;
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_filestores_if_nats_enabled";
    }
}
