/*
 * Wraps per-service topology defaults as repeated "service" elements; the getter creates the list
 * on first use and returns the live list, so entries are added to it directly, there being no
 * setter.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "topologyDefaultsType")
public class TopologyDefaultsType {

    private List<ServiceTopologyDefaultsType> m_serviceDefaults;

    @XmlElement(name = "service", required = true)
    @Valid
    public List<ServiceTopologyDefaultsType> getServiceDefaults() {
        if (m_serviceDefaults == null) {
            m_serviceDefaults = new ArrayList<>();
        }
        return m_serviceDefaults;
    }
}
