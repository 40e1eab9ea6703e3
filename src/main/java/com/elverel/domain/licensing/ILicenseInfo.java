package com.elverel.domain.licensing;

import java.util.Map;

/**
 * The licence held by the server, or one entitlement of it, as the licensing client reports it.
 */
public interface ILicenseInfo
{
    /** The product key serial; empty when the licence has none. */
    String getSerial();

    /** The fulfillment id the licence was activated under; empty when there is none. */
    String getFulfillmentID();

    /** The start date; its string form is shown as is. */
    String getStartDate();

    /** The maintenance expiration as an ISO-8601 offset date-time. */
    String getMaintenanceExpiration();

    /** Whether this is a trial licence. */
    boolean isTrial();

    /** Whether the licence can be updated. */
    boolean isUpdatable();

    /** Whether the licence is active. */
    boolean isActive();

    /** The total of all capacities; 0 for a zero-capacity key. */
    int getTotalCapacities();

    /** The licensed core count; 0 for a role-based licence. */
    int getLicensedCores();

    /** Licensed creator seats of the tiered model. */
    int getLicensedTierAuthorUsers();

    /** Licensed explorer seats of the tiered model. */
    int getLicensedTierInteractorUsers();

    /** Licensed viewer seats of the tiered model. */
    int getLicensedTierBasicUsers();

    /** Licensed interactors of the older model. */
    int getLicensedInteractors();

    /** Licensed viewers of the older model. */
    int getLicensedViewers();

    /** The licence's raw attributes by name, such as DC_CAP and DC_STD (maps). */
    Map<String, Object> getRawAttributes();

    /** Whether the backgrounder node role is licensed. */
    boolean hasBackgrounderNodeRole();

    /** Whether the file store node role is licensed. */
    boolean hasFileStoreNodeRole();

    /** Whether the data catalog is licensed. */
    boolean hasDataCatalog();

    /** Whether the data management bundle is licensed. */
    boolean hasDataManagementBundle();

    /** Whether an external repository is licensed. */
    boolean hasExternalRepository();

    /** Whether flows are licensed. */
    boolean hasFlowsEnabled();

    /** Whether identity-based activation is licensed. */
    boolean hasIdentityBasedActivation();

    /** Whether the IT management bundle is licensed. */
    boolean hasITManagementBundle();

    /** Whether key management is licensed. */
    boolean hasKeyManagement();

    /** Whether power tools deployment is licensed. */
    boolean hasPowerToolsDeployment();

    /** Whether the power tools server is licensed. */
    boolean hasPowerToolsServer();
}
