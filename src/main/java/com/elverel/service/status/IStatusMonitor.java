package com.elverel.service.status;

/**
 * Probes a service and reports its status.
 *
 * @param <StatusType> the status the monitor reports
 */
public interface IStatusMonitor<StatusType>
{
    /**
     * Probes the service once.
     *
     * @return the status built by the monitor's factory
     */
    StatusType getStatus();
}
