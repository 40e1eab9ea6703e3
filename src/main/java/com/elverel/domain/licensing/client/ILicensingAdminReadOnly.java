package com.elverel.domain.licensing.client;

import com.elverel.domain.licensing.IEntitlementLicenseInfo;
import com.elverel.domain.licensing.ILicenseInfo;

import java.util.Map;

/**
 * Reads the licence. Refusals are the licence library's unchecked exceptions
 * (com.elverel.license.dll), NoLicenseException when there is no licence.
 */
public interface ILicensingAdminReadOnly
{
    /** The licence the server holds. */
    ILicenseInfo getLicenseInfo();

    /** Capacity entitlements by product key, duplicates removed. */
    Map<String, ILicenseInfo> lookupCapacitiesAndFilterDuplicates();

    /** Server entitlements by product key, duplicates removed. */
    Map<String, ILicenseInfo> lookupServersAndFilterDuplicates();

    /** The capacities and features of one entitlement. */
    IEntitlementLicenseInfo getEntitlementLicenseInfo(String key, ILicenseInfo licenseInfo);

    /** The licence of a product key, or null if the key is not found. */
    ILicenseInfo lookupByProductKey(String serial);

    /** The serial numbers of all server entitlements. */
    Map<String, String> getProductKeySerials();

    /** Whether the server still needs a valid licence. */
    boolean needValidLicense();

    /** Whether enough core licences are present. */
    boolean hasEnoughCoreLicenses();

    /** Whether enough role licences are present. */
    boolean hasEnoughRoleLicenses();

    /** Whether the licence is a trial. */
    boolean isTrial();
}
