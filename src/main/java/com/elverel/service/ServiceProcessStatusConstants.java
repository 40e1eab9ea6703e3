package com.elverel.service;

import java.util.EnumSet;

/**
 * Groups of process states that the status watchers test against.
 */
public final class ServiceProcessStatusConstants
{
    /**
     * The process states in which an instance counts as not running.
     */
    public static final EnumSet<ServiceProcessStatus> DOWN_PROCESS_STATUSES =
        EnumSet.of(ServiceProcessStatus.DOWN, ServiceProcessStatus.STATUS_UNAVAILABLE);

    /**
     * The process states in which an instance counts as running.
     */
    public static final EnumSet<ServiceProcessStatus> RUNNING_PROCESS_STATUSES =
        EnumSet.of(ServiceProcessStatus.ACTIVE, ServiceProcessStatus.BUSY, ServiceProcessStatus.PASSIVE);

    /**
     * While the cluster upgrades, a degraded or unlicensed instance also counts as running.
     */
    public static final EnumSet<ServiceProcessStatus> UPGRADE_RUNNING_PROCESS_STATUSES =
        EnumSet.complementOf(DOWN_PROCESS_STATUSES);

    /**
     * UPGRADE_RUNNING_PROCESS_STATUSES is the complement of the down set, so any state added to
     * ServiceProcessStatus counts as running during upgrade unless it is also added to
     * DOWN_PROCESS_STATUSES.
     */
    private ServiceProcessStatusConstants()
    {
    }
}
