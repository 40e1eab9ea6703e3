/*
 * Describes a weekly schedule: the constructor checks that the day set is non-empty and every day
 * lies in 1 to 7, then fills the minute, hour and day-of-week cron fields. For example, hour 6,
 * minute 15 and days {1, 3} give MINUTE "15", HOUR "6" and DAY_OF_WEEK "1,3". The bounds check
 * runs before the cron map is built, so invalid days never reach the cron fields.
 */
package com.elverel.tabadmin.webapp.schedule;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleRecurrenceType;

import java.util.Set;
import java.util.stream.Collectors;

public class WeekScheduleInfo extends ScheduleInfo {

    private static final Integer MIN_DAY = 1;
    private static final Integer MAX_DAY = 7;

    public WeekScheduleInfo(Integer hourToRun, Integer minToRun, Set<Integer> recurrence)
            throws RestException {
        super(hourToRun, minToRun, recurrence);
        m_recurrenceType = ScheduleRecurrenceType.WEEKLY;
        checkRecurrenceBounds();
        setUpCronMap();
    }

    @Override
    public void checkRecurrenceBounds() throws RestException {
        // allMatch is true on an empty set, which is why emptiness is checked separately below.
        Boolean inRange =
                m_recurrence.stream().allMatch(
                        i -> i >= MIN_DAY && i <= MAX_DAY);
        if (!inRange || m_recurrence.size() == 0) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.bad_params.summary", "errors.bad_params.schedule.bad_week_param");
        }
    }

    @Override
    public void setUpCronMap() {
        m_cronFields.put(CronField.MINUTE, m_minToRun.toString());
        m_cronFields.put(CronField.HOUR, m_hourToRun.toString());
        m_cronFields.put(CronField.DAY_OF_WEEK, dayOfWeekToString());
    }

    private String dayOfWeekToString() {
        // Days are joined with commas in the set's iteration order; for example, {2, 5} gives
        // "2,5".
        return m_recurrence.stream().map(Object::toString).collect(Collectors.joining(","));
    }
}
