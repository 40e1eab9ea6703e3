package com.elverel.service.repository;

import com.google.common.base.Strings;

/**
 * The kinds of PostgreSQL service an external repository can run on, each with the SSL mode its
 * connections use.
 */
public enum RepositoryFlavor {
    GENERIC("generic", "verify-full"),
    RDS("rds", "verify-full"),
    AZURE("azure", "verify-full"),
    /** Cloud SQL certificates do not name the instance's host, so only the CA is verified. */
    GCP("gcp", "verify-ca");

    private final String m_value;
    private final String m_sslMode;

    RepositoryFlavor(String value, String sslMode) {
        m_value = value;
        m_sslMode = sslMode;
    }

    /**
     * @param value a flavor as kept in the configuration, in any case; null or empty for the
     *        generic flavor
     * @return the flavor
     * @throws IllegalArgumentException when no flavor has that value
     */
    public static RepositoryFlavor fromString(String value) {
        // Only null and empty map to GENERIC. A whitespace-only value trims to "", matches no
        // flavor and throws.
        if (Strings.isNullOrEmpty(value)) {
            return GENERIC;
        }
        for (RepositoryFlavor flavor : values()) {
            // Trimmed and case-insensitive: " RDS " gives RDS.
            if (flavor.m_value.equalsIgnoreCase(value.trim())) {
                return flavor;
            }
        }
        // The message carries the value untrimmed, as given.
        throw new IllegalArgumentException("Unknown repository flavor: " + value);
    }

    /**
     * @return the flavor as kept in the configuration
     */
    public String getValue() {
        return m_value;
    }

    /**
     * @return the PostgreSQL {@code sslmode} of this flavor's connections
     */
    public String getSslMode() {
        return m_sslMode;
    }
}
