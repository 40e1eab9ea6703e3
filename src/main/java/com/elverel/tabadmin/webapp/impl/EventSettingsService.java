/*
 * Converts between the EventSettingsType view model and ten flat configuration keys covering
 * subscriptions, notifications, license reporting and storage monitoring. fromKeys fills every
 * field from a full settings object. fromKeysPartialForDiff fills only the fields whose keys are
 * present. toKeys goes the other way, writing only the fields the entity carries into a new
 * settings object. The instance holds no mutable state, only the key constants and the immutable
 * key set, so calls need no particular order.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.EventSettingsType;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Maps the event and storage-monitoring settings view model to and from flat configuration keys.
 * Every key read or written here must also appear in m_configKeys.
 */
@Component
public class EventSettingsService implements IConfigEntityFunctions<EventSettingsType> {

    /**
     * Each string value is the stored configuration key, so renaming a value changes which stored
     * setting is read and written. The public constants can also be referenced from other classes.
     */
    private static final String SUBSCRIPTIONS_ENABLED = "subscriptions.enabled";
    public static final String COMPONENT_EVENTS = "svcmonitor.notification.smtp.enabled";
    public static final String MONITORING_EMAIL_ENABLED = "storage.monitoring.email_enabled";
    private static final String WARNING_STORAGE_PERCENT = "storage.monitoring.warning_percent";
    public static final String CRITICAL_STORAGE_PERCENT = "storage.monitoring.critical_percent";
    private static final String MONITORING_EMAIL_INTERVAL = "storage.monitoring.email_interval_min";
    private static final String RECORD_HISTORY = "storage.monitoring.record_history_enabled";
    public static final String NOTIFICATIONS_ENABLED = "backgrounder.notifications_enabled";
    private static final String LICENSE_REPORTING = "features.DesktopReporting";
    private static final String SUBSCRIPTIONS_ATTACHMENTS_ENABLED = "subscriptions.attachments_enabled";

    /**
     * The set of keys this entity owns. A key added to fromKeys or toKeys but left out of this set
     * is not reported by backingConfigKeys.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
            SUBSCRIPTIONS_ENABLED,
            COMPONENT_EVENTS,
            MONITORING_EMAIL_ENABLED,
            WARNING_STORAGE_PERCENT,
            CRITICAL_STORAGE_PERCENT,
            MONITORING_EMAIL_INTERVAL,
            RECORD_HISTORY,
            NOTIFICATIONS_ENABLED,
            LICENSE_REPORTING,
            SUBSCRIPTIONS_ATTACHMENTS_ENABLED
    );

    /**
     * A fixed identifier for this entity that does not depend on any settings.
     */
    public String name() {
        return "eventSettings";
    }

    @Override
    public EventSettingsType fromKeys(IConfigurationSettings settings) {
        // A null settings object yields a null entity rather than an empty one.
        if (settings == null) return null;
        final EventSettingsType rval = new EventSettingsType();
        // Every field is read whether or not its key exists, so an absent key comes through as
        // whatever getBoolean or getInteger returns for a missing key.
        rval.setSubscriptionsEnabled(settings.getBoolean(SUBSCRIPTIONS_ENABLED));
        rval.setComponentEvents(settings.getBoolean(COMPONENT_EVENTS));
        rval.setMonitoringEmailEnabled(settings.getBoolean(MONITORING_EMAIL_ENABLED));
        // The three storage-monitoring numbers are read with getInteger and the rest with
        // getBoolean, so each key's stored value must parse as that type.
        rval.setWarningStoragePercent(settings.getInteger(WARNING_STORAGE_PERCENT));
        rval.setCriticalStoragePercent(settings.getInteger(CRITICAL_STORAGE_PERCENT));
        rval.setMonitoringEmailInterval(settings.getInteger(MONITORING_EMAIL_INTERVAL));
        rval.setRecordHistory(settings.getBoolean(RECORD_HISTORY));
        rval.setNotificationsEnabled(settings.getBoolean(NOTIFICATIONS_ENABLED));
        rval.setLicenseReporting(settings.getBoolean(LICENSE_REPORTING));
        rval.setSubscriptionsAttachmentsEnabled(settings.getBoolean(SUBSCRIPTIONS_ATTACHMENTS_ENABLED));
        return rval;
    }

