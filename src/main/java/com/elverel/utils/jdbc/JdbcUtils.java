package com.elverel.utils.jdbc;

import com.google.common.base.Strings;

/**
 * Helpers for PostgreSQL JDBC connection URLs.
 */
public final class JdbcUtils {

    private JdbcUtils() {
    }

    /**
     * Builds the query part of a JDBC URL that carries the SSL settings.
     *
     * @param sslEnabled whether the connection uses SSL
     * @param sslMode the PostgreSQL {@code sslmode}; left out when blank
     * @return "?ssl=true" plus "&amp;sslmode=..." when SSL is enabled, otherwise an empty string
     */
    public static String formatSslQuery(boolean sslEnabled, String sslMode) {
        if (!sslEnabled) {
            // An empty string lets the caller append the result to a URL unconditionally.
            return "";
        }
        // Starts with "?", so the base URL must carry no query yet; (true, "require") gives
        // "?ssl=true&sslmode=require".
        String query = "?ssl=true";
        if (!Strings.isNullOrEmpty(sslMode)) {
            query += "&sslmode=" + sslMode;
        }
        return query;
    }
}
