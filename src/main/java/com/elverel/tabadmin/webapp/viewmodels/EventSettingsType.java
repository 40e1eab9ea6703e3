/*
 * Holds one group of event and monitoring settings as a mutable bean that JAXB maps to the XML
 * type eventSettingsType. Jackson writes it with a "_type" property of eventSettingsType, so a
 * reader expecting the ConfigurationEntityDataType superclass can pick this subclass. Each setting
 * is a boxed Boolean or Integer exposed through a plain getter and setter pair, with no checks and
 * no rules linking one field to another.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlType;

/**
 * An XML element representing a group of event settings
 */
@XmlType(name = "eventSettingsType")
@JsonTypeName( "eventSettingsType" )
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class EventSettingsType extends ConfigurationEntityDataType {

    /**
     * Every field starts null, so a reader can tell a setting that was never supplied apart from
     * an explicit false or zero.
     */
    private Boolean m_subscriptionsEnabled;
    private Boolean m_componentEvents;
    private Boolean m_monitoringEmailEnabled;
    /**
     * The two storage percentages are independent: no range check is made here, and nothing
     * requires the warning level to sit below the critical one, so any Integer, negative included,
     * is stored as given.
     */
    private Integer m_warningStoragePercent;
    private Integer m_criticalStoragePercent;
    /**
     * Stored as a bare Integer with no unit applied here. It is kept apart from the monitoring
     * email flag, so it may hold a value while that flag is false or null.
     */
    private Integer m_monitoringEmailInterval;
    private Boolean m_recordHistory;
    private Boolean m_notificationsEnabled;
    private Boolean m_licenseReporting;
    private Boolean m_subscriptionsAttachmentsEnabled;

    public EventSettingsType()
    {
    }

    public Boolean getNotificationsEnabled()
    {
        return m_notificationsEnabled;
    }

    public void setNotificationsEnabled(Boolean notificationsEnabled)
    {
        m_notificationsEnabled = notificationsEnabled;
    }

    public Boolean getLicenseReporting()
    {
        return m_licenseReporting;
    }

    public void setLicenseReporting(Boolean licenseReporting)
    {
        m_licenseReporting = licenseReporting;
    }


    public Boolean getSubscriptionsEnabled()
    {
        return m_subscriptionsEnabled;
    }

    public void setSubscriptionsEnabled(Boolean subscriptionsEnabled)
    {
        m_subscriptionsEnabled = subscriptionsEnabled;
    }


    public Boolean getComponentEvents()
    {
        return m_componentEvents;
    }

    public void setComponentEvents(Boolean componentEvents)
    {
        m_componentEvents = componentEvents;
    }


    public Boolean getMonitoringEmailEnabled()
    {
        return m_monitoringEmailEnabled;
    }

    public void setMonitoringEmailEnabled(Boolean monitoringEmailEnabled)
    {
        m_monitoringEmailEnabled = monitoringEmailEnabled;
    }


    public Integer getWarningStoragePercent()
    {
        return m_warningStoragePercent;
    }

    public void setWarningStoragePercent(Integer warningStoragePercent)
    {
        m_warningStoragePercent = warningStoragePercent;
    }


    public Integer getCriticalStoragePercent()
    {
        return m_criticalStoragePercent;
    }

    public void setCriticalStoragePercent(Integer criticalStoragePercent)
    {
        m_criticalStoragePercent = criticalStoragePercent;
    }


    public Integer getMonitoringEmailInterval()
    {
        return m_monitoringEmailInterval;
    }

    public void setMonitoringEmailInterval(Integer monitoringEmailInterval)
    {
        m_monitoringEmailInterval = monitoringEmailInterval;
    }

    public Boolean getRecordHistory()
    {
        return m_recordHistory;
    }

    public void setRecordHistory(Boolean recordHistory)
    {
        m_recordHistory = recordHistory;
    }

    public Boolean getSubscriptionsAttachmentsEnabled() {
        return m_subscriptionsAttachmentsEnabled;
    }

    public void setSubscriptionsAttachmentsEnabled(Boolean attachmentsEnabled) {
        this.m_subscriptionsAttachmentsEnabled = attachmentsEnabled;
    }

}
