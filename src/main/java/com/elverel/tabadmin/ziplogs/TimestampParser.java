package com.elverel.tabadmin.ziplogs;

import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the timestamp a log line starts with, in one of the formats the services log in.
 */
public final class TimestampParser {
    /**
     * The timestamp formats of log lines. Group 1 of each pattern is the timestamp text that
     * {@link #getFormatterString()} parses. Checked in this order: formats with a zone come before the
     * ones they start like.
     */
    public enum TimestampPattern {
        /** 2024-01-31 13:45:00.123 +0100 */
        DOT_MILLIS_WITH_OFFSET("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} [+-]\\d{4})",
                "yyyy-MM-dd HH:mm:ss.SSS Z", true),
        /** 2024-01-31 13:45:00,123 +0100 */
        COMMA_MILLIS_WITH_OFFSET("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3} [+-]\\d{4})",
                "yyyy-MM-dd HH:mm:ss,SSS Z", true),
        /** 2024-01-31T13:45:00,123 (ISO8601 of the Java services' logs) */
        ISO8601_COMMA_MILLIS("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2},\\d{3})",
                "yyyy-MM-dd'T'HH:mm:ss,SSS", false),
        /** 2024-01-31 13:45:00 (strftime ISO8601) */
        SECONDS("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})", "yyyy-MM-dd HH:mm:ss", false);

        private final Pattern m_pattern;
        private final String m_formatterString;
        private final boolean m_hasTimeZone;

        TimestampPattern(String regex, String formatterString, boolean hasTimeZone) {
            m_pattern = Pattern.compile(regex);
            m_formatterString = formatterString;
            m_hasTimeZone = hasTimeZone;
        }

        /**
         * @return the pattern of a line that starts with such a timestamp
         */
        public Pattern getPattern() {
            return m_pattern;
        }

        /**
         * @return the {@link DateTimeFormatter} pattern of the timestamp text
         */
        public String getFormatterString() {
            return m_formatterString;
        }

        /**
         * @return whether the timestamp holds its zone offset
         */
        public boolean hasTimeZone() {
            return m_hasTimeZone;
        }

        /**
         * @param line a log line
         * @return whether it starts with such a timestamp
         */
        public boolean matches(String line) {
            // The pattern starts with ^ and no multiline flag, so find succeeds only when the
            // timestamp opens the line; any text may follow it.
            return line != null && m_pattern.matcher(line).find();
        }
    }

    private final TimestampPattern m_pattern;
    private final DateTimeFormatter m_formatter;
    private final ZoneOffset m_defaultZoneOffset;

    private TimestampParser(TimestampPattern pattern, ZoneOffset defaultZoneOffset) {
        m_pattern = Preconditions.checkNotNull(pattern, "pattern cannot be null");
        m_formatter = DateTimeFormatter.ofPattern(pattern.getFormatterString());
        m_defaultZoneOffset = defaultZoneOffset;
    }

    /**
     * @param pattern a format whose timestamps hold their zone offset
     * @return a parser of that format
     */
    public static TimestampParser createTimestampParser(TimestampPattern pattern) {
        // Formats without an offset must go through createTimestampParserWithDefaultZoneOffset.
        // The null default passed here is never read, since these timestamps carry their own
        // offset.
        Preconditions.checkArgument(pattern.hasTimeZone(), "%s has no time zone", pattern);
        return new TimestampParser(pattern, null);
    }

    /**
     * @param pattern a format
     * @param zoneOffset the offset of timestamps that hold none
     * @return a parser of that format
     */
    public static TimestampParser createTimestampParserWithDefaultZoneOffset(TimestampPattern pattern,
            ZoneOffset zoneOffset) {
        // The offset is required because formats without a zone take it from this value.
        return new TimestampParser(pattern, Preconditions.checkNotNull(zoneOffset, "zoneOffset cannot be null"));
    }

    /**
     * @param line a log line, or null
     * @return the time the line starts with, or null when it starts with no timestamp of this format
     */
    public ZonedDateTime toZonedDateTime(String line) {
        if (line == null) {
            return null;
        }
        Matcher matcher = m_pattern.getPattern().matcher(line);
        // A line that does not start with this format gives null, not an error.
        if (!matcher.find()) {
            return null;
        }
        if (m_pattern.hasTimeZone()) {
            // The offset comes from the text. For example, "2024-01-31 13:45:00.123 +0100" is
            // 12:45:00.123 UTC. Digits the pattern accepts but the calendar does not, such as
            // month 13, make parse throw DateTimeParseException.
            return ZonedDateTime.parse(matcher.group(1), m_formatter);
        }
        // The default offset is applied to the local time. For example, "2024-01-31 13:45:00" with
        // +02:00 is 11:45 UTC.
        return ZonedDateTime.of(LocalDateTime.parse(matcher.group(1), m_formatter), m_defaultZoneOffset);
    }
}
