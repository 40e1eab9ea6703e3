/*
 * An immutable backup outcome made of an output path, a status and an optional error, which
 * Jackson builds from JSON through the annotated constructor. Equality and hashing treat two
 * errors as equal when their messages match, whatever their exception types.
 */
package com.elverel.tabadmin.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BackupResult {
    private final Path m_outputPath;
    private final Status m_status;
    private final Exception m_error;

    public enum Status {
        SUCCESS,
        WARNING,
        ERROR
    }

    public BackupResult(
            @JsonProperty("outputPath") Path outputPath,
            @JsonProperty("status") Status status,
            @JsonProperty("error") Exception error) {
        m_outputPath = outputPath;
        m_status = status;
        m_error = error;
    }

    public Path getOutputPath() {
        return m_outputPath;
    }

    public Status getStatus() {
        return m_status;
    }

    public Exception getError() {
        return m_error;
    }

    @Override
    public int hashCode() {
        // errors are compared by message in equals, so hash the message as well
        return new HashCodeBuilder(17, 31)
                .append(m_outputPath)
                .append(m_status)
                .append(m_error != null ? m_error.getMessage() : null)
                .toHashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // A null argument fails the instanceof test, so it returns false before the identity
        // check.
        if (!(o instanceof BackupResult)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        BackupResult other = (BackupResult) o;
        EqualsBuilder eqBuilder = new EqualsBuilder()
                .append(m_outputPath, other.getOutputPath())
                .append(m_status, other.getStatus());
        return eqBuilder.isEquals() && compareErrors(other);
    }

    /**
     * Two null errors match, and one null error never matches. Otherwise only the messages are
     * compared, so an IOException and a RuntimeException that both carry the message "disk full"
     * are equal.
     */
    private boolean compareErrors(final BackupResult other) {
        Exception otherError = other.getError();
        if (m_error == null || otherError == null) {
            return m_error == null && otherError == null;
        }
        return Objects.equals(m_error.getMessage(), otherError.getMessage());
    }

    /**
     * Null or empty input is rejected with IllegalArgumentException before parsing, and malformed
     * JSON surfaces as an IOException from the mapper.
     */
    public static BackupResult deserializeInput(final ObjectMapper objectMapper, final String serialized) throws IOException {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());
        return objectMapper.readValue(serialized, BackupResult.class);
    }
}
