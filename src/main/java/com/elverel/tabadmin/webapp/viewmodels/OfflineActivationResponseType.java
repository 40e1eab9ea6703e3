/*
 * Wraps one config-only flag as an XML attribute; reading it turns a null field into false and
 * keeps that.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "offlineActivationResponseType")
public class OfflineActivationResponseType {
    
    private Boolean m_configOnly;
    
    @XmlAttribute
    public Boolean isConfigOnly() {
        if (m_configOnly == null) {
            m_configOnly = false;
        }
        return m_configOnly;
    }
    
    public void setConfigOnly(Boolean value) {
        m_configOnly = value;
    }

}
