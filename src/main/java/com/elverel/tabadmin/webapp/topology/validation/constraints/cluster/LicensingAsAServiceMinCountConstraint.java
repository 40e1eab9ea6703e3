/*
 * Requires at least one instance of the service named by ServiceConfiguration.LICENSINGASASERVICE,
 * with error severity, but only when two settings are both true. Counting and reporting come from
 * the IEnabledServiceMinCountConstraint default validate. This class adds the constants and an
 * isEnabled override.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class LicensingAsAServiceMinCountConstraint implements IEnabledServiceMinCountConstraint {

    private static final String NAME = LicensingAsAServiceMinCountConstraint.class.getSimpleName();
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;
    private static final String LICENSINGASASERVICE_NAME = ServiceConfiguration.LICENSINGASASERVICE.getServiceName();
    private static final Integer LICENSINGASASERVICE_MIN_COUNT = 1;


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return SEVERITY;
    }

    @Override
    public String getServiceName() {
        return LICENSINGASASERVICE_NAME;
    }

    @Override
    public Integer getMinCount() {
        return LICENSINGASASERVICE_MIN_COUNT;
    }

    @Override
    public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
        // Both features.AtrForServerV1 and serverauthorizationtorun.enabled must be true. The &&
        // short-circuits, so the second key is not read when the first is false.
        return config.getBoolean("features.AtrForServerV1") && config.getBoolean("serverauthorizationtorun.enabled");
    }

}
