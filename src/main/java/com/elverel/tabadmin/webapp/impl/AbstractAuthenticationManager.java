package com.elverel.tabadmin.webapp.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.elverel.domain.user.UserIdentity;
import com.elverel.security.windows.WindowsIdentityUtil;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.NullArgumentException;
import org.springframework.security.authentication.AuthenticationManager;

/**
 * This class contains code common to the various className implementations of AuthenticationManager in
 * this path.
 *
 */
public abstract class AbstractAuthenticationManager implements AuthenticationManager
{
    /**
     * Configuration key for the domain applied to names that carry no domain of their own.
     */
    private static final String WGSERVER_DOMAIN_DEFAULT = "wgserver.domain.default";

    /**
     * The Configuration for this TabadminService instance
     */
    protected final IConfiguration m_configuration;

    /**
     * Contains the group names or SIDs that if an authenticated user has membership
     * will result in this manager considering the user authorized. Null if not yet initialized.
     */
    protected Set<String> m_authorizedGroupIdentifiers;

    /**
     * Construct a new instance of this manager with the default authorized group and additional
     * authorized groups from configuration
     */
    public AbstractAuthenticationManager(IConfiguration config, Optional<String> defaultGroupIdentifier)
    {
        m_configuration = config;
        // The default group is merged with the configured ones before validation, so a missing
        // default plus an absent config property fails construction with an empty-set error.
        initialize(getAuthorizedGroupsFromConfiguration(config, defaultGroupIdentifier));
    }

    /**
     * Testing constructor
     *
     * @param   config                  the configuration for this TabadminService instance.
     * @param   allAuthorizedGroups     the group SIDs or names that if an authenticated user has membership
     *                                  in one of these will result in this manager considering the user authorized.
     *                                  Cannot be null or empty
     */
    @VisibleForTesting
    public AbstractAuthenticationManager(IConfiguration config, Set<String> allAuthorizedGroups)
    {
        m_configuration = config;
        initialize(allAuthorizedGroups);
    }

    /**
     * Builds the union of the optional default group and the comma-separated
     * "tsm.authorized.groups" value. Entries are not trimmed, so "a, b" yields "a" and " b".
     */
    private Set<String> getAuthorizedGroupsFromConfiguration(IConfiguration config, Optional<String> defaultGroupIdentifier)
    {
        Set<String> authorizedGroups = new HashSet<>();

        if(defaultGroupIdentifier.isPresent())
        {
            authorizedGroups.add(defaultGroupIdentifier.get());
        }

        String authorizedGroupsFromConfig = config.getProperty("tsm.authorized.groups");
        if(authorizedGroupsFromConfig != null)
        {
            // Groups are separated by commas
            String[] splitGroupsFromConfigValue = authorizedGroupsFromConfig.split(",");
            authorizedGroups.addAll(Arrays.asList(splitGroupsFromConfigValue));
        }
        return authorizedGroups;
    }

    /**
     * Rejects null or empty input so the manager never runs with no authorized groups; the stored
     * set is an immutable copy, unaffected by later changes to the argument.
     */
    void initialize(Set<String> authorizedGroupIdentifiers)
    {
        if(null == authorizedGroupIdentifiers)
        {
            throw new NullArgumentException("authorizedGroupIdentifiers");
        }

        if(authorizedGroupIdentifiers.isEmpty())
        {
            throw new IllegalArgumentException("authorizedGroupIdentifiers cannot be empty");
        }

        m_authorizedGroupIdentifiers = ImmutableSet.copyOf(authorizedGroupIdentifiers);
    }

    /**
     * Utility method to help disassemble the input name string into a username and domain components.
     */
    protected UserIdentity getUserIdentity(String name) throws Exception
    {
        // May be null when the key is unset; splitting then relies on the name alone.
        String defaultDomain = m_configuration.getProperty(WGSERVER_DOMAIN_DEFAULT);
        return WindowsIdentityUtil.splitUsernameDomainString(name, defaultDomain);
    }
}
