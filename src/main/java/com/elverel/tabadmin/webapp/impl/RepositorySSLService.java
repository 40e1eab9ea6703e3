/*
 * Maps the repository SSL entity to and from two boolean settings keys, pgsql.ssl.enabled and
 * pgsql.ssl.required, and handles the certificate side effects when the entity is saved. fromKeys
 * turns a full settings set into one of three states, fromKeysPartialForDiff uses only the keys
 * that are present, and toKeys writes both keys back for any non-null state. validate rejects
 * every change while an external Postgres configuration is enabled. performEntitySpecificActions
 * compares the requested state with the generated configuration for the requested version, then
 * removes, carries over or creates certificates through PGSQLSecurityService and
 * ConfigurationService.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.security.PGSQLSecurityService;
import com.elverel.tabadmin.webapp.viewmodels.RepositorySSLStateType;
import com.elverel.tabadmin.webapp.viewmodels.RepositorySSLType;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RepositorySSLService implements IConfigEntityFunctions<RepositorySSLType>
{
    /**
     * Identifier of this entity, returned by name().
     */
    public static final String ENTITY_ID = "repositorySSL";

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositorySSLService.class);

    /**
     * The only two keys this entity reads and writes; backingConfigKeys returns this set.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
        "pgsql.ssl.enabled",
        "pgsql.ssl.required");

    private final PGSQLSecurityService m_securityService;

    private final ConfigurationService m_configurationService;

    /**
     * Used only by validate, to refuse SSL changes while an external repository is configured.
     */
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;


    @Autowired
    public RepositorySSLService(PGSQLSecurityService securityService,
            ConfigurationService configurationService,
            ExternalPostgresConfiguration externalPostgresConfiguration)
    {
        m_securityService = securityService;
        m_configurationService = configurationService;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
    }

    public String name()
    {
        return ENTITY_ID;
    }

    @Override
    public RepositorySSLType fromKeys(IConfigurationSettings input)
    {
        // If the input is null, no config was initiated so defer until init
        if (input == null)
        {
            return null;
        }

        // Two booleans map to three states: enabled=false gives Disabled whatever required holds,
        // enabled=true with required=true gives AllEnabled, and enabled=true with required=false
        // gives InternalOnly. So enabled=false, required=true also reads back as Disabled.
        RepositorySSLType rval = new RepositorySSLType();

        if (input.getBoolean("pgsql.ssl.enabled"))
        {
            if (input.getBoolean("pgsql.ssl.required"))
            {
                rval.setRepositorySSLState(RepositorySSLStateType.AllEnabled);
            }
            else
            {
                rval.setRepositorySSLState(RepositorySSLStateType.InternalOnly);
            }
        }
        else
        {
            rval.setRepositorySSLState(RepositorySSLStateType.Disabled);
        }

        return rval;
    }

    @Override
    public RepositorySSLType fromKeysPartialForDiff(IConfigurationSettings input)
    {
        if (input == null)
        {
            return null;
        }

        // Only the keys present in the input decide the state, so with neither key present the
        // returned object keeps a null state.
        RepositorySSLType rval = new RepositorySSLType();

        if (input.containsKey("pgsql.ssl.enabled"))
        {
            if (input.getBoolean("pgsql.ssl.enabled"))
            {
                // Enabled is true here: required=true gives AllEnabled, and a missing required key
                // gives InternalOnly.
                if (input.containsKey("pgsql.ssl.required"))
                {
                    if (input.getBoolean("pgsql.ssl.required"))
                    {
                        rval.setRepositorySSLState(RepositorySSLStateType.AllEnabled);
                    }
                }
                else
                {
                    rval.setRepositorySSLState(RepositorySSLStateType.InternalOnly);
                }
            }
            // If enabled is false but required is true, the state is left unset
            else if (!(input.containsKey("pgsql.ssl.required"))
                    || !(input.getBoolean("pgsql.ssl.required")))
            {
                rval.setRepositorySSLState(RepositorySSLStateType.Disabled);
            }
        }
        else if (input.containsKey("pgsql.ssl.required"))
        {

            if (input.getBoolean("pgsql.ssl.required"))
            {
                rval.setRepositorySSLState(RepositorySSLStateType.AllEnabled);
            }
            else
            {
                rval.setRepositorySSLState(RepositorySSLStateType.InternalOnly);
            }
        }

        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(RepositorySSLType entityData) throws Exception
    {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        // A null state returns empty settings, so neither key is written.
        RepositorySSLStateType sslState = entityData.getRepositorySSLState();

        if (sslState != null)
        {
            switch (sslState)
            {
                // Every state writes both keys, so fromKeys on the result returns the same state.
                // For example, InternalOnly writes enabled=true, required=false, which fromKeys
                // reads back as InternalOnly.
                case AllEnabled:
                {
                    userSettings.putBoolean("pgsql.ssl.enabled", true);
                    userSettings.putBoolean("pgsql.ssl.required", true);
                    break;
                }

                case InternalOnly:
                {
                    userSettings.putBoolean("pgsql.ssl.enabled", true);
                    userSettings.putBoolean("pgsql.ssl.required", false);
                    break;
                }

                case Disabled:
                {
                    userSettings.putBoolean("pgsql.ssl.enabled", false);
                    userSettings.putBoolean("pgsql.ssl.required", false);
                    break;
                }

                default:
                    break;
            }
        }

        return userSettings;
    }

    @Override
    public void validate(RepositorySSLType entityData, IConfigurationSettings settingsForValidation)
    {
        // The check depends only on the external Postgres configuration. While it is enabled, any
        // entityData is refused with a ResourceConflictRestException.
        if (m_externalPostgresConfiguration.isEnabled())
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                    "errors.resource_conflict.detail.cannot_configure_repo_ssl_with_external_repo");
        }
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
        // This entity cannot be set before initialization, unlike SMTPSettingsService.
        return false;
    }

    /**
     * This will perform any generate/delete certs after we know we've hit save/initialize
     * This allows us to not do anything during validation
     *
     * @throws Exception
     */
    @Override
    public void performEntitySpecificActions(RepositorySSLType entityData) throws Exception
    {

        // The generated configuration for the requested version is the current state that the
        // incoming entity is compared against.
        IConfigurationSettings existingSettings = m_configurationService
                .getGeneratedConfiguration(m_configurationService.getRequestedVersion()).get();

        boolean isPgsqlSSLCurrentlyEnabled = existingSettings
                .getBoolean("pgsql.ssl.enabled");

        // AllEnabled and InternalOnly both count as enabled, and only Disabled counts as off.
        boolean isIncomingPgsqlSSLEnabled = !entityData.getRepositorySSLState()
                .equals(RepositorySSLStateType.Disabled);

        // Certificates count as present only when both the key bytes and the cert bytes exist in
        // the current version.
        boolean certsInCurrentVersion = existingSettings.get("pgsql.ssl.key.bytes") != null
                && existingSettings.get("pgsql.ssl.cert.bytes") != null;

        LOGGER.debug("About to perform RepositorySSL entity actions with pgsql.ssl.enabled: current={} next={}",
                isPgsqlSSLCurrentlyEnabled, isIncomingPgsqlSSLEnabled);

        /*
         * The generate/deletion of certs has to happen during save/initialize, not validation,
         * therefore it happens here based on what is current config
         * and what is about to become pending config
         *
         * if the incoming state is for repository ssl to be disabled,
         *   then we flag the certs to be removed
         * else
         *   if there are certs in the current version, make sure to copy them over in case initialize wipes out pending to rebuild current
         *   otherwise generate new certs
         */

        if (!isIncomingPgsqlSSLEnabled)
        {
            // Disabled state: the security service is told to clean up repository SSL.
            m_securityService.cleanupPgsqlSSL();
        }
        else
        {
            if (certsInCurrentVersion)
            {
                // Builds a settings set holding just the existing key and cert bytes and merges it
                // into pending, so the certificates already in place are kept instead of being
                // generated again.
                IConfigurationSettings newConfig = ConfigurationSettingsImpl.newConfigurationSettings();

                newConfig.put("pgsql.ssl.key.bytes",
                        existingSettings.get("pgsql.ssl.key.bytes"));

                newConfig.put("pgsql.ssl.cert.bytes",
                        existingSettings.get("pgsql.ssl.cert.bytes"));

                m_configurationService.mergePendingConfiguration(newConfig);
            }
            else
            {
                // Enabled, but the current version has no complete key/cert pair, so new
                // certificates are set up.
                m_securityService.setupPgsqlSSL();
            }
        }
    }
}
