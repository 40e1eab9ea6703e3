// Stand-in for HyperBinary of the data engine's API (com.vallalor.hyperapi): decodes the engine's
// binary date and time values.
package com.vallalor.hyperapi;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.JulianFields;

/**
 * Decodes the engine's stored date and time values: a date is a Julian day number, a time is
 * microseconds since midnight, and a timestamp is microseconds since Julian day 0.
 */
final class HyperBinary
{
    private static final long MICROS_PER_DAY = 86_400_000_000L;

    private HyperBinary()
    {
    }

    static LocalDate getLocalDate(long julianDay)
    {
        return LocalDate.EPOCH.with(JulianFields.JULIAN_DAY, julianDay);
    }

    static LocalTime getLocalTime(long micros)
    {
        return LocalTime.ofNanoOfDay(micros * 1000);
    }

    static LocalDateTime getLocalDateTime(long micros)
    {
        return LocalDateTime.of(getLocalDate(Math.floorDiv(micros, MICROS_PER_DAY)),
                getLocalTime(Math.floorMod(micros, MICROS_PER_DAY)));
    }
}
