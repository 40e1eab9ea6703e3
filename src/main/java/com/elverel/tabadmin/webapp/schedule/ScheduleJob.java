/*
 * Mutable bean for one recurring schedule. It holds the job type to start and that job's
 * serialized arguments and timeout. It holds how the schedule recurs: a cron string, a recurrence
 * type and set, and a time to run. It also holds the suspended flag and run bookkeeping: next run,
 * run count, and the ids of jobs already started. The copy constructor routes every field through
 * the private all-fields constructor. Equality and hashing cover the definition fields but skip
 * the run bookkeeping, so a schedule still equals its earlier copy after a run updates next run,
 * count and history.
 */
package com.elverel.tabadmin.webapp.schedule;

import com.elverel.tabadmin.webapp.viewmodels.ScheduleRecurrenceType;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ScheduleJob
{
    public ScheduleJob()
    {
    }

    /**
     * Shallow copy: the new object shares the source's previous-job list, recurrence set and Date
     * instances, so mutating any of them through either object shows in both. A null source throws
     * NullPointerException on the first field read.
     */
    public ScheduleJob(final ScheduleJob a_scheduleJob)
    {
        this(a_scheduleJob.m_scheduleJobId, a_scheduleJob.m_scheduleName, a_scheduleJob.m_jobType,
             a_scheduleJob.m_createdAt, a_scheduleJob.m_nextRun, a_scheduleJob.m_cron, a_scheduleJob.m_suspended,
             a_scheduleJob.m_timesRan, a_scheduleJob.m_previousJobIDs, a_scheduleJob.m_timeToRun,
             a_scheduleJob.m_recurrenceType, a_scheduleJob.m_recurrence, a_scheduleJob.m_serializedJobArgs,
             a_scheduleJob.m_jobTimeOut);
    }

    /**
     * Reached only from the copy constructor; parameters follow field order and every value,
     * including the list and set, is stored as the same reference.
     */
    private ScheduleJob(final Integer a_scheduleJobId, final String a_scheduleName, final String a_jobType,
                        final Date a_createdAt, final Date a_nextRun, final String a_cron, final Boolean a_suspended,
                        final Integer a_timesRan, final List<Integer> a_previousJobIDs, final String a_timeToRun,
                        final ScheduleRecurrenceType a_recurrenceType, final Set<Integer> recurrence,
                        final String a_serializedJobArgs, final Integer a_jobTimeOut)
    {
        m_scheduleJobId = a_scheduleJobId;
        m_scheduleName = a_scheduleName;
        m_jobType = a_jobType;
        m_createdAt = a_createdAt;
        m_nextRun = a_nextRun;
        m_cron = a_cron;
        m_suspended = a_suspended;
        m_timesRan = a_timesRan;
        m_previousJobIDs = a_previousJobIDs;
        m_timeToRun = a_timeToRun;
        m_recurrenceType = a_recurrenceType;
        m_recurrence = recurrence;
        m_serializedJobArgs = a_serializedJobArgs;
        m_jobTimeOut = a_jobTimeOut;
    }

    public void setScheduleJobId(final Integer a_id)
    {
        m_scheduleJobId = a_id;
    }

    public Integer getScheduleJobId()
    {
        return m_scheduleJobId;
    }

    public void setScheduleName(final String a_scheduleName)
    {
        m_scheduleName = a_scheduleName;
    }

    public String getScheduleName()
    {
        return m_scheduleName;
    }

    public void setJobType(final String a_jobType)
    {
        m_jobType = a_jobType;
    }

    public String getJobType()
    {
        return m_jobType;
    }

    public void setSerializedJobArgs(final String a_serializedJobArgs)
    {
        m_serializedJobArgs = a_serializedJobArgs;
    }

    public String getSerializedJobArgs()
    {
        return m_serializedJobArgs;
    }

    public void setSuspended(final Boolean a_suspended)
    {
        m_suspended = a_suspended;
    }

    public Boolean getSuspended()
    {
        return m_suspended;
    }

    public void setCreatedAt(final Date a_createdAt)
    {
        m_createdAt = a_createdAt;
    }

    public Date getCreatedAt()
    {
        return m_createdAt;
    }

    public void setTimesRan(final Integer a_timesRan)
    {
        m_timesRan = a_timesRan;
    }

    public Integer getTimesRan()
    {
        return m_timesRan;
    }

    /**
     * Returns the stored list itself, so a caller that adds to it changes this schedule's history
     * directly.
     */
    public List<Integer> getPreviousJobIds()
    {
        return m_previousJobIDs;
    }

    public void setNextRun(final Date a_nextRun)
    {
        m_nextRun = a_nextRun;
    }

    public Date getNextRun()
    {
        return m_nextRun;
    }

    public void setPreviousJobIds(final List<Integer> a_jobIDs)
    {
        m_previousJobIDs = a_jobIDs;
    }

    public ScheduleRecurrenceType getRecurrenceType()
    {
        return m_recurrenceType;
    }

    public void setRecurrenceType(final ScheduleRecurrenceType a_recurrenceType)
    {
        m_recurrenceType = a_recurrenceType;
    }

    public Set<Integer> getRecurrence()
    {
        return m_recurrence;
    }

    public void setRecurrence(final Set<Integer> a_recurrence)
    {
        m_recurrence = a_recurrence;
    }

    public String getCron()
    {
        return m_cron;
    }

    public void setCron(final String a_cron)
    {
        m_cron = a_cron;
    }

    public String getTimeToRun()
    {
        return m_timeToRun;
    }

    public void setTimeToRun(final String a_timeToRun)
    {
        m_timeToRun = a_timeToRun;
    }

    public void setJobTimeOut(final Integer a_jobTimeOut)
    {
        m_jobTimeOut = a_jobTimeOut;
    }

    public Integer getJobTimeOut()
    {
        return m_jobTimeOut;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final ScheduleJob that = (ScheduleJob)o;
        // Next run, run count and previous job ids are left out, so bookkeeping updates never
        // change equality. Recurrence type is compared by reference with ==, not equals.
        return Objects.equals(m_scheduleJobId, that.m_scheduleJobId) &&
               Objects.equals(m_scheduleName, that.m_scheduleName) &&
               Objects.equals(m_jobType, that.m_jobType) && Objects.equals(m_createdAt, that.m_createdAt) &&
               Objects.equals(m_cron, that.m_cron) && Objects.equals(m_suspended, that.m_suspended) &&
               Objects.equals(m_timeToRun, that.m_timeToRun) && m_recurrenceType == that.m_recurrenceType &&
               Objects.equals(m_recurrence, that.m_recurrence) &&
               Objects.equals(m_serializedJobArgs, that.m_serializedJobArgs) &&
               Objects.equals(m_jobTimeOut, that.m_jobTimeOut);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, so equal schedules hash alike. Changing any
        // of them while the object sits in a hash-based collection leaves it under its old hash.
        return Objects.hash(m_scheduleJobId, m_scheduleName, m_jobType, m_createdAt, m_cron, m_suspended, m_timeToRun,
                            m_recurrenceType, m_recurrence, m_serializedJobArgs, m_jobTimeOut);
    }

    @Override
    public String toString()
    {
        // Prints every field, including the full serialized job arguments, so logged schedules
        // carry their argument text.
        return "ScheduleJob{" + "m_scheduleJobId=" + m_scheduleJobId + ", m_scheduleName='" + m_scheduleName + '\'' +
               ", m_jobType='" + m_jobType + '\'' + ", m_createdAt=" + m_createdAt + ", m_nextRun=" + m_nextRun +
               ", m_cron='" + m_cron + '\'' + ", m_suspended=" + m_suspended + ", m_timesRan=" + m_timesRan +
               ", m_previousJobIDs=" + m_previousJobIDs + ", m_timeToRun='" + m_timeToRun + '\'' +
               ", m_recurrenceType=" + m_recurrenceType + ", m_recurrence=" + m_recurrence + ", m_serializedJobArgs='" +
               m_serializedJobArgs + '\'' + ", m_jobTimeOut=" + m_jobTimeOut + '}';
    }

    protected Integer m_scheduleJobId;
    protected String m_scheduleName;
    /**
     * ScheduleJobRunner compares this with the job type of queued or running async jobs and skips
     * the schedule while one matches. A null value throws there, because equals is called on it.
     */
    protected String m_jobType;
    protected Date m_createdAt;
    /**
     * ScheduleJobRunner calls after and before on this without a null check.
     */
    protected Date m_nextRun;
    protected String m_cron;
    /**
     * Unboxed by ScheduleJobRunner when it filters schedules, so null throws NullPointerException
     * rather than counting as not suspended.
     */
    protected Boolean m_suspended;
    protected Integer m_timesRan;
    protected List<Integer> m_previousJobIDs;

    protected String m_timeToRun;
    protected ScheduleRecurrenceType m_recurrenceType;
    protected Set<Integer> m_recurrence;

    protected String m_serializedJobArgs;
    /**
     * ScheduleJobRunner reads -1 as no timeout and passes any other value on. It unboxes the value
     * for that comparison, so null throws.
     */
    protected Integer m_jobTimeOut;
}
