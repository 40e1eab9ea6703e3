/*
 * Holds the timings and flag of a snapshot backup as read from JSON, and renders the three stored
 * durations as clock-style text for display. Each duration is kept as the raw ISO-8601 string
 * given to its setter and is only parsed when a formatted getter is called.
 */
package com.elverel.tabadmin.backup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Duration;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Unknown JSON fields are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SnapshotBackupInfo {

    /**
     * Pattern for DurationFormatUtils; for example 65500 ms renders as 00:01:05.500.
     */
    private static final String DURATION_FORMAT = "HH:mm:ss.SSS";

    private String m_createBackup;

    private String m_copyBackup;

    private String m_restoreBackup;

    private Boolean m_didPgBackup;

    private String m_reapHoldoff;

    public String getCreateBackup() {
        return m_createBackup;
    }

    public void setCreateBackup(String duration) {
        m_createBackup = duration;
    }

    public String getCopyBackup() {
        return m_copyBackup;
    }

    public void setCopyBackup(String duration) {
        m_copyBackup = duration;
    }

    public String getRestoreBackup() {
        return m_restoreBackup;
    }

    public void setRestoreBackup(String duration) {
        m_restoreBackup = duration;
    }

    /**
     * Parses the stored text with Duration.parse, so "PT1M5.5S" gives 65500 ms and then
     * "00:01:05.500"; a null value gives an empty string and malformed text throws
     * DateTimeParseException.
     */
    public String getFormattedCreateBackupDuration() {
        return m_createBackup != null ?
            DurationFormatUtils.formatDuration(Duration.parse(m_createBackup).toMillis(), DURATION_FORMAT) : "";
    }

    public String getFormattedCopyBackupDuration() {
        return m_copyBackup != null ?
            DurationFormatUtils.formatDuration(Duration.parse(m_copyBackup).toMillis(), DURATION_FORMAT) : "";
    }

    public String getFormattedRestoreBackupDuration() {
        return m_restoreBackup != null ?
            DurationFormatUtils.formatDuration(Duration.parse(m_restoreBackup).toMillis(), DURATION_FORMAT) : "";
    }

    public Boolean getDidPgBackup() {
        return m_didPgBackup;
    }

    public void setDidPgBackup(Boolean didPgBackup) {
        m_didPgBackup = didPgBackup;
    }

    public String getReapHoldoff() {
        return m_reapHoldoff;
    }

    public void setReapHoldoff(String val) {
        m_reapHoldoff = val;
    }
}
