package com.elverel.tabadmin.webapp.schedule;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleRecurrenceType;

import java.util.Set;

/**
 * Subclass of ScheduleInfo for daily schedules.
 * In a daily schedule, recurrence should be empty and there are no bounds to check.
 * Schedule will just run at m_hourToRun:m_minToRun at daily intervals.
 */
public class DailyScheduleInfo extends ScheduleInfo
{
    public DailyScheduleInfo(Integer hourToRun, Integer minToRun, Set<Integer> recurrence) throws RestException
    {
        super(hourToRun, minToRun, recurrence);
        m_recurrenceType = ScheduleRecurrenceType.DAILY;
        checkRecurrenceBounds();
        setUpCronMap();
    }

    @Override
    public void checkRecurrenceBounds() throws RestException
    {
        // Daily schedules take no recurrence values; any entry, even a valid-looking one, is
        // rejected.
        if (m_recurrence.size() != 0)
        {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.bad_params.summary", "errors.bad_params.schedule.bad_daily_param");
        }
    }

    @Override
    public void setUpCronMap()
    {
        // Day of month stays "*" from the base defaults, so the schedule fires every day.
        m_cronFields.put(CronField.MINUTE, m_minToRun.toString());
        m_cronFields.put(CronField.HOUR, m_hourToRun.toString());
    }
}
