package com.elverel.telemetry.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/**
 * The category (table) a product usage event is reported under. In JSON it is the plain name.
 */
public final class TelemetryEventCategory {
    private final String m_name;

    /**
     * @param name the category name, e.g. "backup"
     */
    @JsonCreator
    public TelemetryEventCategory(String name) {
        // Null and "" are refused, so equals and hashCode can rely on a non-null name.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "category name is empty");
        m_name = name;
    }

    /**
     * @return the category name
     */
    @JsonValue
    public String getName() {
        return m_name;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only by exact, case-sensitive name: "Backup" and "backup" are different
        // categories.
        return other instanceof TelemetryEventCategory && m_name.equals(((TelemetryEventCategory) other).m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }
}
