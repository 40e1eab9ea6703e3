/*
 * Checks ScheduleCronGenerator.next for monthly schedules whose day numbers are past the end of a
 * short month, where the run moves to the month's last day, and shows that other schedules follow
 * their cron expression.
 */
package com.elverel.tabadmin.webapp.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableSet;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ScheduleCronGeneratorTest
{
    private static Date at(int year, int month, int day)
    {
        // Built in the generator's own time zone so the Dates compare equal to what next returns;
        // clear zeroes the milliseconds and every other field not set below.
        Calendar cal = Calendar.getInstance(ScheduleCronGenerator.TIME_ZONE);
        cal.clear();
        // Months are Calendar's zero-based constants; 10:00:00 is the time every schedule in these
        // tests runs at.
        cal.set(year, month, day, 10, 0, 0);
        return cal.getTime();
    }

    private static ScheduleCronGenerator monthly(Integer... days) throws Exception
    {
        // A monthly schedule at 10:00 on the given days of the month.
        return new ScheduleCronGenerator(new MonthScheduleInfo(10, 0, ImmutableSet.copyOf(days)).toCronExp());
    }

    @Test
    void monthEndDayFallsBackToLastDayOfShortMonths() throws Exception
    {
        ScheduleCronGenerator day31 = monthly(31);
        // Cron alone would jump from January 31 to March 31.
        assertEquals(at(2023, Calendar.FEBRUARY, 28), day31.next(at(2023, Calendar.JANUARY, 31)));
        // From the last day of February the schedule goes on as usual.
        assertEquals(at(2023, Calendar.MARCH, 31), day31.next(at(2023, Calendar.FEBRUARY, 28)));

        // With days 15 and 30, February 15 is followed by February 28, not March 15.
        assertEquals(at(2023, Calendar.FEBRUARY, 28), monthly(15, 30).next(at(2023, Calendar.FEBRUARY, 15)));
    }

    @Test
    void largestMonthEndDayDecidesWhenAMonthIsDone() throws Exception
    {
        // Day 28 is not the last run of April for days 28 and 31: the 31st falls back to April 30.
        assertEquals(at(2023, Calendar.APRIL, 30), monthly(28, 31).next(at(2023, Calendar.APRIL, 28)));
    }

    @Test
    void otherSchedulesFollowTheCronExpression() throws Exception
    {
        // Day 15 exists in every month, so the next run is simply a month later.
        assertEquals(at(2023, Calendar.MARCH, 15), monthly(15).next(at(2023, Calendar.FEBRUARY, 15)));

        // A daily schedule at 10:00 with an empty set, which moves from January 31 to February 1
        // across the month boundary.
        ScheduleCronGenerator daily = new ScheduleCronGenerator(new DailyScheduleInfo(10, 0, ImmutableSet.of()).toCronExp());
        assertEquals(at(2023, Calendar.FEBRUARY, 1), daily.next(at(2023, Calendar.JANUARY, 31)));
    }
}
