/*
 * Builds the metadata for one log file: its last-modified time and, when a known timestamp pattern
 * appears in the first lines, a timestamp parser plus start and end times taken from the first and
 * last timestamped lines. All helpers share the SeekableLogFile's file pointer. Pattern detection
 * leaves the pointer at the start of the first matching line, so the start line must be read right
 * after it and before the end line is read from the back of the file. For patterns without a zone,
 * the offset is inferred by comparing the last timestamp, read as if UTC, with the file's
 * last-modified instant, rounded to a quarter hour.
 */
package com.elverel.tabadmin.ziplogs;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileMetadataFactory {
   private static final Logger LOGGER = LoggerFactory.getLogger(LogFileMetadataFactory.class);
   /**
    * The do-while tests ++lines <= MAX_LINES after each read, so up to 31 lines are examined
    * before giving up.
    */
   private static final int MAX_LINES = 30;

   public static LogFileMetadata createLogFileMetadata(final SeekableLogFile seekableLogFile)
         throws Exception {
      final LogFileMetadata.Builder builder = LogFileMetadata.builder();

      final Instant lastModifiedTime = Files.getLastModifiedTime(
            seekableLogFile.getFile().toPath()).toInstant();
      builder.withLastWritten(lastModifiedTime);

      final TimestampParser.TimestampPattern pattern = determineTimestampPattern(seekableLogFile);

      // With no recognised pattern the metadata carries only the last-written time, with no parser
      // or start and end timestamps.
      if (pattern != null) {
         // Must run before readEndTimestampLine, because it reads whatever line sits at the
         // position pattern detection left behind.
         final String startTimestampLine = readStartTimestampLine(seekableLogFile,
               pattern);
         final String endTimestampLine = readEndTimestampLine(seekableLogFile,
               pattern);

         final TimestampParser parser = generateTimestampParser(lastModifiedTime, pattern,
               endTimestampLine);
         builder.withTimestampParser(parser);

         final ZonedDateTime zdtStart = parser.toZonedDateTime(startTimestampLine);
         builder.withStartTimestamp(zdtStart); 

         final ZonedDateTime zdtEnd = parser.toZonedDateTime(endTimestampLine);
         builder.withEndTimestamp(zdtEnd);
      }

      return builder.build();
   }

   private static TimestampParser generateTimestampParser(Instant lastModifiedTime,
         final TimestampParser.TimestampPattern pattern, final String endTimestampLine) {
      final TimestampParser parser;
      if (pattern.hasTimeZone()) {
         parser = TimestampParser.createTimestampParser(pattern);
      } 
      else {
         // Group 1 holds the timestamp text in the pattern's formatter layout. Parsing it as a
         // local time and tagging it UTC gives the file's wall-clock reading as an instant, so its
         // gap to the real modification instant approximates the zone offset.
         final Matcher m = pattern.getPattern().matcher(endTimestampLine);
         m.find();
         final Instant endTimestampUtc = LocalDateTime.parse(m.group(1),
               DateTimeFormatter.ofPattern(pattern.getFormatterString()))
         .toInstant(ZoneOffset.UTC);

         // Example: the last line reads 14:02, and the file was last modified at 12:00 UTC, so the
         // delta is +2:02, which rounds to an offset of +02:00.
         final ZoneOffset zoneOffset = determineZoneOffset(endTimestampUtc, lastModifiedTime);

         parser = TimestampParser.createTimestampParserWithDefaultZoneOffset(pattern,
               zoneOffset);
      }
      return parser;
   }

   private static TimestampParser.TimestampPattern determineTimestampPattern(
         final SeekableLogFile seekableLogFile) throws IOException {
      int lines = 0;
      // Detection always starts from the beginning of the file, whatever the pointer was before.
      seekableLogFile.seek(0);
      do {
         final long currentPosition = seekableLogFile.getPosition();
         final String line = seekableLogFile.readLineUTF8();

         if (line == null) {
            return null;
         }

         for (final TimestampParser.TimestampPattern pattern : TimestampParser.TimestampPattern
               .values()) {
            if (pattern.matches(line)) {
               // Moves back to the start of the matching line so readStartTimestampLine reads that
               // same line again.
               seekableLogFile.seek(currentPosition);
               return pattern;
            }
         }
      } while (++lines <= MAX_LINES);
      return null;
   }

   private static String readStartTimestampLine(
         final SeekableLogFile seekableLogFile,
         final TimestampParser.TimestampPattern pattern) throws IOException {
      final String line = seekableLogFile.readLineUTF8();
      final Matcher m = pattern.getPattern().matcher(line);
      if (!m.find()) {
         return null;
      }
      // Group 0 is the whole match, not just group 1, and that is what the parser later receives.
      return m.group(0);
   }

   private static String readEndTimestampLine(final SeekableLogFile seekableLogFile,
         final TimestampParser.TimestampPattern pattern) throws IOException {
      // Starts at the end of the file and scans backward one line at a time, so the last line
      // carrying a timestamp wins.
      seekableLogFile.seek(seekableLogFile.length());
      do {
         seekableLogFile.rewindToLineStart();

         final String line = seekableLogFile.readLineUTF8();
         if (line == null) {
            return null;
         }

         final Matcher m = pattern.getPattern().matcher(line);
         if (m.find()) {
            return m.group(0);
         }
         // After the read, the pointer sits at the start of the next line. Rewinding once returns
         // it to the start of the line just read, so the rewind at the top of the loop steps to
         // the preceding line.
         seekableLogFile.rewindToLineStart();
      } while (seekableLogFile.getPosition() != 0);
      return null;
   }

   @VisibleForTesting
   public static ZoneOffset determineZoneOffset(final Instant endTimestampUtc,
         final Instant lastModifiedTime) {

      // The result is positive when the logged wall clock is ahead of UTC, as for zones east of
      // UTC.
      Duration duration = Duration.between(lastModifiedTime, endTimestampUtc);
      duration = roundDelta(duration);
      LOGGER.debug(String.format("Determined zone offset:%s", duration.toString()));
      // The hour and minute parts carry the same sign as the duration, which keeps a negative
      // offset consistent in both fields.
      return ZoneOffset.ofHoursMinutes(duration.toHoursPart(), duration.toMinutesPart());
   }

   /**
    * Snaps the delta to the nearest quarter hour, keeping the sign of the delta; 53 to 59
    * minutes rounds up to the next hour.
    */
   private static Duration roundDelta(Duration duration) {
      int hours = duration.toHoursPart();
      final boolean isNegative = duration.isNegative();
      hours = Math.abs(hours);
      // The absolute value is taken because toMinutesPart is negative for a negative duration; the
      // sign is reapplied at the end.
      int minutes = Math.abs(duration.toMinutesPart());
      // Buckets snap to the nearest quarter hour. For example, 37 minutes becomes 30 and 38
      // becomes 45.
      if (minutes >= 0 && minutes <= 7) {
         minutes = 0;
      } 
      else if (minutes > 7 && minutes <= 15) {
         minutes = 15;
      } 
      else if (minutes > 15 && minutes <= 22) {
         minutes = 15;
      } 
      else if (minutes > 22 && minutes <= 30) {
         minutes = 30;
      } 
      else if (minutes > 30 && minutes <= 37) {
         minutes = 30;
      } 
      else if (minutes > 37 && minutes <= 45) {
         minutes = 45;
      } 
      else if (minutes > 45 && minutes <= 52) {
         minutes = 45;
      } 
      else {
         // 53 to 59 minutes carries into the next hour; for example, 1:55 becomes 2:00.
         minutes = 0;
         hours++;
      }
      // The sign is taken from the whole delta, so a delta under one hour keeps its sign, e.g.
      // -0:20 becomes -0:15.
      int totalMinutes = hours * 60 + minutes;
      if (isNegative) {
         totalMinutes = Math.negateExact(totalMinutes);
      }
      duration = Duration.ofMinutes(totalMinutes);
      return duration;
   }
}
