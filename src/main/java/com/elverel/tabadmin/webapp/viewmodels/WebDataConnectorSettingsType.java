/*
 * Holds web data connector settings: whitelist entries keyed by URL plus two on/off flags. JAXB
 * maps it to XML, while Jackson writes a "_type" property named webDataConnectorSettingsType to
 * pick this subclass when reading JSON.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class used to describe a WDC Setting Entity
 */
@XmlType(name = "webDataConnectorSettingsType")
@JsonTypeName(value="webDataConnectorSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="_type", include = JsonTypeInfo.As.PROPERTY)
public class WebDataConnectorSettingsType extends
        ConfigurationEntityDataType {

    Map<String, WDCWhitelistType> m_whitelist;
    Boolean m_enabled;
    Boolean m_refreshEnabled;
    
    @XmlElement(name="whitelist")
    public Map<String, WDCWhitelistType> getWhitelist()
    {
        // Creates the map on first use, so callers never get null and addUrlToWhitelist can put
        // straight into it, even after setWhitelist(null).
        if(m_whitelist == null)
        {
            m_whitelist = Maps.newHashMap();
        }
        return m_whitelist;
    }
    
    public WebDataConnectorSettingsType addUrlToWhitelist(String url, WDCWhitelistType whitelist)
    {
        // An existing entry for the same URL is replaced.
        getWhitelist().put(url, whitelist);
        return this;
    }
    
    public void setWhitelist(Map<String, WDCWhitelistType> whitelist)
    {
        m_whitelist = whitelist;
    }

    /**
     * Boxed Boolean, so null can stand for a setting that was never given.
     */
    @XmlElement(name = "enabled")
    public Boolean getEnabled() {
        return m_enabled;
    }
    
    public void setEnabled(Boolean enabled) {
        m_enabled = enabled;
    }

    @XmlElement(name = "refreshEnabled")
    public Boolean getRefreshEnabled() {
        return m_refreshEnabled;
    }
    
    public void setRefreshEnabled(Boolean enabled) {
        m_refreshEnabled = enabled;
    }    
}
