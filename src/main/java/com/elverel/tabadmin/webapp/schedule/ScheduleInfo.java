package com.elverel.tabadmin.webapp.schedule;

import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleRecurrenceType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for scheduling information in this package.
 * Represents data about schedule run time and basic recurrence data for a generic repeating schedule, to be used when adding/editing a schedule.
 * Also turns that data into a cron expression.
 * Subclasses must take an Integer hourToRun, Integer minToRun and Set&lt;Integer&gt; recurrence to initialize fields.
 */
public abstract class ScheduleInfo
{
    protected ScheduleRecurrenceType m_recurrenceType;
    protected Integer m_hourToRun;
    protected Integer m_minToRun;
    protected Set<Integer> m_recurrence;

    public ScheduleInfo(final Integer hourToRun, final Integer minToRun, final Set<Integer> recurrence)
    {
        m_hourToRun = hourToRun;
        m_minToRun = minToRun;
        m_recurrence = recurrence;
    }

    public abstract void checkRecurrenceBounds() throws RestException;

    public abstract void setUpCronMap();

    /**
     * Defaults give "0 * * * * ?"; subclasses overwrite only the fields they restrict.
     */
    protected Map<CronField, String> m_cronFields = new HashMap<CronField, String>()
    {
        {
            put(CronField.SECOND, "0");
            put(CronField.MINUTE, CronSpecial.Every.getStringValue());
            put(CronField.HOUR, CronSpecial.Every.getStringValue());
            put(CronField.DAY_OF_MONTH, CronSpecial.Every.getStringValue());
            put(CronField.MONTH, CronSpecial.Every.getStringValue());
            // Day of week is "?" because day of month is set; cron does not allow both fields to
            // be restricted.
            put(CronField.DAY_OF_WEEK, CronSpecial.Any.getStringValue());
        }
    };

    public Integer getHourToRun()
    {
        return m_hourToRun;
    }

    public Integer getMinToRun()
    {
        return m_minToRun;
    }

    public String getTimeAsString()
    {
        return String.format("%02d:%02d", m_hourToRun, m_minToRun);
    }

    public ScheduleRecurrenceType getRecurrenceType()
    {
        return m_recurrenceType;
    }

    public Set<Integer> getRecurrence()
    {
        return m_recurrence;
    }

    /**
     * Returns a derived cron expression based on the member fields.
     * Joins the cron fields with spaces, in cron expression order.
     *
     * @return cronExp
     */
    public String toCronExp()
    {
        // Fields must follow the CronField order; ScheduleCronGenerator reads day of month from
        // position 3.
        final StringBuilder cronExp = new StringBuilder();
        cronExp.append(m_cronFields.get(CronField.SECOND));
        cronExp.append(" ");
        cronExp.append(m_cronFields.get(CronField.MINUTE));
        cronExp.append(" ");
        cronExp.append(m_cronFields.get(CronField.HOUR));
        cronExp.append(" ");
        cronExp.append(m_cronFields.get(CronField.DAY_OF_MONTH));
        cronExp.append(" ");
        cronExp.append(m_cronFields.get(CronField.MONTH));
        cronExp.append(" ");
        cronExp.append(m_cronFields.get(CronField.DAY_OF_WEEK));

        return cronExp.toString();
    }

    enum CronSpecial
    {
        /**
         * Exact is an empty string, and LastWeekDay and LastMonthDay share "L", so values do not
         * map back to one constant.
         */
        Exact(""),
        Every("*"),
        Any("?"),
        Range("-"),
        Also(","),
        Increment("/"),
        LastWeekDay("L"),
        LastMonthDay("L"),
        Weekday("W"),
        Nth("#");

        private final String m_value;

        CronSpecial(final String value)
        {
            m_value = value;
        }

        public String getStringValue()
        {
            return m_value;
        }
    }

    /**
     * Fields of a cron expression, in order.
     */
    enum CronField
    {
        SECOND,
        MINUTE,
        HOUR,
        DAY_OF_MONTH,
        MONTH,
        DAY_OF_WEEK
    }
}
