package com.elverel.service;

/**
 * The state of a service instance's process, as its status query reports it.
 */
public enum ServiceProcessStatus
{
    ACTIVE,
    BUSY,
    PASSIVE,
    DEGRADED,
    UNLICENSED,
    DOWN,
    STATUS_UNAVAILABLE
}
