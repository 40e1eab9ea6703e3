/*
 * Progress report for a multi-step operation: total and done step counts plus an ordered list of
 * notes, each stamped when it is added. It takes part in the view-model visitor walk, visiting
 * itself before its notes. The counts read as 0 until set and the note list starts empty, so a
 * fresh instance serializes with zeros and no notes.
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

@XmlType(name = "detailedProgressType")
public class DetailedProgressType implements IVisitable<IViewModelVisitor, Void>
{
    public DetailedProgressType()
    {
        m_progressNotes = new ArrayList<>();
    }

    @XmlAttribute
    public Integer getTotalSteps()
    {
        // Reading replaces null with 0 in the field itself, so the attribute is never null when
        // written. equals and hashCode read the fields directly, so an unread null and an explicit
        // 0 compare unequal until a getter has run.
        if(m_totalSteps == null)
            m_totalSteps = 0;
        return m_totalSteps;
    }

    public DetailedProgressType setTotalSteps(Integer totalSteps)
    {
        m_totalSteps = totalSteps;
        return this;
    }

    @XmlAttribute
    public Integer getDoneSteps()
    {
        if(m_doneSteps == null)
            m_doneSteps = 0;
        return m_doneSteps;
    }

    public DetailedProgressType setDoneSteps(Integer doneSteps)
    {
        m_doneSteps = doneSteps;
        return this;
    }

    @XmlElement(name = "progressNote", required = true)
    public List<ProgressNoteType> getProgressNotes()
    {
        return m_progressNotes;
    }

    public DetailedProgressType setProgressNotes(List<ProgressNoteType> progressNotes)
    {
        // Stores the given list by reference. Passing null makes later addProgressNote and accept
        // calls throw.
        m_progressNotes = progressNotes;
        return this;
    }

    public void addProgressNote(ProgressNoteType note)
    {
        this.getProgressNotes().add(note);
    }

    @JsonIgnore
    public void addProgressNote(String stepId, ProgressNoteStatusType status, String messageKey, List<String> messageData)
    {
        ProgressNoteType note = new ProgressNoteType();
        note.setStep(stepId);
        note.setStatus(status);
        // Stamps the note with the time of this call, not the time the step itself happened.
        note.setTimestamp(new Date());
        note.setMessageKey(messageKey);
        note.setMessageData(messageData);
        addProgressNote(note);
    }

    @JsonIgnore
    @Override
    public Void accept(IViewModelVisitor v)
    {
        v.visit(this);
        // The visitor sees this object first, then each note in list order.
        this.getProgressNotes().stream().forEach(n -> n.accept(v));
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        DetailedProgressType that = (DetailedProgressType) o;

        return Objects.equals(m_totalSteps, that.m_totalSteps) &&
               Objects.equals(m_doneSteps, that.m_doneSteps) &&
               Objects.equals(m_progressNotes, that.m_progressNotes);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_totalSteps, m_doneSteps, m_progressNotes);
    }

    private Integer m_totalSteps;
    private Integer m_doneSteps;
    private List<ProgressNoteType> m_progressNotes;
}
