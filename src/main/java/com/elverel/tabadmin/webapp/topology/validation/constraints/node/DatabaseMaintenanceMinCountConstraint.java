/*
 * Spring component pairing the DatabaseMaintenance service with a minimum count of 1. The check
 * itself and its reporting come from INodeMinCountConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

/**
 * Constraint requiring at least one database maintenance service.
 */
@Component
public class DatabaseMaintenanceMinCountConstraint implements INodeMinCountConstraint {

    @Override
    public Integer getMinCount() {
        return 1;
    }

    @Override
    public String getServiceName() {
        return ServiceConfiguration.DATABASEMAINTENANCE.getServiceName();
    }

}
