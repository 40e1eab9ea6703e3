package com.elverel.service.status.rest;

/**
 * State of a service or dependency in a REST status answer.
 */
public enum ServiceState
{
    /**
     * The JSON status must spell one of these names exactly for Jackson to map it.
     */
    ACTIVE,
    DOWN
}
