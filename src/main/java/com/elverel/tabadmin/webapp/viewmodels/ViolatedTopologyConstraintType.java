/*
 * One violated topology constraint: a name, a description with a description key and ordered
 * description data, a severity, and a list of paths. The scalar fields are written as XML
 * attributes, while the two lists become repeated elements named "descriptionDataElement" and
 * "path". Visiting passes only this object to the visitor, never its paths.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elverel.tabadmin.webapp.IViewModelVisitor;
import com.elverel.tabadmin.webapp.IVisitable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "violatedTopologyConstraintType")
public class ViolatedTopologyConstraintType implements IVisitable<IViewModelVisitor, Void> {
    private String m_name;
    private String m_description;
    private String m_descriptionKey;
    private List<String> m_descriptionData;
    private TopologyConstraintSeverityType m_severity;
    private List<TopologyConstraintPathType> m_paths;

    @XmlAttribute
    public String getName() {
        return m_name;
    }

    public void setName(final String name) {
        this.m_name = name;
    }

    @XmlAttribute
    public String getDescription() {
        return m_description;
    }

    public void setDescription(final String description) {
        this.m_description = description;
    }

    @XmlAttribute
    public String getDescriptionKey() {
        return m_descriptionKey;
    }

    public void setDescriptionKey(final String descriptionKey) {
        this.m_descriptionKey = descriptionKey;
    }

    /**
     * Never returns null: the first call with no list set creates and stores an empty list, so a
     * caller can add to the result directly and the adds change this object. After
     * setDescriptionData(null), the next call creates a fresh empty list.
     */
    @XmlElement(name = "descriptionDataElement", required = true)
    public List<String> getDescriptionData() {
        if (m_descriptionData == null)
            m_descriptionData = new ArrayList<>();
        return this.m_descriptionData;
    }

    public void setDescriptionData(final List<String> descriptionData) {
        this.m_descriptionData = descriptionData;
    }

    @XmlAttribute
    public TopologyConstraintSeverityType getSeverity() {
        return m_severity;
    }

    public void setSeverity(final TopologyConstraintSeverityType severity) {
        this.m_severity = severity;
    }

    /**
     * Unlike getDescriptionData, this getter does no lazy creation and returns null until setPaths
     * runs.
     */
    @XmlElement(name = "path", required = true)
    public List<TopologyConstraintPathType> getPaths() {
        return m_paths;
    }

    public void setPaths(final List<TopologyConstraintPathType> paths) {
        this.m_paths = paths;
    }

    @Override
    @JsonIgnore
    public Void accept(final IViewModelVisitor v) {
        // The paths are not passed to the visitor, so a visitor only ever sees them by reading
        // getPaths on this object.
        v.visit(this);
        return null;
    }
}
