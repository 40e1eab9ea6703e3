/*
 * Maps the SSPI setting entity to the single boolean key wgserver.sspi.ntlm and checks that
 * turning it on fits the rest of the authentication settings. validate merges toKeys output into
 * the result of settingsForValidation.newCopy(). Only when the merged value is true does it reject
 * Linux hosts, a missing wgserver.authenticate value and any identity store other than Active
 * Directory, and then run the shared auth-config validation.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.sun.jna.Platform;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.exceptions.ValidationException;
import com.elverel.tabadmin.webapp.viewmodels.DomainFamilyType;
import com.elverel.tabadmin.webapp.viewmodels.SSPISettingsType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSPISettingsService implements IConfigEntityFunctions<SSPISettingsType>
{
    public final static String SSPI_ENABLED = "wgserver.sspi.ntlm";


    /**
     * backingConfigKeys returns this set, which holds only the SSPI key.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
        SSPI_ENABLED);

    /**
     * The constructor takes no dependencies.
     */
    @Autowired
    public SSPISettingsService()
    {
    }

    public String name()
    {
        return "sspiSettings";
    }

    @Override
    public SSPISettingsType fromKeys(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }

        final SSPISettingsType rval = new SSPISettingsType();
        // The key is read with getBoolean whether or not it is present.
        rval.setEnabled(settings.getBoolean(SSPI_ENABLED));

        return rval;
    }

    @Override
    public SSPISettingsType fromKeysPartialForDiff(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }

        final SSPISettingsType rval = new SSPISettingsType();
        // The enabled flag is set only when the key exists, so a diff input without it gives an
        // object with nothing set.
        if (settings.containsKey(SSPI_ENABLED))
        {
            rval.setEnabled(settings.getBoolean(SSPI_ENABLED));
        }

        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(SSPISettingsType entityData) throws Exception
    {
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, SSPI_ENABLED, entityData.getEnabled());

        return userSettings;
    }

    @Override
    public void validate(SSPISettingsType entityData, IConfigurationSettings settingsForValidation)
        throws Exception
    {
        // The merge goes into the newCopy result rather than settingsForValidation itself, so the
        // checks below see the incoming value combined with the rest of the pending settings.
        final IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        pendingSettings.mergeWith(toKeys(entityData));

        // Turning SSPI off needs no further checks.
        if (!pendingSettings.getBoolean(SSPI_ENABLED))
        {
            return;
        }

        // JNA's Platform.isLinux detects the host OS, and a Linux host is refused with a
        // ValidationException.
        if (Platform.isLinux())
        {
            throw new ValidationException("SSPI is not supported on servers running on Linux, to enable automatic login using active directory you need to configure Kerberos.");

        }

        final String identityStoreType = pendingSettings.getString("wgserver.authenticate");
        if (identityStoreType == null)
        {
            throw new AuthenticationConfigurationRestException("errors.auth.summary",
                new Object[]{"errors.auth.identity.not_set"});
        }

        // DomainFamilyType.valueOf throws IllegalArgumentException for a name that is not an enum
        // constant, so an unknown identity store fails here rather than getting the
        // compat_only_with_ad error.
        if (DomainFamilyType.activedirectory != DomainFamilyType.valueOf(identityStoreType))
        {
            throw new AuthenticationConfigurationRestException("errors.auth.summary",
                new Object[]{"errors.auth.sspi.compat_only_with_ad"});
        }

        // Last check, run on the merged settings after SSPI is known to be enabled with Active
        // Directory.
        AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);
    }

    @Override
    public Set<String> backingConfigKeys()
    {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

}
