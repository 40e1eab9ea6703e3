/*
 * Reports the tabsvc instance as ACTIVE only when its service manager says it is running and a
 * TabServiceManager connection to it can list service statuses. Any other outcome is DOWN. An
 * exception from either check is caught in getStatus and becomes a DOWN status whose detail
 * message is the exception's message.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.TabServiceManager;
import com.elverel.service.status.IStatusMonitor;
import com.elverel.service.status.ServiceInstanceStatusBuilder;

/**
 * Status monitor for tabsvc itself.
 */
public final class TabsvcStatusMonitor implements IStatusMonitor<ServiceInstanceStatus> {

    private final ServiceEnvironment m_serviceEnvironment;

    public TabsvcStatusMonitor(ServiceEnvironment serviceEnvironment) {
        m_serviceEnvironment = serviceEnvironment;
    }

    @Override
    public ServiceInstanceStatus getStatus() {
        ServiceInstanceStatus status;
        try {
            // && short-circuits, so no connection is attempted when the service is not running.
            boolean isActive = isServiceRunning(m_serviceEnvironment) && isServiceResponding(m_serviceEnvironment);
            status = createStatus(m_serviceEnvironment.getInstanceName(), isActive, null);
        } catch (Exception exception) {
            // The instance name is still set on a failure, so callers can tell which instance went
            // down.
            status = createStatus(m_serviceEnvironment.getInstanceName(), false, exception);
        }
        return status;
    }

    private boolean isServiceRunning(ServiceEnvironment environment) {
        return ServiceManagerFactory.newInstance(environment).isRunning();
    }

    /**
     * Responding means that getServiceStatuses returned without throwing, and its result is
     * discarded. A failure propagates to getStatus, so this method returns true or throws, never
     * false.
     */
    private boolean isServiceResponding(ServiceEnvironment environment) {
        // try-with-resources closes the manager even when the status call throws.
        try (TabServiceManager tabServiceManager = TabServiceManager.newInstance(
                environment.getServiceDir(),
                TabServiceManager.getTransportName(environment, false))) {
           tabServiceManager.getServiceStatuses();
        }
        return true;
    }

    private ServiceInstanceStatus createStatus(String name,
                                               boolean isActive,
                                               Exception exception) {
        // The detail message is null on success and holds the exception's message otherwise.
        return ServiceInstanceStatusBuilder.newInstance()
                                           .withInstanceName(name)
                                           .withProcessStatus(isActive ?
                                                              ServiceProcessStatus.ACTIVE :
                                                              ServiceProcessStatus.DOWN)
                                           .withDetailMessage(exception != null ?
                                                              exception.getMessage() :
                                                              null)
                                           .build();
    }
}
