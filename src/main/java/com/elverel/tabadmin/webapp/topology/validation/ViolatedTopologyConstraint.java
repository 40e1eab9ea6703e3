/*
 * Describes one failed topology check: a name, a description key with its data arguments, a
 * severity, and the paths where the check failed. The constructor stores the lists as passed. Only
 * getPaths copies, so getDescriptionData hands out the stored list itself.
 */
package com.elverel.tabadmin.webapp.topology.validation;

import java.util.ArrayList;
import java.util.List;

public class ViolatedTopologyConstraint {
    private String m_name;
    private String m_descriptionKey;
    private List<String> m_descriptionData;
    private TopologyConstraintSeverity m_severity;
    private List<TopologyConstraintPath> m_paths;

    public ViolatedTopologyConstraint(String name, String descriptionKey, List<String> descriptionData,
                                      TopologyConstraintSeverity severity,
                                      List<TopologyConstraintPath> paths) {

        m_name = name;
        m_descriptionKey = descriptionKey;
        m_descriptionData = descriptionData;
        m_severity = severity;
        m_paths = paths;
    }

    public String getName() {
        return m_name;
    }

    public String getDescriptionKey() {
        return m_descriptionKey;
    }

    public List<String> getDescriptionData() {
        return m_descriptionData;
    }

    public TopologyConstraintSeverity getSeverity() {
        return m_severity;
    }

    /**
     * A shallow copy: the list is new but the TopologyConstraintPath elements are shared. It
     * throws NullPointerException if the object was constructed with null paths.
     */
    public List<TopologyConstraintPath> getPaths() {
        return new ArrayList<>(m_paths);
    }

    @Override
    public String toString() {
        return "ViolatedTopologyConstraint{" +
                "m_name='" + m_name + '\'' +
                ", m_descriptionKey='" + m_descriptionKey + '\'' +
                ", m_descriptionData=" + m_descriptionData +
                ", m_severity=" + m_severity +
                ", m_paths=" + m_paths +
                '}';
    }
}
