package com.elverel.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An immutable version number of the form "1.2" or "1.0.1".
 *
 * The version is a list of non-negative integers. Lists shorter than two numbers are padded with
 * zeros, and trailing zeros after the second number are removed.
 */
public final class Version implements Comparable<Version> {
    private final List<Integer> m_versionNumbers = new ArrayList<Integer>();


    /**
     * The caller's list is padded in place, so a list passed to newVersion(List) grows to at least
     * two entries; it must therefore be mutable.
     */
    private Version(final List<Integer> versionNumbers) {
        if (versionNumbers == null) {
            throw new IllegalArgumentException("versionNumbers");
        }

        // Pad the end of the list with "0s" until we reach major minor.
        while (versionNumbers.size() < 2) {
            versionNumbers.add(new Integer(0));
        }

        // Add the passed in version numbers

        m_versionNumbers.addAll(versionNumbers);

        // Trim off any trailing zeros after minor.
        trimTrailingZeros();

        // Runs after trimming, so a negative anywhere throws NumberFormatException; a null element
        // would fail on unboxing here.
        validate();
    }


    /**
     * Creates a Version from a list of version numbers.
     *
     * @return A new Version instance.
     */
    public static Version newVersion(final List<Integer> versionNumbers) {
        return new Version(versionNumbers);
    }

    /**
     * Creates a Version from major, minor and micro numbers.
     *
     * @return A new Version instance.
     */
    public static Version newVersion(final int major, final int minor, final int micro) {
        // Example: (1, 2, 0) becomes [1, 2] after trimming, printed as "1.2".
        return new Version(Lists.newArrayList(Integer.valueOf(major), Integer.valueOf(minor), Integer
                .valueOf(micro)));
    }

    /**
     * Creates a Version from its dotted form, such as "1.2" or "20231.23.0905.1234".
     *
     * @return A new Version instance.
     * @throws NumberFormatException if a part is not a non-negative integer
     */
    public static Version newVersion(final String version) {
        final List<Integer> versionNumbers = new ArrayList<Integer>();
        for (final String part : version.split("\\.")) {
            versionNumbers.add(Integer.valueOf(part.trim()));
        }
        return new Version(versionNumbers);
    }

    public int getMajor() {
        return m_versionNumbers.get(0);
    }


    public int getMinor() {
        return m_versionNumbers.get(1);
    }


    @Override
    public int compareTo(final Version v) {
        // A null argument sorts after this version instead of throwing.
        if (v == null) {
            return -1;
        }

        int result = 0;

        // Versions are compared over their common prefix first; if that matches, the longer
        // version is greater, so 1.0.1 sorts after 1.0 (trailing zeros are already trimmed).
        final int count = Math.min(m_versionNumbers.size(), v.m_versionNumbers.size());

        for (int i = 0; i < count; i++) {
            result = m_versionNumbers.get(i).compareTo(v.m_versionNumbers.get(i));
            if (result != 0) {
                return result;
            }
        }
        // The common numbers are equal; the version with more numbers is the greater one.

        return m_versionNumbers.size() - v.m_versionNumbers.size();
    }


    @Override
    public String toString() {
        final StringBuilder bld = new StringBuilder();
        if (m_versionNumbers.size() > 0) {
            bld.append(m_versionNumbers.get(0));
        }

        for (int i = 1; i < m_versionNumbers.size(); i++) {
            bld.append('.');
            bld.append(m_versionNumbers.get(i));
        }

        return bld.toString();
    }


    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof Version)) {
            return false;
        }

        final Version other = (Version) o;
        if (m_versionNumbers.size() != other.m_versionNumbers.size()) {
            return false;
        }
        for (int i = 0; i < m_versionNumbers.size(); i++) {
            if (!m_versionNumbers.get(i).equals(other.m_versionNumbers.get(i))) {
                return false;
            }
        }

        return true;
    }


    @Override
    public int hashCode() {
        // Hashes the same sequence equals() checks, so equal versions hash alike.
        final HashCodeBuilder bld = new HashCodeBuilder(79, 97);
        for(final Integer value : m_versionNumbers) {
            bld.append(value);
        }

        return bld.toHashCode();
    }


    private void trimTrailingZeros() {
        // Stops at index 2 so major and minor are kept even when zero; [1, 0, 2, 0, 0] trims to
        // [1, 0, 2].
        for (int i = m_versionNumbers.size()-1; i >= 2; i--)
        {
            if (m_versionNumbers.get(i).intValue() == 0)
            {
                m_versionNumbers.remove(i);
            }
            else
            {
                return;
            }
        }

    }


    private void validate() {
        for(final Integer i : m_versionNumbers) {
            if (i < 0) {
                throw new NumberFormatException("Illegal negative number.");
            }
        }
    }

}
