package com.elverel.tabadmin.webapp.schedule;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleRecurrenceType;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Subclass of ScheduleInfo for monthly schedules.
 * Uses inherited m_recurrence set for processing recurrence.
 * In a monthly schedule, m_recurrence should be a set of
 * days of the month that is not empty and should all be between 1-31.
 */
public class MonthScheduleInfo extends ScheduleInfo
{
    private final static Integer MIN_DAY = 1;
    private final static Integer MAX_DAY = 31;

    public MonthScheduleInfo(Integer hourToRun, Integer minToRun, Set<Integer> recurrence) throws RestException
    {
        super(hourToRun, minToRun, recurrence);
        m_recurrenceType = ScheduleRecurrenceType.MONTHLY;
        checkRecurrenceBounds();
        setUpCronMap();
    }

    @Override
    public void checkRecurrenceBounds() throws RestException
    {
        // allMatch is true on an empty set, so emptiness has to be checked separately below.
        final Boolean inRange = m_recurrence.stream().allMatch(i -> i >= MIN_DAY && i <= MAX_DAY);

        // Only valid if each integer in recurrence list is >= 1 and <= 31, and recurrence should not be empty.
        if (!inRange || m_recurrence.size() == 0)
        {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.bad_params.summary", "errors.bad_params.schedule.bad_month_param");
        }
    }

    @Override
    public void setUpCronMap()
    {
        m_cronFields.put(CronField.MINUTE, m_minToRun.toString());
        m_cronFields.put(CronField.HOUR, m_hourToRun.toString());
        // Example: a recurrence of {1, 15, 31} gives "1,15,31", in the set's iteration order.
        m_cronFields.put(CronField.DAY_OF_MONTH, dayOfMonthToString());
    }

    private String dayOfMonthToString()
    {
        return m_recurrence.stream()
                           .map(Object::toString)
                           .collect(Collectors.joining(","));
    }
}
