/*
 * Holds the set of enabled external service names as one XML attribute of type
 * externalServicesListType. Being a Set, it keeps no duplicates, and the getter returns the stored
 * set itself, so changes made to it show here; it is null until set.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "externalServicesListType")
@JsonTypeName( "externalServicesListType" )
public class ExternalServiceListType {

    private Set<String> m_enabledExternalServices;

    public ExternalServiceListType() {
    }

    @XmlAttribute
    public Set<String> getEnabledExternalServices() {
        return m_enabledExternalServices;
    }

    public void setEnabledExternalServices(Set<String> m_enabledExternalServices) {
        this.m_enabledExternalServices = m_enabledExternalServices;
    }
}
