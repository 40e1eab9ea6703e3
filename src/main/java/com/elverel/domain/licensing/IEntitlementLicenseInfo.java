package com.elverel.domain.licensing;

/**
 * The capacities and features of one entitlement (product key).
 */
public interface IEntitlementLicenseInfo
{
    /** Licensed cores. */
    long getNumCores();

    /** Licensed prep cores. */
    long getNumPrepCores();

    /** Licensed viewer seats. */
    long getNumBasicUsers();

    /** Licensed explorer seats. */
    long getNumInteractors();

    /** Licensed creator seats. */
    long getNumAuthors();

    /** The maintenance expiration as an ISO-8601 offset date-time. */
    String getMaintenanceExpiration();

    /** The expiration as an ISO-8601 offset date-time, or "permanent". */
    String getExpiration();

    /** Whether the entitlement is valid. */
    boolean isValid();

    /** Whether guest access is allowed. */
    boolean hasGuestUser();

    /** Whether flows are enabled. */
    boolean hasFlowsEnabled();

    /** Whether identity-based activation is enabled. */
    boolean hasIdentityBasedActivationEnabled();

    /** Whether the IT management bundle is enabled. */
    boolean hasITManagementBundleEnabled();
}
