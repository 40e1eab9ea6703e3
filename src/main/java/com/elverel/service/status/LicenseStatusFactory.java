/*
 * Turns what the license probe saw into a ServiceInstanceStatus, checking in order the probe's
 * exception, whether the service runs, then the status tool's exit code and output. Every result
 * carries the current timestamp. Only the ACTIVE path calls resetErrorCount, so a run of DOWN
 * results logs one error and then debug lines.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

/**
 * Creates the license service status: ACTIVE only when the service runs and its status tool
 * reports the license server UP.
 */
public final class LicenseStatusFactory extends StatusFactoryBase
    implements IStatusFactory<LicenseStatusContext, ServiceInstanceStatus>
{
    /**
     * Must appear as a substring of the tool's output; output without it counts as DOWN even when
     * the exit code is 0.
     */
    private static final String SERVER_UP = "license server UP";

    @Override
    public ServiceInstanceStatus createStatus(LicenseStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp();
        if (exception != null)
        {
            logError("Failed to query the license service status", exception);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(exception.getMessage()).build();
        }
        // Context is read only after the exception check, so a null context is tolerated when an
        // exception is passed.
        if (!context.isRunning())
        {
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage("The license service is not running").build();
        }
        // Set before the check, so both DOWN and ACTIVE results from here carry the exit code,
        // e.g. "0".
        statusBld.withDetailCode(Integer.toString(context.getExitCode()));
        // Exit code 0 with null output gives DOWN with a null detail message.
        if (context.getExitCode() != 0 || context.getOutput() == null || !context.getOutput().contains(SERVER_UP))
        {
            logError("License server is not up: " + context.getOutput(), null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(context.getOutput()).build();
        }
        resetErrorCount();
        return statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE).build();
    }
}
