package com.elverel.service.external.services;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The settings of the independent (standalone) gateways, written by the jobs that enable, update and
 * disable them.
 */
@Component
public class StandaloneGatewayConfiguration implements IExternalServiceConfiguration {

    /** Whether independent gateways are on. */
    public static final String SG_ENABLED = "gateway.sg.enabled";
    /** The gateway group, as JSON. */
    public static final String SG_GATEWAYS = "gateway.sg.gateways";
    /** The ids of the gateways in the group. */
    public static final String SG_GATEWAYS_IDS = "gateway.sg.gateways_ids";

    private final IConfiguration m_configuration;

    @Autowired
    public StandaloneGatewayConfiguration(IConfiguration configuration) {
        // A null configuration fails here, at construction, rather than at the first read.
        m_configuration = Preconditions.checkNotNull(configuration, "configuration is null");
    }

    /**
     * @return whether independent gateways are on
     */
    @Override
    public boolean isEnabled() {
        // An absent key means off.
        return m_configuration.getProperty(SG_ENABLED, Boolean.class, false);
    }

    /**
     * The gateways are set by the jobs together with the topology's external node, so the keys of
     * one installation are neither exported nor imported.
     */
    @Override
    public Predicate<String> getImportExportBlacklistedPropertyPredicates() {
        // Exact matches, not a prefix test: a new gateway.sg. key stays in exports and imports
        // until it is added here.
        return key -> key.equals(SG_ENABLED) || key.equals(SG_GATEWAYS) || key.equals(SG_GATEWAYS_IDS);
    }
}
