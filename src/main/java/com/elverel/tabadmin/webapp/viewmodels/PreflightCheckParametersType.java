/*
 * Carries the inputs of a preflight check run: which checks, which nodes, a verbose switch, a
 * remote-port-check switch, and a nested run-parameters object written as an XML element. Setters
 * return void and store the given sets as they are, so later changes made by the caller show
 * through here.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "preflightCheckParametersType")
public class PreflightCheckParametersType {

    private Set<String> m_checksToRun;

    private Set<String> m_nodes;

    /**
     * Explicitly false, which matches the primitive default; this flag can never be null.
     */
    private boolean m_verbose = false;

    private PreflightCheckRunParameters m_parameters;

    /**
     * Primitive, so it reads as false until set.
     */
    private boolean m_remotePortCheck;

    /**
     * As an XML attribute, JAXB writes this set as a single whitespace-separated list.
     */
    @XmlAttribute
    public Set<String> getChecksToRun() {
        return m_checksToRun;
    }

    public void setChecksToRun(Set<String> checksToRun) {
        this.m_checksToRun = checksToRun;
    }

    @XmlAttribute
    public Set<String> getNodes() {
        return m_nodes;
    }

    public void setNodes(Set<String> nodes) {
        this.m_nodes = nodes;
    }

    @XmlAttribute
    public boolean getVerbose() {
        return m_verbose;
    }

    public void setVerbose(boolean verbose) {
        this.m_verbose = verbose;
    }

    @XmlElement(name = "parameters")
    public PreflightCheckRunParameters getParameters() {
        return m_parameters;
    }

    public void setParameters(PreflightCheckRunParameters parameters) {
        this.m_parameters = parameters;
    }

    @XmlAttribute
    public boolean getRemotePortCheck() {
        return m_remotePortCheck;
    }

    public void setRemotePortCheck(boolean remotePortCheck) {
        this.m_remotePortCheck = remotePortCheck;
    }
}
