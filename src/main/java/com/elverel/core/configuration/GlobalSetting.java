package com.elverel.core.configuration;

/**
 * The server's global settings, kept by the application's global settings service and read and
 * written by name through its gRPC client.
 */
public final class GlobalSetting {

    /**
     * Holds only the enum. Renaming a constant changes which setting is read or written.
     */
    private GlobalSetting() {
    }

    /**
     * The settings the controller reads or writes; a constant's name is the setting's name.
     */
    public enum Setting {
        /** Whether the metadata services ingest content. */
        ENABLE_METADATA_INGESTION,
        /** Whether the metadata services use the site-wide scope. */
        USE_SITE_WIDE_METADATA_SCOPE
    }
}
