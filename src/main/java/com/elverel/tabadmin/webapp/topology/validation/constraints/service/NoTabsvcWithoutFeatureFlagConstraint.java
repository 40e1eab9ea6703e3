/*
 * Ties the literal service name tabsvc to the flag features.TsmNoTabsvcOnLinux and overrides two
 * interface methods. The flag is read from the injected IConfiguration rather than from the
 * settings argument. The constraint reports itself enabled only when the JVM runs on Linux.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.sun.jna.Platform;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NoTabsvcWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    /**
     * Source of the flag value, injected by Spring through the constructor.
     */
    private final IConfiguration m_springEnvironment;

    @Autowired
    public NoTabsvcWithoutFeatureFlagConstraint(IConfiguration springEnvironment) {
        m_springEnvironment = springEnvironment;
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_tabsvc_without_feature_flag";
    }

    @Override
    public String getServiceName() {
        return "tabsvc";
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.TsmNoTabsvcOnLinux";
    }

    /**
     * Ignores configSettings and returns the flag from m_springEnvironment, giving false when the
     * key is absent.
     */
    @Override
    public boolean isFeatureDisabled(final IConfigurationSettings configSettings) {
        return m_springEnvironment.getProperty(getFeatureFlagConfigKey(), Boolean.class, false);
    }

    /**
     * Ignores both arguments; JNA's Platform.isLinux decides, so on any other OS this returns
     * false.
     */
    @Override
    public boolean isEnabled(final VersionedTopology topology, final IConfigurationSettings configSettings) {
        return Platform.isLinux();
    }
}