    @Override
    public EventSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        // As in fromKeys, a null input gives a null result rather than an empty entity.
        if (settings == null) return null;
        final EventSettingsType rval = new EventSettingsType();
        // Each field is set only if its key is present, so an unset field stands for a key that
        // was absent. For example, input holding only storage.monitoring.critical_percent = 90
        // gives an entity with criticalStoragePercent 90 and every other field unset.
        if (settings.containsKey(SUBSCRIPTIONS_ENABLED))
            rval.setSubscriptionsEnabled(settings.getBoolean(SUBSCRIPTIONS_ENABLED));
        if (settings.containsKey(COMPONENT_EVENTS))
            rval.setComponentEvents(settings.getBoolean(COMPONENT_EVENTS));
        if (settings.containsKey(MONITORING_EMAIL_ENABLED))
            rval.setMonitoringEmailEnabled(settings.getBoolean(MONITORING_EMAIL_ENABLED));
        if (settings.containsKey(WARNING_STORAGE_PERCENT))
            rval.setWarningStoragePercent(settings.getInteger(WARNING_STORAGE_PERCENT));
        if (settings.containsKey(CRITICAL_STORAGE_PERCENT))
            rval.setCriticalStoragePercent(settings.getInteger(CRITICAL_STORAGE_PERCENT));
        if (settings.containsKey(MONITORING_EMAIL_INTERVAL))
            rval.setMonitoringEmailInterval(settings.getInteger(MONITORING_EMAIL_INTERVAL));
        if (settings.containsKey(RECORD_HISTORY))
            rval.setRecordHistory(settings.getBoolean(RECORD_HISTORY));
        if (settings.containsKey(NOTIFICATIONS_ENABLED))
            rval.setNotificationsEnabled(settings.getBoolean(NOTIFICATIONS_ENABLED));
        if (settings.containsKey(LICENSE_REPORTING))
            rval.setLicenseReporting(settings.getBoolean(LICENSE_REPORTING));
        if (settings.containsKey(SUBSCRIPTIONS_ATTACHMENTS_ENABLED))
            rval.setSubscriptionsAttachmentsEnabled(settings.getBoolean(SUBSCRIPTIONS_ATTACHMENTS_ENABLED));
        return rval;
    }

    /**
     * entityData is dereferenced with no null check, so it must be non-null. The result holds only
     * this entity's keys and is not merged into any existing settings here.
     */
    @Override
    public IConfigurationSettings toKeys(EventSettingsType entityData) throws Exception {
        // Builds a fresh settings object holding only the fields the entity carries. setIfPresent
        // skips a field that is not set, so an update leaves the keys it does not mention
        // untouched.
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        // The order of these calls does not matter, because each one writes a different key.
        ServiceUtils.setIfPresent(userSettings, SUBSCRIPTIONS_ENABLED, entityData.getSubscriptionsEnabled());
        ServiceUtils.setIfPresent(userSettings, COMPONENT_EVENTS, entityData.getComponentEvents());
        ServiceUtils.setIfPresent(userSettings, MONITORING_EMAIL_ENABLED, entityData.getMonitoringEmailEnabled());
        ServiceUtils.setIfPresent(userSettings, WARNING_STORAGE_PERCENT, entityData.getWarningStoragePercent());
        ServiceUtils.setIfPresent(userSettings, CRITICAL_STORAGE_PERCENT, entityData.getCriticalStoragePercent());
        ServiceUtils.setIfPresent(userSettings, MONITORING_EMAIL_INTERVAL, entityData.getMonitoringEmailInterval());
        ServiceUtils.setIfPresent(userSettings, RECORD_HISTORY, entityData.getRecordHistory());
        ServiceUtils.setIfPresent(userSettings, NOTIFICATIONS_ENABLED, entityData.getNotificationsEnabled());
        ServiceUtils.setIfPresent(userSettings, LICENSE_REPORTING, entityData.getLicenseReporting());
        ServiceUtils.setIfPresent(userSettings, SUBSCRIPTIONS_ATTACHMENTS_ENABLED,
                entityData.getSubscriptionsAttachmentsEnabled());
        return userSettings;
    }

    /**
     * Every value is accepted as given, and settingsForValidation is not consulted, so the percent
     * and interval fields have no range or cross-field checks at this level.
     */
    @Override
    public void validate(EventSettingsType entityData, IConfigurationSettings settingsForValidation) {
        // nothing to compare
    }

    @Override
    public Set<String> backingConfigKeys() {
        // The same instance is returned on every call. Because it is an ImmutableSet, a caller
        // that tries to add or remove keys gets an UnsupportedOperationException instead of
        // changing this entity's key set.
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean canSetBeforeInitialization() {
        // Returns a constant. The answer does not depend on any settings or state.
        return true;
    }
}
