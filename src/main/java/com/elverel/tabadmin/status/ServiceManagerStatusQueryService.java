package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceManagerFactory;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.ServiceManagerStatusQueryDataType;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the status query service for services checked through their service manager.
 *
 * Status values: ACTIVE - Everything is good
 * DOWN - The service is not running
 *
 *
 */
@Component
public class ServiceManagerStatusQueryService implements IStatusQueryService<ServiceManagerStatusQueryDataType>
{
    /**
     * Constructor.
     */
    @Autowired
    public ServiceManagerStatusQueryService()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<ServiceInstanceStatus> execute(ServiceManagerStatusQueryDataType data,
                                                   ServiceEnvironment environment)
    {
        // Any failure while building the manager or checking whether it runs is reported as DOWN,
        // with the exception message as detail.
        try
        {
            final boolean isActive = ServiceManagerFactory.newInstance(environment).isRunning();
            return Optional.of(createStatus(environment.getInstanceName(), isActive, null));
        }
        catch (Exception exception)
        {
            return Optional.of(createStatus(environment.getInstanceName(), false, exception));
        }
    }

    /**
     * Create a status object
     * @param name The name of the service instance
     * @param isActive true if the service is running
     * @param exception An exception if there were any encountered
     * @return The service instance status
     */
    private ServiceInstanceStatus createStatus(String name,
                                               boolean isActive,
                                               Exception exception)
    {
        // The detail message stays null on success, so callers can tell a clean DOWN from a failed
        // check.
        return ServiceInstanceStatusBuilder.newInstance()
                .withInstanceName(name)
                .withProcessStatus(isActive ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN)
                .withDetailMessage(exception != null ? exception.getMessage() : null)
                .build();
    }
}
