package com.elverel.service;

/**
 * The state a status factory reports for a service it queried.
 */
public enum ServiceStatusReportedState
{
    /**
     * A query reports only these three states, never the busy or passive states a process may
     * have.
     */
    ACTIVE,
    DOWN,
    STATUS_UNAVAILABLE
}
