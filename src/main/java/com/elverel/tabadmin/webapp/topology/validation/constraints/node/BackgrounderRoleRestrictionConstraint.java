/*
 * Decides which node roles a Backgrounder may take, and reports violations at error severity with
 * a localized help link. The allowed set is rebuilt on every call. Flow roles come from a feature
 * flag or from a licence with flow capability. Refresh and subscription splits need an active
 * licence with the backgrounder node role. Five base roles are always present.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.UrlHelper;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Topology constraint rule for backgrounder role restriction.
 */
@Component
public class BackgrounderRoleRestrictionConstraint implements IRoleRestrictionConstraint {

    /**
     * Message key returned as the description; getDescriptionData supplies its two values.
     */
    private static final String DESCRIPTION_KEY = "topology.constraint.node.backgrounder_role_restriction_constraint";
    private static final String URL_TOKEN = "server-tsm_noderoles";
    private static final String ITMB_NAME = "Tableau Server Management Add-on";

    /**
     * Injected by Spring through the constructor and only read afterwards, to ask about flow
     * capability and the backgrounder node role.
     */
    private final IProductKeyService m_productKeyService;

    @Autowired
    public BackgrounderRoleRestrictionConstraint(final IProductKeyService productKeyService) {
        m_productKeyService = productKeyService;
    }

    @Override
    public String getServiceName() {
        return ServiceConfiguration.BACKGROUNDER.getServiceName();
    }

    @Override
    public Set<String> getAllowedRoles(final ClusterStatusType clusterStatus) {
        // Callers must use the overload that takes configuration, because this one always throws.
        throw new UnsupportedOperationException("getAllowedRoles overload without config supplied is unsupported");
    }

    @Override
    public Set<String> getAllowedRoles(final IConfigurationSettings config, final ClusterStatusType clusterStatus) {
        // A new set is built on each call, so a change one caller makes does not reach another.
        Set<String> allowedRoles = new HashSet<>();
        // Short-circuit: when the feature flag is true, neither the licence state nor the product
        // key service is consulted for the flow roles.
        if (config.getBoolean("features.MaestroFlowEditingServerV1")
                || (isLicenseServiceActive(clusterStatus) && m_productKeyService.hasFlowsCapability())) {
            allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_FLOWS.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.FLOWS.getZKNodeRoleStr());
        }

        // Example: with the flag off and an active licence that has the node role but no flow
        // capability, the result holds these six roles plus the five below, at most eleven
        // entries.
        if (isLicenseServiceActive(clusterStatus) && m_productKeyService.isBackgrounderNodeRoleEnabled()) {
            allowedRoles.add(BackgroundJobNodeRole.REFRESHES.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.SUBSCRIPTIONS.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.REFRESHES_AND_SUBSCRIPTIONS.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_REFRESHES.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_REFRESHES_AND_SUBSCRIPTIONS.getZKNodeRoleStr());
            allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_SUBSCRIPTIONS.getZKNodeRoleStr());
        }

        // These are added unconditionally, so with no flag and no active licence the result holds
        // only these five.
        allowedRoles.add(BackgroundJobNodeRole.EXTRACT_QUERIES.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.EXTRACT_QUERIES_INTERACTIVE.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.SYSTEM.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_EXCEPT_SYSTEM.getZKNodeRoleStr());
        allowedRoles.add(BackgroundJobNodeRole.ALL_JOBS.getZKNodeRoleStr());

        return allowedRoles;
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
        // The link is resolved on every call with the JVM's default locale, not a per-request one.
        String helpLink = UrlHelper.getUrlByToken(URL_TOKEN, Locale.getDefault().toString());

        // Guava's ImmutableList rejects nulls, so a null link would throw here. The returned list
        // cannot be modified.
        return ImmutableList.of(ITMB_NAME, helpLink);
    }

}
