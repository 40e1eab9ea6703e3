/*
 * Abstract base that maps the run-as service account entity to seven service.* settings keys and
 * checks it before it is saved. fromKeys reads all six user-name keys from a full settings set,
 * fromKeysPartialForDiff reads only those present, and toKeys writes the username directly and the
 * rest through ServiceUtils.setIfPresent. The password key is written by toKeys but neither read
 * method sets it on the entity. validate fills in a missing password from the settings under
 * validation, rejects changes to the two Linux user keys, and then hands off to the subclass's
 * validateUserAgainstIdentityStore.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.viewmodels.RunAsUserType;

import java.util.Set;

@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public abstract class RunAsUserService implements IConfigEntityFunctions<RunAsUserType>
{
    /**
     * Held for subclasses; this class only stores it.
     */
    protected final IGeneratedConfigurationReader m_generatedConfigurationReader;

    private final ImmutableSet<String> m_configKeys;

    /**
     * Public so other code can name the password key. It is also the key validate reads to fill in
     * a missing password.
     */
    public static final String SERVICE_RUNAS_PASSWORD = "service.runas.password";

    public RunAsUserService(final IGeneratedConfigurationReader generatedConfigurationReader)
    {
        m_generatedConfigurationReader = generatedConfigurationReader;

        // Username, password and five platform-specific service user keys; backingConfigKeys
        // returns this set.
        m_configKeys = ImmutableSet.of(
            "service.runas.username",
            RunAsUserService.SERVICE_RUNAS_PASSWORD,
            "service.windows.local_service_user",
            "service.windows.network_service_user",
            "service.windows.privileged_user",
            "service.linux.privileged_user",
            "service.linux.unprivileged_user");
    }

    public String name()
    {
        return "runAsUser";
    }

    @Override
    public RunAsUserType fromKeys(IConfigurationSettings settings)
    {
        if(settings == null)
        {
            return null;
        }

        // Each field is read with getString whether or not its key exists, and the password is not
        // set here.
        final RunAsUserType user = new RunAsUserType();
        user.setName(settings.getString("service.runas.username"));
        user.setWindowsLocalServiceUser(settings.getString("service.windows.local_service_user"));
        user.setWindowsNetworkServiceUser(settings.getString("service.windows.network_service_user"));
        user.setWindowsPrivilegedUser(settings.getString("service.windows.privileged_user"));
        user.setLinuxPrivilegedUser(settings.getString("service.linux.privileged_user"));
        user.setLinuxUnprivilegedUser(settings.getString("service.linux.unprivileged_user"));

        return user;
    }

    @Override
    public RunAsUserType fromKeysPartialForDiff(IConfigurationSettings settings)
    {
        if(settings == null)
        {
            return null;
        }

        // Only keys present in the settings are copied, so fields for absent keys keep whatever a
        // new RunAsUserType starts with.
        final RunAsUserType user = new RunAsUserType();
        if (settings.containsKey("service.runas.username"))
        {
            user.setName(settings.getString("service.runas.username"));
        }

        if (settings.containsKey("service.windows.local_service_user"))
        {
            user.setWindowsLocalServiceUser(settings.getString(
                    "service.windows.local_service_user"));
        }

        if (settings.containsKey("service.windows.network_service_user"))
        {
            user.setWindowsNetworkServiceUser(settings.getString(
                    "service.windows.network_service_user"));
        }

        if (settings.containsKey("service.windows.privileged_user"))
        {
            user.setWindowsPrivilegedUser(settings.getString(
                    "service.windows.privileged_user"));
        }

        if (settings.containsKey("service.linux.privileged_user"))
        {
            user.setLinuxPrivilegedUser(settings.getString(
                    "service.linux.privileged_user"));
        }

        if (settings.containsKey("service.linux.unprivileged_user"))
        {
            user.setLinuxUnprivilegedUser(settings.getString(
                    "service.linux.unprivileged_user"));
        }

        return user;
    }

    @Override
    public IConfigurationSettings toKeys(RunAsUserType runAsUser)
    {
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        // The username is written with a plain put even when it is null, while every other key
        // goes through setIfPresent.
        userSettings.put("service.runas.username", runAsUser.getName());

        ServiceUtils.setIfPresent(userSettings, RunAsUserService.SERVICE_RUNAS_PASSWORD, runAsUser.getPassword());

        ServiceUtils.setIfPresent(userSettings, "service.windows.local_service_user",
                runAsUser.getWindowsLocalServiceUser());
        ServiceUtils.setIfPresent(userSettings, "service.windows.network_service_user",
                runAsUser.getWindowsNetworkServiceUser());
        ServiceUtils.setIfPresent(userSettings, "service.windows.privileged_user",
                runAsUser.getWindowsPrivilegedUser());
        ServiceUtils.setIfPresent(userSettings, "service.linux.privileged_user",
                runAsUser.getLinuxPrivilegedUser());
        ServiceUtils.setIfPresent(userSettings, "service.linux.unprivileged_user",
                runAsUser.getLinuxUnprivilegedUser());

        return userSettings;
    }

    @Override
    public void validate(RunAsUserType runAsUser, IConfigurationSettings settingsForValidation)
    {
        // A null runAsUser skips the password fill-in and the read-only checks but still reaches
        // validateUserAgainstIdentityStore, so subclasses receive null in that case.
        if(runAsUser != null)
        {
            // If no password is given, fill in the stored one so the
            // validation runs against the pending settings.
            if(runAsUser.getPassword() == null)
            {
                // The stored password is set on a new RunAsUserType built from the incoming one,
                // not on the argument itself, so the identity-store check sees a password even
                // when the request omitted it.
                runAsUser = new RunAsUserType(runAsUser);
                runAsUser.setPassword(settingsForValidation.getString(RunAsUserService.SERVICE_RUNAS_PASSWORD));
            }

            // The Linux privileged and unprivileged users cannot be changed through this entity; a
            // supplied value must match the value already in the settings.
            validateReadOnlyConfig(settingsForValidation, "service.linux.privileged_user",
                    runAsUser.getLinuxPrivilegedUser()
            );

            validateReadOnlyConfig(settingsForValidation, "service.linux.unprivileged_user",
                    runAsUser.getLinuxUnprivilegedUser()
            );
        }

        validateUserAgainstIdentityStore(runAsUser, settingsForValidation);
    }

    /**
     * A null newValue means nothing was requested for the key, so it passes. Otherwise the value
     * must equal the existing one: with existing "svc", a new "svc" passes and "svc2" throws
     * READ_ONLY_CONFIG_KEY naming the key. When no value exists yet, any non-null value throws.
     */
    private void validateReadOnlyConfig(IConfigurationSettings existingConfig, String key, String newValue)
    {
        if (null != newValue)
        {
            String existingValue = existingConfig.getString(key);
            if (!newValue.equals(existingValue))
            {
                throw new ResourceConflictRestException(RestApiErrorResponseCode.READ_ONLY_CONFIG_KEY,
                    "errors.resource_conflict.detail.read_only_config_key", new Object[]{key});
            }
        }
    }

    /**
     * Subclass hook, run last in validate, after the password fill-in and the read-only checks.
     */
    protected abstract void validateUserAgainstIdentityStore(RunAsUserType runAsUser, IConfigurationSettings settingsForValidation);

    @Override
    public Set<String> backingConfigKeys()
    {
        return m_configKeys;
    }
}
