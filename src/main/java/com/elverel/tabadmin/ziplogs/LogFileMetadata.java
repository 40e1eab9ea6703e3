/*
 * Holds what is known about one log file's time span: its first and last timestamps, when it was
 * last written, and the parser that reads its line timestamps. Instances are made only through
 * Builder. Its build copies the collected values into a new object that has no setters, so later
 * builder calls do not change objects already built.
 */
package com.elverel.tabadmin.ziplogs;

import java.time.Instant;
import java.time.ZonedDateTime;

public final class LogFileMetadata {

  private ZonedDateTime m_startTimestamp;
  private ZonedDateTime m_endTimestamp;
  private Instant m_lastWritten;
  private TimestampParser m_timestampParser;

  private LogFileMetadata() {}

  public ZonedDateTime getStartTimestamp() {
    return m_startTimestamp;
  }

  public ZonedDateTime getEndTimestamp() {
    return m_endTimestamp;
  }

  public Instant getLastWritten() {
    return m_lastWritten;
  }

  public TimestampParser getTimestampParser() {
    return m_timestampParser;
  }

  /**
   * True only when the timestamps and parser are all null. m_lastWritten is not considered, and a
   * parser set with no timestamps gives false.
   */
  public boolean isFallbackNeeded() {
    return m_startTimestamp == null && m_endTimestamp == null && m_timestampParser == null;
  }

  public static LogFileMetadata.Builder builder() {
    return new LogFileMetadata.Builder();
  }

  public static class Builder {

    private ZonedDateTime m_startTimestamp;
    private ZonedDateTime m_endTimestamp;
    private Instant m_lastWritten;
    private TimestampParser m_timestampParser;

    public Builder withStartTimestamp(ZonedDateTime startTimestamp) {
      m_startTimestamp = startTimestamp;
      return this;
    }

    public Builder withEndTimestamp(ZonedDateTime endTimestamp) {
      m_endTimestamp = endTimestamp;
      return this;
    }

    public Builder withLastWritten(Instant lastWritten) {
      m_lastWritten = lastWritten;
      return this;
    }

    public Builder withTimestampParser(TimestampParser timestampParser) {
      m_timestampParser = timestampParser;
      return this;
    }

    /**
     * Start and end must be set together or both left null; for example, a start with no end
     * throws IllegalStateException. The parser and last-written values may be null either way.
     */
    public LogFileMetadata build() {
      if (m_startTimestamp != null && m_endTimestamp == null) {
        throw new IllegalStateException("Cannot build LogFileMetadata: start timestamp exists, end timestamp does not exist");
      } else if (m_startTimestamp == null && m_endTimestamp != null) {
        throw new IllegalStateException("Cannot build LogFileMetadata: start timestamp does not exist, end timestamp does exist");
      }

      LogFileMetadata logFileMetadata = new LogFileMetadata();
      logFileMetadata.m_startTimestamp = m_startTimestamp;
      logFileMetadata.m_endTimestamp = m_endTimestamp;
      logFileMetadata.m_lastWritten = m_lastWritten;
      logFileMetadata.m_timestampParser = m_timestampParser;

      return logFileMetadata;
    }
  }
}
