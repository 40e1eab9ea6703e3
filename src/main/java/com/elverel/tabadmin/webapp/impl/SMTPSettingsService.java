/*
 * Maps the SMTP notification settings entity to seven svcmonitor.notification.smtp.* keys.
 * fromKeys reads every key, fromKeysPartialForDiff reads only the keys present, and toKeys passes
 * each field through ServiceUtils.setIfPresent. validate checks the incoming entity for a server,
 * a from address and target addresses. Unlike the repository SSL entity, this one may be set
 * before initialization.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.SMTPSettingsType;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SMTPSettingsService implements IConfigEntityFunctions<SMTPSettingsType>
{
    /**
     * These key constants are shared by the key set and all three mapping methods, so one change
     * to a key name updates every use.
     */
    public static final String SERVER = "svcmonitor.notification.smtp.server";
    public static final String USERNAME = "svcmonitor.notification.smtp.send_account";
    public static final String PASSWORD = "svcmonitor.notification.smtp.password";
    public static final String PORT = "svcmonitor.notification.smtp.port";
    public static final String FROM_EMAIL_ADDRESS = "svcmonitor.notification.smtp.from_address";
    public static final String TARGET_ADDRESSES = "svcmonitor.notification.smtp.target_addresses";
    public static final String TABLEAU_SERVER_URL = "svcmonitor.notification.smtp.canonical_url";


    /**
     * backingConfigKeys returns this set, which holds all seven SMTP keys.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
    	SERVER,
        USERNAME,
        PASSWORD,
    	PORT,
        FROM_EMAIL_ADDRESS,
    	TARGET_ADDRESSES,
    	TABLEAU_SERVER_URL);

    public String name()
    {
        return "smtpSettings";
    }

    @Override
    public SMTPSettingsType fromKeys(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }

        final SMTPSettingsType rval = new SMTPSettingsType();
        rval.setServer(settings.getString(SERVER));
        rval.setUsername(settings.getString(USERNAME));
        rval.setPassword(settings.getString(PASSWORD));
        // The port is the only field read as an integer; all the others are strings.
        rval.setPort(settings.getInteger(PORT));
        rval.setFromAddress(settings.getString(FROM_EMAIL_ADDRESS));
        rval.setTargetAddresses(settings.getString(TARGET_ADDRESSES));
        rval.setTableauServerUrl(settings.getString(TABLEAU_SERVER_URL));

        return rval;
    }

    @Override
    public SMTPSettingsType fromKeysPartialForDiff(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }

        // Fields whose keys are absent are left unset on the new SMTPSettingsType.
        final SMTPSettingsType rval = new SMTPSettingsType();
        if(settings.containsKey(SERVER))
        {
            rval.setServer(settings.getString(SERVER));
        }
        if(settings.containsKey(USERNAME))
        {
            rval.setUsername(settings.getString(USERNAME));
        }
        if(settings.containsKey(PASSWORD))
        {
            rval.setPassword(settings.getString(PASSWORD));
        }
        if(settings.containsKey(PORT))
        {
            rval.setPort(settings.getInteger(PORT));
        }
        if(settings.containsKey(FROM_EMAIL_ADDRESS))
        {
            rval.setFromAddress(settings.getString(FROM_EMAIL_ADDRESS));
        }
        if(settings.containsKey(TARGET_ADDRESSES))
        {
            rval.setTargetAddresses(settings.getString(TARGET_ADDRESSES));
        }
        if(settings.containsKey(TABLEAU_SERVER_URL))
        {
            rval.setTableauServerUrl(settings.getString(TABLEAU_SERVER_URL));
        }
        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(SMTPSettingsType entityData) throws Exception
    {
        // Every field, including the password, is handed to ServiceUtils.setIfPresent with its
        // key.
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, SERVER, entityData.getServer());
        ServiceUtils.setIfPresent(userSettings, USERNAME, entityData.getUsername());
        ServiceUtils.setIfPresent(userSettings, PASSWORD, entityData.getPassword());
        ServiceUtils.setIfPresent(userSettings, PORT, entityData.getPort());
        ServiceUtils.setIfPresent(userSettings, FROM_EMAIL_ADDRESS, entityData.getFromAddress());
        ServiceUtils.setIfPresent(userSettings, TARGET_ADDRESSES, entityData.getTargetAddresses());
        ServiceUtils.setIfPresent(userSettings, TABLEAU_SERVER_URL, entityData.getTableauServerUrl());

        return userSettings;
    }

    @Override
    public void validate(SMTPSettingsType entityData, IConfigurationSettings settingsForValidation)
    {

        // Only the server, from address and target addresses are checked, and only on entityData;
        // settingsForValidation is not consulted, so the three values must be in the incoming
        // entity itself. Username, password, port and URL are not checked.
        AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
        		"errors.smtp..required_server_missing", entityData.getServer());

        AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
        		"errors.smtp..required_from_address_missing", entityData.getFromAddress());

        AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
        		"errors.smtp..required_target_addresses_missing", entityData.getTargetAddresses());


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

    @Override
    public boolean canSetBeforeInitialization()
    {
        // This entity may be set before initialization, unlike RepositorySSLService.
        return true;
    }
}
