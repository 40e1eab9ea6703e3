package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.CrashReporterSettingsType;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component
public class CrashReporterService implements IConfigEntityFunctions<CrashReporterSettingsType> {

    public static final String SERVERCRASHUPLOADED_ENABLED = "servercrashupload.enabled";
    public static final String SERVERCRASHUPLOAD_SCHEDULED_TIME = "servercrashupload.scheduled_time";

    /**
     * This set must list every key that toKeys and fromKeys use, since backingConfigKeys returns
     * it.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(SERVERCRASHUPLOADED_ENABLED, SERVERCRASHUPLOAD_SCHEDULED_TIME);

    public String name() {
        return "crashReporterSettings";
    }

    @Override
    public CrashReporterSettingsType fromKeys(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        CrashReporterSettingsType rval = new CrashReporterSettingsType();

        rval.setEnabled(settings.getBoolean(SERVERCRASHUPLOADED_ENABLED));
        rval.setScheduledTime(parseDateString(settings.getString(SERVERCRASHUPLOAD_SCHEDULED_TIME)));

        return rval;
    }

    @Override
    public CrashReporterSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        CrashReporterSettingsType rval = new CrashReporterSettingsType();

        if (settings.containsKey(SERVERCRASHUPLOADED_ENABLED)) {
            rval.setEnabled(settings.getBoolean(SERVERCRASHUPLOADED_ENABLED));
        }

        if (settings.containsKey(SERVERCRASHUPLOAD_SCHEDULED_TIME)) {
            rval.setScheduledTime(parseDateString(settings.getString(SERVERCRASHUPLOAD_SCHEDULED_TIME)));
        }

        return rval;
    }

    /**
     * Parses the given time string to a Date object, trying several hour:minute:second formats, ie
     * 13:00:00 (where the date information is ignored, so can be anything). Returns null for a null
     * string and a fixed fallback date if the string can't be parsed.
     */
    private Date parseDateString(String dateString) {
        // Formats are tried in order and the first that parses the whole string wins, so the
        // longer zoned forms come first. None of them carries a date field, so a parsed value
        // lands on 1 January 1970 in the parsing zone and only its time of day matters.
        String[] acceptedFormats = new String[]{"h:m:s a zzzz", "h:m:s a z", "h:m:s a", "HH:mm:ss z", "HH:mm:ss", "h:m:s"};

        if (dateString == null) {
            return null;
        }

        try {
            return DateUtils.parseDate(dateString, acceptedFormats);
        } catch (Exception ex) {
            // Any parse failure yields a fixed fallback Date instead of an exception, so a bad
            // stored value never stops the settings from loading.
            Calendar cal = Calendar.getInstance();
            //set the calendar date to epoch
            //otherwise there is a year offset
            cal.setTimeInMillis(0);
            //set a fixed fallback date and time
            //otherwise you get a random date.
            cal.set(0, 1, 1, 1, 0, 0);
            // Calendar.set takes a zero-based month, so the 1 passed above is February, and the
            // fallback time is 01:00:00 in the default zone.
            return cal.getTime();
        }

    }

    @Override
    public IConfigurationSettings toKeys(CrashReporterSettingsType entityData) {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        // Since we're translating from java.util.Date to HH:MM:SS format
        // we'll specify the timezone so that it's included in the string
        // that we emit.
        Date scheduledTime = entityData.getScheduledTime();

        // The zone is written into the string so that parseDateString reads the same instant back
        // through its "HH:mm:ss z" format, whatever zone the reader runs in.
        ServiceUtils.setIfPresent(userSettings, SERVERCRASHUPLOADED_ENABLED, entityData.getEnabled());
        ServiceUtils.setIfPresent(userSettings, SERVERCRASHUPLOAD_SCHEDULED_TIME,
                scheduledTime != null ? DateFormatUtils.format(scheduledTime, "HH:mm:ss z") : null);

        return userSettings;
    }

    @Override
    public void validate(CrashReporterSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception {
    }

    @Override
    public Set<String> backingConfigKeys() {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

}
