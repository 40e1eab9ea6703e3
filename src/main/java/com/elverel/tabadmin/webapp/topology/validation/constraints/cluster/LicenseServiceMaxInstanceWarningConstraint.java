/*
 * Warns, rather than erroring, when the topology holds more than one license service instance.
 * validate collects a TopologyConstraintPath of node id, service name and instance id for each
 * instance whose name matches the license service name, ignoring case. When more than one path is
 * collected, it emits a single violation listing all of them. Unlike the count-only checks, this
 * lets the report point at each offending instance.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LicenseServiceMaxInstanceWarningConstraint implements ITopologyConstraint {

    @Override
    public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType statusType ) {
        List<TopologyConstraintPath> pathsToLicenseServices = Lists.newArrayList();

        // get paths to each License Service instance in {@code topology}.
        VersionedTopologyIterables.getServiceInstanceIterable(topology).forEach((nodeId, serviceName, service) -> {
            // The match ignores case, unlike the exact equals used by the min-count checks, so the
            // same name in a different case is still collected.
            if (serviceName.equalsIgnoreCase(ServiceConfiguration.LICENSESERVICE.getServiceName())) {
                pathsToLicenseServices.add(new TopologyConstraintPath(
                        nodeId,
                        serviceName,
                        service.getInstanceId()));
            }
        });

        List<ViolatedTopologyConstraint> constraintViolations = Lists.newArrayList();

        // Example: instances on two nodes give two paths, so one warning carries both; a single
        // instance or none yields an empty list.
        if (pathsToLicenseServices.size() > 1) {
            constraintViolations.add(new ViolatedTopologyConstraintBuilder(this)
                    .withPaths(pathsToLicenseServices)
                    .build());
        }

        return constraintViolations;
    }

    @Override
    public String getDescription() {
        return "topology.constraint.cluster.license_service_max_instance.warning";
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.WARNING;
    }
}
