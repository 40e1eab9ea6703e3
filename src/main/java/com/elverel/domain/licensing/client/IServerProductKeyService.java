package com.elverel.domain.licensing.client;

/**
 * The server's product key service: registration plus the settings of its licence storage.
 */
public interface IServerProductKeyService extends ILicensingClientRegistration
{
    /** Whether a failed setup of the licensing library is retried. */
    void setRetryOnSetupEnabled(boolean enabled);

    /** Whether the server authorization to run (ATR) is read. */
    void setATRReadEnabled(boolean enabled);

    /** Whether the server authorization to run (ATR) is written. */
    void setATRWriteEnabled(boolean enabled);
}
