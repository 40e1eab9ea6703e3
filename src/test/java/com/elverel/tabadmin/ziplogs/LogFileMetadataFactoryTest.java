package com.elverel.tabadmin.ziplogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileMetadataFactoryTest {
    @TempDir
    Path m_dir;

    private LogFileMetadata metadata(String content, Instant lastModified) throws Exception {
        Path log = m_dir.resolve("service.log");
        Files.write(log, content.getBytes(StandardCharsets.UTF_8));
        Files.setLastModifiedTime(log, FileTime.from(lastModified));
        return LogFileMetadataFactory.createLogFileMetadata(new SeekableLogFile(log.toFile()));
    }

    @Test
    void readsFirstAndLastTimestampsWithTheirOffset() throws Exception {
        LogFileMetadata metadata = metadata("banner without time\n"
                + "2024-01-31 13:45:00.123 +0100 INFO started\n"
                + "  at a stack frame\n"
                + "2024-01-31 14:00:00.000 +0100 INFO stopped\n"
                + "trailing line\n", Instant.parse("2024-01-31T13:00:01Z"));

        assertEquals(ZonedDateTime.parse("2024-01-31T13:45:00.123+01:00"), metadata.getStartTimestamp());
        assertEquals(ZonedDateTime.parse("2024-01-31T14:00:00+01:00"), metadata.getEndTimestamp());
        assertNull(metadata.getTimestampParser().toZonedDateTime("  at a stack frame"));
    }

    @Test
    void infersTheOffsetOfZonelessLogsFromTheLastWriteTime() throws Exception {
        // The last line was written at 10:00 UTC and reads 15:30 local time: the log is at +05:30.
        LogFileMetadata metadata = metadata("2024-01-31T12:00:00,000 INFO [main] A - started\n"
                + "2024-01-31T15:30:00,000 INFO [main] A - stopped\n", Instant.parse("2024-01-31T10:00:04Z"));

        assertEquals(ZonedDateTime.of(2024, 1, 31, 12, 0, 0, 0, ZoneOffset.ofHoursMinutes(5, 30)),
                metadata.getStartTimestamp());
        assertEquals(Instant.parse("2024-01-31T10:00:00Z"), metadata.getEndTimestamp().toInstant());
    }

    @Test
    void aZonelessLogLaggingTheWriteTimeByLessThanAnHourHasANegativeOffset() throws Exception {
        // The last line reads 09:40 and was written at 10:00 UTC: 20 minutes behind rounds to -00:15.
        LogFileMetadata metadata = metadata("2024-01-31T09:40:00,000 INFO [main] A - stopped\n",
                Instant.parse("2024-01-31T10:00:00Z"));

        assertEquals(ZoneOffset.ofHoursMinutes(0, -15), metadata.getEndTimestamp().getOffset());
    }

    @Test
    void aLogWithoutKnownTimestampsNeedsTheFallback() throws Exception {
        LogFileMetadata metadata = metadata("no time here\nnor here\n", Instant.now());

        assertTrue(metadata.isFallbackNeeded());
    }

    @Test
    void zoneOffsetIsRoundedToAQuarterHour() {
        Instant written = Instant.parse("2024-01-31T09:00:00Z");

        assertEquals(ZoneOffset.ofHours(5), LogFileMetadataFactory.determineZoneOffset(
                Instant.parse("2024-01-31T14:03:00Z"), written));
        assertEquals(ZoneOffset.ofHours(6), LogFileMetadataFactory.determineZoneOffset(
                Instant.parse("2024-01-31T14:55:00Z"), written));
        assertEquals(ZoneOffset.ofHoursMinutes(-3, -30), LogFileMetadataFactory.determineZoneOffset(
                Instant.parse("2024-01-31T05:28:00Z"), written));
    }
}
