/*
 * Reports duplicate instance ids within one service on one node as ERROR-severity violations. For
 * each node and service-name group from VersionedTopologyIterables.getServiceIterable, it records
 * the ids seen so far in a set. It emits a violation for each instance whose id is already in that
 * set. Each violation is built directly and carries the id, service name and node id as message
 * arguments, plus a path to that exact instance.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class UniqueServiceInstanceIdConstraint implements ITopologyConstraint {
    /**
     * The simple class name, returned by getName and stored as each violation's name.
     */
    private static final String CONSTRAINT_NAME = UniqueServiceInstanceIdConstraint.class.getSimpleName();
    private static final String DESCRIPTION_KEY = "topology.constraint.service.unique_service_instance_id.error";

    @Override
    public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings configSettings, ClusterStatusType clusterStatus)
    {
        List<ViolatedTopologyConstraint> servicesWithSameInstanceId = Lists.newArrayList();
        // Each callback receives one node id, one service name and all instances of that service
        // on that node.
        VersionedTopologyIterables.getServiceIterable(topology).forEach((nodeId, serviceName, services) -> {
            // A fresh set per group, so the same id on different services or nodes is allowed.
            // Example: ids 0, 1, 1, 1 give two violations, one for each repeat after the first.
            Set<Integer> isInstanceIdTaken = Sets.newHashSet();
            services.forEach(service -> {
                if (!isInstanceIdTaken.add(service.getInstanceId())) {

                    //If we couldn't add the id, the id is taken
                    servicesWithSameInstanceId.add(new ViolatedTopologyConstraint(
                            getName(),
                            getDescription(),
                            Arrays.asList(Integer.toString(service.getInstanceId()), service.getName(), nodeId),
                            getSeverity(),
                            Arrays.asList(new TopologyConstraintPath(Optional.of(nodeId), Optional.of(service.getName()), Optional.of(service.getInstanceId())))));

                }
            });
        });


        // Empty when every group has distinct ids, including when the topology has no services.
        return servicesWithSameInstanceId;
    }

    @Override
    public String getName() {
        return CONSTRAINT_NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION_KEY;
    }

    /**
     * Every violation from validate carries this ERROR severity.
     */
    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }
}
