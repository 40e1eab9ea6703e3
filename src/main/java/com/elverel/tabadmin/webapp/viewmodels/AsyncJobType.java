/*
 * Holds the state of an asynchronous job for JAXB, mostly as XML attributes, and for Jackson, and
 * can be walked by an IViewModelVisitor. The status-message-data and detailed-progress getters
 * create empty values on first read, so readers never get null from them. accept visits this job
 * and then its detailed progress. equals and hashCode compare the fields directly.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elverel.tabadmin.webapp.IViewModelVisitor;
import com.elverel.tabadmin.webapp.IVisitable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "asyncJobType")
public class AsyncJobType implements IVisitable<IViewModelVisitor, Void> {
    private Integer m_id;
    private String m_jobType;
    private JobStatusType m_status;
    private String m_statusMessage;
    private String m_statusMessageKey;
    private List<String> m_statusMessageData;
    /**
     * Starts as an empty list and has no setter, so messages can only be added through
     * addErrorMessage or by changing the list that getErrorMessages returns.
     */
    private List<String> m_errorMessages = new ArrayList<>();
    private String m_worker;
    private Integer m_progress;
    private Date m_createdAt;
    private Date m_updatedAt;
    private Date m_completedAt;
    private Integer m_jobTimeout;
    private String m_args;
    private DetailedProgressType m_detailedProgress;
    private String m_jobTypeSpecificData;

    @XmlAttribute
    public Integer getId() {
        return m_id;
    }

    public void setId(Integer id) {
        m_id = id;
    }

    @XmlAttribute
    public String getJobType() {
        return m_jobType;
    }

    public void setJobType(String jobType) {
        m_jobType = jobType;
    }

    @XmlAttribute
    public JobStatusType getStatus() {
        return m_status;
    }

    public void setStatus(JobStatusType status) {
        m_status = status;
    }

    @XmlAttribute
    public String getStatusMessage() {
        return m_statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        m_statusMessage = statusMessage;
    }

    @XmlAttribute
    public String getStatusMessageKey() {
        return m_statusMessageKey;
    }

    public void setStatusMessageKey(String statusMessageKey) {
        m_statusMessageKey = statusMessageKey;
    }

    /**
     * Creating the list on first read means this getter never returns null. Afterwards the field
     * is no longer null, which changes the result of equals against an otherwise identical job
     * whose list was never read.
     */
    @XmlElement(name = "statusMessageDataElement",
            required = true)
    public List<String> getStatusMessageData() {
        if (m_statusMessageData == null) {
            m_statusMessageData = new ArrayList<>();
        }
        return m_statusMessageData;
    }

    public void setStatusMessageData(List<String> statusMessageData) {
        m_statusMessageData = statusMessageData;
    }

    /**
     * Returns the live list itself, so changes made by the caller change this job.
     */
    public List<String> getErrorMessages() {
        return m_errorMessages;
    }

    /**
     * Null and empty messages are dropped without notice; duplicate messages are kept.
     */
    public void addErrorMessage(String errorMessage) {
        if (errorMessage != null && !errorMessage.isEmpty()) {
            m_errorMessages.add(errorMessage);
        }
    }

    @XmlAttribute
    public String getWorker() {
        return m_worker;
    }

    public void setWorker(String worker) {
        m_worker = worker;
    }

    /**
     * The allowed range is -1 to 100, and -1 marks a job that has not started; a null progress
     * passes these constraints.
     */
    @XmlAttribute
    @Min(-1)
    @Max(100)
    public Integer getProgress() {
        return m_progress;
    }

    public void setProgress(Integer progress) {
        m_progress = progress;
    }

    @XmlAttribute
    public Date getCreatedAt() {
        return m_createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        m_createdAt = createdAt;
    }

    @XmlAttribute
    public Date getUpdatedAt() {
        return m_updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        m_updatedAt = updatedAt;
    }

    @XmlAttribute
    public Date getCompletedAt() {
        return m_completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        m_completedAt = completedAt;
    }

    @XmlAttribute
    public Integer getJobTimeout() {
        return m_jobTimeout;
    }

    public void setJobTimeout(Integer jobTimeout) {
        m_jobTimeout = jobTimeout;
    }

    @XmlAttribute
    public String getArgs() {
        return m_args;
    }

    public void setArgs(String args) {
        m_args = args;
    }

    @XmlElement
    public DetailedProgressType getDetailedProgress() {
        // Created on first read like the status message data, so callers can always fill in the
        // returned object in place.
        if (m_detailedProgress == null) {
            m_detailedProgress = new DetailedProgressType();
        }
        return m_detailedProgress;
    }

    public void setDetailedProgress(DetailedProgressType detailedProgress) {
        m_detailedProgress = detailedProgress;
    }

    @XmlAttribute
    public String getJobTypeSpecificData() {
        return m_jobTypeSpecificData;
    }

    public void setJobTypeSpecificData(String data) {
        m_jobTypeSpecificData = data;
    }

    /**
     * The detailed progress is visited only when the field is set, so a job whose
     * getDetailedProgress was never called does not visit an empty one. Returns null, as the Void
     * type requires.
     */
    @JsonIgnore
    @Override
    public Void accept (IViewModelVisitor v) {
        v.visit(this);
        if (m_detailedProgress != null) {
            m_detailedProgress.accept(v);
        }
        return null;
    }

    /**
     * Only values of 0 or more count as started, so a job at 0 percent is already started.
     */
    @JsonIgnore
    public boolean isStarted() {
        // A progress of -1 (or no progress) means the job has not started yet
        return getProgress() != null && getProgress() >= 0;
    }

    /**
     * Equality covers every field except the error messages, so two jobs that differ only in their
     * error lists are equal and hash alike; status is compared by reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AsyncJobType that = (AsyncJobType) o;
        return Objects.equals(m_id, that.m_id) &&
                Objects.equals(m_jobType, that.m_jobType) &&
                m_status == that.m_status &&
                Objects.equals(m_statusMessage, that.m_statusMessage) &&
                Objects.equals(m_statusMessageKey, that.m_statusMessageKey) &&
                Objects.equals(m_statusMessageData, that.m_statusMessageData) &&
                Objects.equals(m_worker, that.m_worker) &&
                Objects.equals(m_progress, that.m_progress) &&
                Objects.equals(m_createdAt, that.m_createdAt) &&
                Objects.equals(m_updatedAt, that.m_updatedAt) &&
                Objects.equals(m_completedAt, that.m_completedAt) &&
                Objects.equals(m_jobTimeout, that.m_jobTimeout) &&
                Objects.equals(m_args, that.m_args) &&
                Objects.equals(m_detailedProgress, that.m_detailedProgress) &&
                Objects.equals(m_jobTypeSpecificData, that.m_jobTypeSpecificData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                m_id,
                m_jobType,
                m_status,
                m_statusMessage,
                m_statusMessageKey,
                m_statusMessageData,
                m_worker,
                m_progress,
                m_createdAt,
                m_updatedAt,
                m_completedAt,
                m_jobTimeout,
                m_args,
                m_detailedProgress,
                m_jobTypeSpecificData);
    }
}
