package com.elverel.tabadmin.configuration.overrides;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Objects;

/**
 * One condition of a configuration override, a parameter name and the value it must have, e.g.
 * node=node2. Written as name=value.
 */
public final class ConfigOverrideParameter implements Comparable<ConfigOverrideParameter> {
    private final String m_name;
    private final String m_value;

    /**
     * @param name the parameter name
     * @param value the value it must have
     */
    public ConfigOverrideParameter(String name, String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "parameter name is empty");
        // An empty value is allowed; only null is rejected.
        Preconditions.checkArgument(value != null, "parameter value is null");
        m_name = name;
        m_value = value;
    }

    /**
     * Parses the form name=value.
     *
     * @throws IllegalArgumentException if there is no '=' or the name is empty
     */
    public static ConfigOverrideParameter parse(String text) {
        int equals = text.indexOf('=');
        // Rejects both a missing '=' (-1) and an empty name (0).
        Preconditions.checkArgument(equals > 0, "override parameter must be name=value: %s", text);
        // Splits at the first '=', so the value may hold more: "a=b=c" gives name "a" and value
        // "b=c". A name of only spaces is empty after trimming and is rejected by the constructor.
        return new ConfigOverrideParameter(text.substring(0, equals).trim(), text.substring(equals + 1).trim());
    }

    /**
     * @return the parameter name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the value it must have
     */
    public String getValue() {
        return m_value;
    }

    @Override
    public int compareTo(ConfigOverrideParameter other) {
        // Ordered by name, then value, consistent with equals; sorted sets rely on this to drop
        // duplicates.
        int byName = m_name.compareTo(other.m_name);
        return byName != 0 ? byName : m_value.compareTo(other.m_value);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ConfigOverrideParameter)) {
            return false;
        }
        ConfigOverrideParameter that = (ConfigOverrideParameter) other;
        return m_name.equals(that.m_name) && m_value.equals(that.m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_name, m_value);
    }

    @Override
    public String toString() {
        // The same name=value form that parse reads.
        return m_name + "=" + m_value;
    }
}
