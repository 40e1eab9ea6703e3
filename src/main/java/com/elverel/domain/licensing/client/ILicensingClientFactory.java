package com.elverel.domain.licensing.client;

/**
 * Hands out the licensing clients.
 */
public interface ILicensingClientFactory
{
    /** The client that changes the licence (activate, return, offline requests). */
    ILicensingAdminModifier getAdminModifierInstance();

    /** The client that reads the licence. */
    ILicensingAdminReadOnly getAdminReadOnlyInstance();
}
