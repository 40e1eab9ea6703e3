/*
 * Reports licensing status by running the lmstat script from the service's bin directory against
 * the license file in its config directory, through LicenseStatusMonitor. The monitor also
 * receives the service manager's isRunning check as a method reference. Paths and the manager are
 * derived from the environment on each call, and the monitor's status is returned wrapped in a
 * present Optional.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.IServiceManager;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.status.LicenseServiceStatusQueryDataType;
import com.elverel.service.status.LicenseStatusFactory;
import com.elverel.service.status.LicenseStatusMonitor;

import java.nio.file.Path;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives status for the licensing service.
 *
 */
@Component
public class LicenseServiceStatusQueryService
        implements IStatusQueryService<LicenseServiceStatusQueryDataType> {

    /**
     * Has no injected dependencies; everything needed comes from the ServiceEnvironment passed to
     * execute.
     */
    @Autowired
    public LicenseServiceStatusQueryService() {
    }

    @Override public Optional<ServiceInstanceStatus> execute(LicenseServiceStatusQueryDataType statusQueryDataType, ServiceEnvironment serviceEnvironment) {
        // Resolved per call, so each environment uses its own service directory.
        final Path binDir = serviceEnvironment.getServiceDir().resolve("bin");
        // isRunning is passed by reference below, so the monitor decides when, and whether, to
        // call it.
        final IServiceManager serviceManager = ServiceManagerFactory.newInstance(serviceEnvironment);
        // Query licensing with the lmstat script
        LicenseStatusMonitor<ServiceInstanceStatus> monitor =
                new LicenseStatusMonitor<>(new LicenseStatusFactory(),
                        serviceManager::isRunning,
                        binDir.resolve("lmstat").toString(),
                        getTableauLicFile(serviceEnvironment).toString());
        return Optional.of(monitor.getStatus());
    }

    /**
     * The file name is fixed and resolved under the environment's config directory.
     */
    private Path getTableauLicFile(ServiceEnvironment serviceEnvironment) {
        return serviceEnvironment.getConfigDir().resolve("tableau.lic");
    }
}
