/*
 * Spring component restricting FlowProcessor to the fixed role set
 * BackgroundJobNodeRole.FLOWS_ENABLED_ROLES, at error severity, in on-premise and online
 * environments. Its description data names the service and gives that role set as text for the
 * generic role restriction message.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableSet;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Topology constraint rule for flow processor role restriction.
 */
@Component
public class FlowProcessorRoleRestrictionConstraint implements IRoleRestrictionConstraint {

    /**
     * Generic message key, filled with the service name and the allowed roles from
     * getDescriptionData.
     */
    private static final String DESCRIPTION_KEY = "topology.constraint.node.generic_role_restriction_constraint";

    @Override
    public String getServiceName() {
        return ServiceConfiguration.FLOWPROCESSOR.getServiceName();
    }

    @Override
    public Set<String> getAllowedRoles(final ClusterStatusType clusterStatus) {
        // Returns the same constant set for any cluster status, including null.
        return BackgroundJobNodeRole.FLOWS_ENABLED_ROLES;
    }

    @Override
    public Collection<TopologyConstraintEnvironment> getApplicableEnvironments() {
        // An ImmutableSet of two environments, which callers cannot modify.
        return ImmutableSet.of(TopologyConstraintEnvironment.ON_PREMISE, TopologyConstraintEnvironment.ONLINE);
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION_KEY;
    }

    @Override
    public List<String> getDescriptionData() {
        // Entries are added in order: first the service name, then the allowed roles.
        List<String> descriptionData = new ArrayList<>();
        descriptionData.add(ServiceConfiguration.FLOWPROCESSOR.getServiceName());
        // Passes null because this overload does not read the status; the set is rendered with its
        // own toString.
        descriptionData.add(getAllowedRoles(null).toString());

        return descriptionData;
    }
}
