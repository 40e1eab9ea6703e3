/*
 * Converts identity-migration settings, a maximum job run time in minutes and a maximum request
 * rate per second, between a view model and two configuration keys. fromKeys reads both values,
 * fromKeysPartialForDiff reads only those whose keys are present, and toKeys writes them back
 * through ServiceUtils.setIfPresent. Validation overlays the converted keys on the supplied
 * settings and runs the shared authentication check on the combined result.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.IdentityMigrationSettingsType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdentityMigrationSettingsService
        implements IConfigEntityFunctions<IdentityMigrationSettingsType> {

    public static final String IDENTITY_MIGRATION_JOB_RUN_TIME_KEY =
            "wgserver.authentication.identity_migration.max_job_run_time_in_minutes";
    public static final String IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY =
            "wgserver.authentication.identity_migration.max_requests_per_second";

    /**
     * Keys reported by backingConfigKeys; the same two that toKeys and fromKeys use.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
            IDENTITY_MIGRATION_JOB_RUN_TIME_KEY,
            IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY
    );

    @Autowired
    public IdentityMigrationSettingsService() {
    }

    public String name() {
        return "identityMigrationSettings";
    }

    @Override
    public IConfigurationSettings toKeys(final IdentityMigrationSettingsType entityData) throws Exception {
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        // entityData must be non-null, since both getters are called on it directly.
        ServiceUtils.setIfPresent(userSettings, IDENTITY_MIGRATION_JOB_RUN_TIME_KEY,
                entityData.getMaxJobRunTimeInMinutes());
        ServiceUtils.setIfPresent(userSettings, IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY,
                entityData.getMaxRequestsPerSecond());
        return userSettings;
    }

    @Override
    public IdentityMigrationSettingsType fromKeys(final IConfigurationSettings settings) {
        if (settings == null) return null;

        final IdentityMigrationSettingsType rval = new IdentityMigrationSettingsType();
        // Both fields are set unconditionally, with whatever getInteger returns for a missing key.
        rval.setMaxJobRunTimeInMinutes(settings.getInteger(IDENTITY_MIGRATION_JOB_RUN_TIME_KEY));
        rval.setMaxRequestsPerSecond(settings.getInteger(IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY));
        return rval;
    }

    @Override
    public IdentityMigrationSettingsType fromKeysPartialForDiff(final IConfigurationSettings settings) {
        if (settings == null) return null;

        final IdentityMigrationSettingsType rval = new IdentityMigrationSettingsType();
        // Only present keys are copied, so unset fields mark settings left unchanged in a diff.
        if (settings.containsKey(IDENTITY_MIGRATION_JOB_RUN_TIME_KEY))
            rval.setMaxJobRunTimeInMinutes(settings.getInteger(IDENTITY_MIGRATION_JOB_RUN_TIME_KEY));
        if (settings.containsKey(IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY))
            rval.setMaxRequestsPerSecond(settings.getInteger(IDENTITY_MIGRATION_RATE_CONFIGURATION_KEY));
        return rval;
    }

    @Override
    public void validate(final IdentityMigrationSettingsType entityData,
                         final IConfigurationSettings settingsForValidation) throws Exception {
        // The proposed values are merged onto the object from newCopy rather than onto
        // settingsForValidation itself, so the check sees the existing settings with this entity's
        // values applied.
        final IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        pendingSettings.mergeWith(this.toKeys(entityData));

        // Any exception from the helper propagates to the caller, since validate declares throws
        // Exception.
        AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);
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
