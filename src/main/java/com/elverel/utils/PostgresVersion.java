package com.elverel.utils;

import com.google.common.base.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PostgreSQL version. From 10 on the major version is the first number ("12.4": major 12, minor
 * 4); before 10 it is the first two ("9.6.3": major 9.6, minor 3).
 */
public class PostgresVersion {

    /**
     * Anchored at the start after optional whitespace; text after the numbers, such as " (Debian
     * 12.4-1)", is ignored.
     */
    private static final Pattern s_versionPattern = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

    private final String m_majorVersion;
    private final int m_minorVersion;

    /**
     * @param version the version as the server reports it, e.g. "12.4" or "12.4 (Debian 12.4-1)"
     * @throws IllegalArgumentException when the text does not start with a version
     */
    public PostgresVersion(String version) {
        Matcher matcher = s_versionPattern.matcher(Preconditions.checkNotNull(version, "version is null"));
        Preconditions.checkArgument(matcher.find(), "Not a PostgreSQL version: %s", version);
        // Digits too many for an int throw NumberFormatException, an IllegalArgumentException.
        int first = Integer.parseInt(matcher.group(1));
        // "12.4" gives major "12", minor 4; "9.6.3" gives "9.6", 3; "9" gives "9.0", 0.
        if (first >= 10) {
            m_majorVersion = matcher.group(1);
            m_minorVersion = toInt(matcher.group(2));
        } else {
            m_majorVersion = matcher.group(1) + "." + toInt(matcher.group(2));
            m_minorVersion = toInt(matcher.group(3));
        }
    }

    private static int toInt(String number) {
        return number == null ? 0 : Integer.parseInt(number);
    }

    /**
     * @return whether both versions have the same major version
     */
    public boolean areMajorVersionEqual(PostgresVersion other) {
        // Compares the major text built above, so "9.6" and "9.06" both become "9.6" and match.
        return m_majorVersion.equals(other.m_majorVersion);
    }

    /**
     * @return the minor version; 0 when the version names none
     */
    public int getMinorVersion() {
        return m_minorVersion;
    }
}
