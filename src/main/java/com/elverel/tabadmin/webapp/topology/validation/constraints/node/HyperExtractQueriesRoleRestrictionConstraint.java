/*
 * Lists which background-job node roles may host the hyper service, for the role-restriction check
 * that its interface runs against each node. The extract-query roles are added only when two
 * things hold: the cluster status shows a running license service instance, and the product key
 * service reports the filestore node role enabled. A fixed set of other job roles is always
 * allowed. It also supplies the message key, the add-on name and a localized help link for the
 * violation text, and it applies only to on-premise environments at error severity.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.util.UrlHelper;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Restricts hyper to nodes whose background job role is allowed.
 */
@Component
public class HyperExtractQueriesRoleRestrictionConstraint implements IRoleRestrictionConstraint {
    /**
     * Message key returned by getDescription; the two arguments for it come from
     * getDescriptionData.
     */
    private static final String DESCRIPTION_KEY =
            "topology.constraint.node.extract_query_role_restriction_constraint";
    /**
     * Token that UrlHelper resolves into the help link placed second in the description data.
     */
    private final static String URL_TOKEN = "/app/server-tsm_noderoles";
    /**
     * Sent unchanged as the first description argument.
     */
    private final static String ITMB_NAME = "Tableau Server Management Add-on";

    /**
     * Queried on every getAllowedRoles call, so a change in the filestore role setting affects the
     * next validation.
     */
    private final IProductKeyService m_productKeyService;

    @Autowired
    public HyperExtractQueriesRoleRestrictionConstraint(IProductKeyService productKeyService) {
        m_productKeyService = productKeyService;
    }

    @Override
    public String getServiceName() {
        return ServiceConfiguration.HYPER.getServiceName();
    }

    /**
     * Build a set of all of the job node roles that are allowed for hyper.
     * The extract query roles are only allowed when the license service is running and the
     * filestore node role is enabled.
     */
    @Override
    public Set<String> getAllowedRoles(ClusterStatusType clusterStatus) {
        Set<String> allowedRoles = new HashSet<>();
        // isLicenseServiceActive returns false for a null status, so a null status always leaves
        // out both extract-query roles. For example, if the license service is running but the
        // filestore role is off, the set holds only the eleven roles below.
        if (isLicenseServiceActive(clusterStatus) && m_productKeyService.isFilestoreNodeRoleEnabled()) {
            allowedRoles.add(BackgroundJobNodeRole.EXTRACT_QUERIES.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.EXTRACT_QUERIES_INTERACTIVE.getZKNodeRoleStr());
        }

        // These roles are added whether or not the conditions above hold.
        allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_FLOWS.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.FLOWS.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.REFRESHES.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.SUBSCRIPTIONS.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.REFRESHES_AND_SUBSCRIPTIONS.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_REFRESHES.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_REFRESHES_AND_SUBSCRIPTIONS.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_SUBSCRIPTIONS.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.SYSTEM.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_SYSTEM.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_JOBS.getZKNodeRoleStr());
        // A new HashSet is built on every call, so callers may change it without affecting later
        // results.
        return allowedRoles;
    }

    @Override
    public List<String> getDescriptionData() {
        // Uses the JVM default locale, not a per-request locale.
        String helpLink = UrlHelper.getUrlByToken(URL_TOKEN, Locale.getDefault().toString());
        return ImmutableList.of(ITMB_NAME, helpLink);
    }

    @Override
    public Collection<TopologyConstraintEnvironment> getApplicableEnvironments() {
        // Only the on-premise environment is listed.
        return ImmutableSet.of(TopologyConstraintEnvironment.ON_PREMISE);
    }

    @Override
    public String getDescription() {
        return DESCRIPTION_KEY;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }
}
