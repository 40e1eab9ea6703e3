/*
 * Allows up to two ActiveMQ service instances and reports one error-severity violation above that,
 * being enabled only while features.MessageBusHA is true. validate counts instances whose name
 * equals getMyServiceName across the topology's service-instance iterable and compares the total
 * with two. Its isEnabled returns exactly the opposite of the non-HA ActiveMQ count check, so for
 * a given configuration only one of the two limits applies.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Constraint should only be enabled for MessageBusHA=true. That constraint does not allow more than two instances of
 * ActiveMQServer.
 */
@Component
public class ActiveMQServerMaxCountWithHAConstraint implements ITopologyConstraint {

    @Override
    public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType statusType) {
        // count up how many instances of ActiveMQServer are present in {@code topology}.
        AtomicInteger instanceCounter = new AtomicInteger(0);
        // Each callback is one service instance; the AtomicInteger gives the lambda a mutable
        // counter, since captured locals must be effectively final.
        VersionedTopologyIterables.getServiceInstanceIterable(topology).forEach((nodeId, serviceName, service) -> {
            if (serviceName.equals(getMyServiceName())) {
                instanceCounter.getAndIncrement();
            }
        });

        List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();

        // Example: three instances give 3 > 2 and one violation; two instances pass, and so do
        // zero or one, because no lower bound is checked here.
        if (instanceCounter.get() > 2) {
            // The violation carries only the service name, not the nodes where the instances sit.
            ViolatedTopologyConstraintBuilder builder = new ViolatedTopologyConstraintBuilder(this).withServiceName(getMyServiceName());
            violatedConstraints.add(builder.build());
        }

        return violatedConstraints;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public String getDescription() {
        return "topology.constraint.cluster.max_instances_of_activemq_server";
    }

    @Override
    public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
        // The flag is read without negation, mirroring the non-HA check, which negates the same
        // key.
        return config.getBoolean("features.MessageBusHA");
    }

    /**
     * Used both to match instance names and to tag the violation, so overriding it in a subclass
     * moves both together.
     */
    protected String getMyServiceName() {
        return ServiceConfiguration.ACTIVEMQ.getServiceName();
    }
}
