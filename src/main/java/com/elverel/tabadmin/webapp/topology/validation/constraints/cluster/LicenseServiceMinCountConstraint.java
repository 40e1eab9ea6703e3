/*
 * Requires at least one license service instance, with error severity. The
 * IEnabledServiceMinCountConstraint default validate does the counting with exact name matching
 * and reports one violation below the minimum. Together with the license service max-instance
 * warning, exactly one instance draws no report from either check.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class LicenseServiceMinCountConstraint implements IEnabledServiceMinCountConstraint {

    private static final String NAME = LicenseServiceMinCountConstraint.class.getSimpleName();
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;
    private static final String LICENSE_SERVICE_NAME = ServiceConfiguration.LICENSESERVICE.getServiceName();
    /**
     * Boxed Integer to match the getMinCount return type; the default validate unboxes it for the
     * comparison.
     */
    private static final Integer LICENSE_SERVICE_MIN_COUNT = 1;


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
        return LICENSE_SERVICE_NAME;
    }

    @Override
    public Integer getMinCount() {
        return LICENSE_SERVICE_MIN_COUNT;
    }

}
