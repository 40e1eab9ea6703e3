/*
 * Describes one progress report: the step it belongs to, its status, when it happened, a message,
 * and an optional message key with string arguments. Setters return this for chaining, and the
 * argument list is created on first read. The note joins the view-model visitor pattern by handing
 * itself to the visitor. Two notes are equal only when all six fields match.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elverel.tabadmin.webapp.IViewModelVisitor;
import com.elverel.tabadmin.webapp.IVisitable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "progressNoteType")
public class ProgressNoteType implements IVisitable<IViewModelVisitor, Void>
{
    private String m_step;
    private ProgressNoteStatusType m_status;
    private Date m_timestamp;
    private String m_message;
    private String m_messageKey;
    /**
     * Stays null until getMessageData or setMessageData is called.
     */
    private List<String> m_messageData;

    @XmlAttribute
    public String getStep()
    {
        return m_step;
    }

    public ProgressNoteType setStep(String step)
    {
        m_step = step;
        return this;
    }

    @XmlAttribute
    public ProgressNoteStatusType getStatus()
    {
        return m_status;
    }

    public ProgressNoteType setStatus(ProgressNoteStatusType status)
    {
        m_status = status;
        return this;
    }

    @XmlAttribute
    public Date getTimestamp()
    {
        return m_timestamp;
    }

    public ProgressNoteType setTimestamp(Date timestamp)
    {
        m_timestamp = timestamp;
        return this;
    }

    @XmlAttribute
    public String getMessage()
    {
        return m_message;
    }

    public ProgressNoteType setMessage(String message)
    {
        m_message = message;
        return this;
    }

    @XmlAttribute
    public String getMessageKey()
    {
        return m_messageKey;
    }

    public ProgressNoteType setMessageKey(String messageKey)
    {
        m_messageKey = messageKey;
        return this;
    }

    @XmlElement(name = "messageDataElement", required = true)
    public List<String> getMessageData()
    {
        // Lazy creation lets a caller add arguments straight to the returned list. After
        // setMessageData(null), the next read builds a fresh empty list.
        if (m_messageData == null)
        {
            m_messageData = new ArrayList<String>();
        }
        return m_messageData;
    }

    public ProgressNoteType setMessageData(List<String> messageData)
    {
        m_messageData = messageData;
        return this;
    }

    @Override
    @JsonIgnore
    public Void accept(IViewModelVisitor v)
    {
        // Passes itself to the visitor so the visitor can handle this note type. Because the
        // result type is Void, the only possible return is null.
        v.visit(this);
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ProgressNoteType that = (ProgressNoteType) o;
        // Reads the fields directly rather than through getMessageData, so a note whose list is
        // still null is unequal to one holding an empty list. Status is an enum, so it is compared
        // by identity.
        return Objects.equals(m_step, that.m_step) &&
                m_status == that.m_status &&
                Objects.equals(m_timestamp, that.m_timestamp) &&
                Objects.equals(m_message, that.m_message) &&
                Objects.equals(m_messageKey, that.m_messageKey) &&
                Objects.equals(m_messageData, that.m_messageData);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields that equals compares, so equal notes get equal hashes.
        // Changing a field after the note is placed in a hash set changes this value.
        return Objects.hash(m_step, m_status, m_timestamp, m_message, m_messageKey, m_messageData);
    }
}
