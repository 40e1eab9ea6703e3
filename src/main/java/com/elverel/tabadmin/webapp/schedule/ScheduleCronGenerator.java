package com.elverel.tabadmin.webapp.schedule;

import com.google.common.collect.ImmutableList;
import com.elverel.utils.time.SystemTimeZone;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.scheduling.support.CronExpression;

/**
 * Generates the next execution time for cron expressions, in the current system time zone.
 * For monthly schedules whose day of month includes one of 28-31, the next run is moved to the last
 * day of months that are too short for the requested day.
 */
public class ScheduleCronGenerator
{
    public static final TimeZone TIME_ZONE = SystemTimeZone.getSystemTimeZone();

    /**
     * Index in a space-separated six-field cron string: second, minute, hour, day of month.
     */
    private static final int DAY_OF_MONTH_IDX = 3;

    private static final ImmutableList<String> END_OF_MONTH_LIST = ImmutableList.of("28", "29", "30", "31");

    private CronExpression m_cronExpression;

    private String m_cron;

    private boolean m_isMonthlySchedule;
    private boolean m_hasLastDayOfMonthRange;

    private int m_maxLastDayOfMonthRange;

    public ScheduleCronGenerator(final String cron)
    {
        m_cron = cron;
        m_isMonthlySchedule = initializeMonthlyScheduleFields();
        m_cronExpression = CronExpression.parse(cron);
    }

    /**
     * Returns the next execution time for the provided current next-run date.
     * If the date is for a Monthly schedule execution, updates the next-run date according to the specified day range.
     *
     * @param currentNextRun the current next-run date.
     * @return java.util.Date
     */
    public Date next(final Date currentNextRun)
    {
        final LocalDateTime currentRunLocalDateTime = convertDateToLocalDateTime(currentNextRun);
        final LocalDateTime newNextRunLocalDateTime = m_cronExpression.next(currentRunLocalDateTime);

        if (m_isMonthlySchedule)
        {
            // Cron skips months that lack the requested day, e.g. day 31 goes from January 31 to
            // March 31; the handler below pulls such a run back.
            return handleMonthlyScheduleLastDay(currentNextRun, convertLocalDateTimeToDate(newNextRunLocalDateTime));
        }

        return convertLocalDateTimeToDate(newNextRunLocalDateTime);
    }

    /**
     * For schedules with a day of month among 28-31: if the computed next run skips past a month that is too short
     * for the requested day, run on the last day of that month instead.
     *
     * @param currentNextRun the current next-run date.
     * @param newNextRun     the next-run date computed from the cron expression.
     * @return java.util.Date
     */
    private Date handleMonthlyScheduleLastDay(final Date currentNextRun, final Date newNextRun)
    {
        if (!m_hasLastDayOfMonthRange)
        {
            return newNextRun;
        }

        Calendar currentCal = Calendar.getInstance(TIME_ZONE);
        Calendar newCal = Calendar.getInstance(TIME_ZONE);
        currentCal.setTime(currentNextRun);
        newCal.setTime(newNextRun);

        final int diffInMonths = getDiffInMonths(currentCal, newCal);
        if (diffInMonths == 0)
        {
            return newNextRun;
        }

        if (diffInMonths == 1)
        {
            final int currentNextRunDay = currentCal.get(Calendar.DAY_OF_MONTH);
            // A run on the largest requested day, or on the last day of its month, already
            // completed its month, so a one-month step is normal.
            if (currentNextRunDay == m_maxLastDayOfMonthRange || currentNextRunDay == currentCal.getActualMaximum(Calendar.DAY_OF_MONTH))
            {
                // Next run should proceed as usual.
                return newNextRun;
            }
            // Example: day set "15,30", current run Feb 15 (28 days), cron gives Mar 15, so the
            // run moves to Feb 28 at the same time.
            newCal = getCalendarSetToMaxDayOfCurrentMonth(newCal, currentCal);
            return newCal.getTime();
        }

        // A gap of two or more months means whole months were skipped; the run goes to the last
        // day of the month right after the current one.
        currentCal.add(Calendar.MONTH, 1);
        newCal = getCalendarSetToMaxDayOfCurrentMonth(newCal, currentCal);
        return newCal.getTime();
    }

    /**
     * Initializes the fields for monthly schedule tasks.
     *
     * @return whether the cron expression restricts the day of month.
     */
    private boolean initializeMonthlyScheduleFields()
    {
        // Assumes at least four space-separated fields, as produced by ScheduleInfo.toCronExp.
        String monthCron = m_cron.split(" ")[DAY_OF_MONTH_IDX];

        // Exit early:
        if (monthCron.equals(ScheduleInfo.CronSpecial.Every.getStringValue()))
        {
            return false;
        }

        for (final String word : END_OF_MONTH_LIST.reverse())
        {
            // Substring test, so "1-29" and "31" both match; the list is checked in descending
            // order and stops at the first hit, so the max is the largest listed value found.
            if (monthCron.contains(word))
            {
                m_hasLastDayOfMonthRange = true;
                m_maxLastDayOfMonthRange = Math.max(m_maxLastDayOfMonthRange, Integer.parseInt(word));
                break;
            }
        }
        // Any day-of-month other than "*" counts as monthly, even without a 28-31 day.
        return true;
    }
    /**
     * Returns a Calendar set to the maximum day of the current month.
     *
     * @param newCal     Calendar to update.
     * @param currentCal Calendar whose month and time are used.
     * @return java.util.Calendar
     */
    private Calendar getCalendarSetToMaxDayOfCurrentMonth(final Calendar newCal, final Calendar currentCal)
    {
        // Seconds are left as they were in newCal; year, month, day, hour and minute come from
        // currentCal.
        newCal.set(
            currentCal.get(Calendar.YEAR),
            currentCal.get(Calendar.MONTH),
            currentCal.getActualMaximum(Calendar.DAY_OF_MONTH),
            currentCal.get(Calendar.HOUR_OF_DAY),
            currentCal.get(Calendar.MINUTE));

        return newCal;
    }

    /**
     * Returns the difference in months between two Dates given their Calendars.
     *
     * @param currentCal Calendar that defines the current date.
     * @param newCal     Calendar that defines the new date.
     * @return int
     */
    private int getDiffInMonths(final Calendar currentCal, final Calendar newCal)
    {
        final int diffYear = newCal.get(Calendar.YEAR) - currentCal.get(Calendar.YEAR);
        // Example: December 2023 to February 2024 is 1*12 + 1 - 11 = 2.
        return diffYear * 12 + newCal.get(Calendar.MONTH) - currentCal.get(Calendar.MONTH);
    }

    /**
     * Converts the provided java.util.Date to a LocalDateTime.
     *
     * @param date to be converted to a LocalDateTime.
     * @return java.time.LocalDateTime
     */
    private LocalDateTime convertDateToLocalDateTime(final Date date)
    {
        return date.toInstant()
                   .atZone(TIME_ZONE.toZoneId())
                   .toLocalDateTime();
    }

    /**
     * Converts the provided LocalDateTime to a java.util.Date.
     *
     * @param localDateTime to be converted to a Date.
     * @return java.util.Date
     */
    private Date convertLocalDateTimeToDate(final LocalDateTime localDateTime)
    {
        // In a DST gap or overlap, atZone picks a valid offset, so the instant may differ from the
        // wall time.
        return Date.from(localDateTime.atZone(TIME_ZONE.toZoneId()).toInstant());
    }
}
