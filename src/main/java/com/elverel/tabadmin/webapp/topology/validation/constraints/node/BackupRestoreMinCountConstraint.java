/*
 * Spring component that pairs the BackupRestore service name with a minimum count. Severity,
 * naming and the count check come from INodeMinCountConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

/**
 * Constraint requiring at least one BackupRestore service.
 */
@Component
public class BackupRestoreMinCountConstraint implements INodeMinCountConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.BACKUPRESTORE.getServiceName();
    }

    @Override
    public Integer getMinCount() {
        return 1;
    }
}
