/*
 * Reports at most one error-severity violation when the topology holds more than one ActiveMQ
 * service instance, and is switched on only while the features.MessageBusHA setting is false.
 * validate walks every node, service name and service triple from the topology's service-instance
 * iterable and counts names that equal getMyServiceName. A count above one becomes a single
 * violation tagged with that service name. The HA variant's isEnabled returns the opposite result
 * for the same settings, so only one of the two limits is in force at a time.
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
 * Constraint should only be enabled for MessageBusHA=false. That constraint does not allow more than one instance of
 * ActiveMQServer.
 */
@Component
public class ActiveMQServerMaxCountConstraint implements ITopologyConstraint {

    @Override
    public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType statusType) {
        // count up how many instances of ActiveMQServer are present in {@code topology}.
        AtomicInteger instanceCounter = new AtomicInteger(0);
        // The counter is an AtomicInteger because a lambda can only capture effectively final
        // locals, so a plain int could not be incremented inside it.
        VersionedTopologyIterables.getServiceInstanceIterable(topology).forEach((nodeId, serviceName, service) -> {
            // Matching uses equals, so it is exact and case-sensitive; a name that differs only in
            // case is not counted.
            if (serviceName.equals(getMyServiceName())) {
                instanceCounter.getAndIncrement();
            }
        });

        List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();

        // Example: instances on two nodes give a count of 2, which exceeds 1, so one violation is
        // added; a count of 0 or 1 leaves the list empty.
        if (instanceCounter.get() > 1) {
            // Only the service name is attached, not per-instance paths, so the report points at
            // the service as a whole.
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
        return "topology.constraint.cluster.exactly_one_instance_of_activemq_server";
    }

    /**
     * Being protected, it can be overridden by a subclass, which changes both the name counted and
     * the name put on the violation.
     */
    protected String getMyServiceName() {
        return ServiceConfiguration.ACTIVEMQ.getServiceName();
    }

    @Override
    public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
        // The flag is negated, so the check runs only when the message bus HA feature is off.
        return !config.getBoolean("features.MessageBusHA");
    }
}
