/*
 * Holds the options for a snapshot restore, currently a single noKeys flag. Jackson reads it
 * through the nested Builder and writes it through the noKeys getter. deserializeInput rejects
 * null or empty input and then parses, with no further checks. Equality and hashing depend only on
 * that flag.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Jackson maps "noKeys" to Builder.withNoKeys and finishes with build.
 */
@JsonDeserialize(builder = RestoreSnapshotJobParam.Builder.class)
public class RestoreSnapshotJobParam {

    private boolean m_noKeys;

    /**
     * Names the serialized property "noKeys", matching the builder method that reads it back.
     */
    @JsonGetter("noKeys")
    public boolean noKeys() {
        return m_noKeys;
    }
    /**
     * Input should be non null not empty JSON string representing {@code RestoreSnapshotJobParam}
     *
     * @param objectMapper ObjectMapper Object Mapper to de-serialize the String.
     * @param serialized   String Serialized String to convert to {@code RestoreSnapshotJobParam}
     * @return RestoreSnapshotJobParam
     */
    public static RestoreSnapshotJobParam deserializeInput(final ObjectMapper objectMapper, String serialized) throws Exception {
        // A null or empty string throws IllegalArgumentException. Anything else is handed to
        // Jackson, whose exceptions propagate to the caller.
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        return objectMapper.readValue(serialized, RestoreSnapshotJobParam.class);
    }

    public String serialize(final ObjectMapper objectMapper) throws Exception {
        return objectMapper.writeValueAsString(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RestoreSnapshotJobParam that = (RestoreSnapshotJobParam) o;
        return m_noKeys == that.m_noKeys;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_noKeys);
    }

    public static class Builder {

        private RestoreSnapshotJobParam m_target;

        public Builder() {
            m_target = new RestoreSnapshotJobParam();
        }

        public Builder copyOf(final RestoreSnapshotJobParam other) {
            // Copies the one field, so the copy is equal to the source until it is changed.
            m_target.m_noKeys = other.m_noKeys;
            return this;
        }

        public Builder withNoKeys(final Boolean noKeys) {
            // A null value becomes false, the same as an absent JSON property.
            m_target.m_noKeys = noKeys != null ? noKeys : false;
            return this;
        }

        public RestoreSnapshotJobParam build() {
            // Returns the instance held by the builder, not a copy.
            return m_target;
        }

    }
}
