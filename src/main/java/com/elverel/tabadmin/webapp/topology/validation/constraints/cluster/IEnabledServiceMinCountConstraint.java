/*
 * Provides a shared minimum-count check for a single named service. Implementers supply
 * getServiceName and getMinCount, and the default validate counts topology service instances whose
 * name equals that service name exactly. A count below the minimum produces one violation tagged
 * with the service name, carrying the minimum and the service name as description data for the
 * generic description key. The client file, coordination and license implementers hold only
 * constants.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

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
import java.util.concurrent.atomic.AtomicInteger;

public interface IEnabledServiceMinCountConstraint extends ITopologyConstraint {

    String DESCRIPTION_KEY = "topology.constraint.cluster.generic_service_min_count";

    String getServiceName();

    Integer getMinCount();

    @Override
    default List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType statusType) {

        // count how many instances of getServiceName() are present in {@code topology}.
        AtomicInteger instanceCounter = new AtomicInteger(0);
        // getServiceName is called once per instance visited; the implementers shown return a
        // static constant.
        VersionedTopologyIterables.getServiceInstanceIterable(topology).forEach((nodeId, serviceName, service) -> {
            if (serviceName.equals(getServiceName())) {
                instanceCounter.getAndIncrement();
            }
        });

        List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();
        // getMinCount must not return null, because this comparison unboxes it. Example: with a
        // minimum of 1 and zero matching instances, 0 < 1 adds one violation.
        if (instanceCounter.get() < getMinCount()) {
            // The description data puts the minimum first, as a string such as "1", followed by
            // the service name.
            ViolatedTopologyConstraintBuilder builder = new ViolatedTopologyConstraintBuilder(this)
                    .withServiceName(getServiceName())
                    .withDescriptionData(ImmutableList.of(
                            String.valueOf(getMinCount()),
                            getServiceName()
                    ));
            violatedConstraints.add(builder.build());
        }
        return violatedConstraints;

    }

    @Override
    default String getDescription() {
        return DESCRIPTION_KEY;
    }

}
