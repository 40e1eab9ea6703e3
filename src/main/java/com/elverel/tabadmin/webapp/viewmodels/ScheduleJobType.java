/*
 * Reports one scheduled job. It holds the job's id and schedule name, job type and argument
 * string, timeout, suspended flag and run count. It also holds the ids of earlier jobs, the
 * creation and next-run times, and the ScheduleInfoType that carries its timing. It only stores
 * what callers pass to its void setters; no value is computed here. Because of the NON_NULL
 * inclusion rule, JSON output leaves out every field that is still null, so a job given only an id
 * and a name serializes to just those two properties.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="scheduleJobType")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleJobType {
    public ScheduleJobType() {}

    @XmlAttribute
    public Integer getScheduleJobId() {
        return m_scheduleJobId;
    }
    public void setScheduleJobId(Integer scheduleJobId) {
        this.m_scheduleJobId = scheduleJobId;
    }

    @XmlAttribute
    public String getScheduleName() {
        return m_scheduleName;
    }
    public void setScheduleName(String scheduleName) {
        this.m_scheduleName = scheduleName;
    }

    @XmlAttribute
    public String getJobType() {
        return m_jobType;
    }
    public void setJobType(String jobType) {
        this.m_jobType = jobType;
    }

    @XmlAttribute
    public String getJobArgs() {
        return m_jobArgs;
    }
    public void setJobArgs(String jobArgs) {
        this.m_jobArgs = jobArgs;
    }

    /**
     * Stored as given; this type fixes no unit, and null means the timeout was never set.
     */
    @XmlAttribute
    public Integer getJobTimeout() {
        return m_jobTimeout;
    }
    public void setJobTimeout(Integer timeout) {
        this.m_jobTimeout = timeout;
    }

    @XmlAttribute
    public Boolean getSuspended() {
        return m_suspended;
    }
    public void setSuspended(Boolean suspended) {
        m_suspended = suspended;
    }

    @XmlAttribute
    public Integer getTimesRan() {
        return m_timesRan;
    }
    public void setTimesRan(Integer timesRan) {
        m_timesRan = timesRan;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it alter this object; the
     * value is null until set.
     */
    @XmlAttribute
    public List<Integer> getPreviousJobIds() {
        return m_previousJobIds;
    }
    public void setPreviousJobIds(List<Integer> previousJobIds) {
        m_previousJobIds = previousJobIds;
    }

    /**
     * Both dates are java.util.Date values and stay null until set, so JSON omits them until then.
     */
    @XmlAttribute
    public Date getCreatedAt() {
        return m_createdAt;
    }
    public void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }

    @XmlAttribute
    public Date getNextRunAt() {
        return m_nextRunAt;
    }
    public void setNextRunAt(Date nextRunAt) {
        m_nextRunAt = nextRunAt;
    }

    /**
     * Nests the timing as a child element. That type's equals ignores its own name and job id,
     * which this type also holds.
     */
    @XmlElement
    public ScheduleInfoType getScheduleInfoType() {
        return m_scheduleInfoType;
    }
    public void setScheduleInfoType(ScheduleInfoType scheduleInfo) {
        m_scheduleInfoType = scheduleInfo;
    }

    private Integer m_scheduleJobId;
    private String m_scheduleName;
    private String m_jobType;
    private String m_jobArgs;
    private Integer m_jobTimeout;
    private Boolean m_suspended;
    private Integer m_timesRan;
    private List<Integer> m_previousJobIds;
    private Date m_createdAt;
    private Date m_nextRunAt;
    private ScheduleInfoType m_scheduleInfoType;
}
