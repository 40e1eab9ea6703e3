package com.elverel.service.status;

/**
 * Turns what a status monitor observed into a status object.
 *
 * @param <ContextType> what the monitor observed
 * @param <StatusType> the status the factory builds
 */
public interface IStatusFactory<ContextType, StatusType>
{
    /**
     * Builds a status from the observed context.
     *
     * @param context what the monitor observed
     * @param exception the failure the monitor met, or null
     * @return the status
     */
    StatusType createStatus(ContextType context, Exception exception);
}
