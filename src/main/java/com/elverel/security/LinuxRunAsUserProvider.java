/*
 * Resolves the Linux accounts a service runs as from configuration. Each configured name is
 * checked against the local user database, and the login user from LOGNAME is used when the name
 * is absent or not found. The tabsvc, network-service and local-service names all read the same
 * unprivileged key, so only the privileged key can differ; usingSingleAccount compares the two
 * resolved names.
 */
package com.elverel.security;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.attribute.UserPrincipalLookupService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxRunAsUserProvider implements IRunAsUserProvider
{
    private final IConfigurationSettings m_config; 
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxRunAsUserProvider.class);
    
    public LinuxRunAsUserProvider(IConfigurationSettings config)
    {
        m_config = config;
    }

    public final static String UNPRIVILEGED_ACCOUNT_CONFIG_KEY = "service.linux.unprivileged_user";
    public final static String PRIVILEGED_ACCOUNT_CONFIG_KEY = "service.linux.privileged_user";

    public String getTabSvcAccountName()
    {
        return verifyUsersExistsOrFallback(m_config.getString(UNPRIVILEGED_ACCOUNT_CONFIG_KEY));
    }

    public String getTabSvcAccountNameKey()
    {
        return UNPRIVILEGED_ACCOUNT_CONFIG_KEY;
    }

    public String getNetworkServiceAccountName()
    {
        return verifyUsersExistsOrFallback(m_config.getString(UNPRIVILEGED_ACCOUNT_CONFIG_KEY));
    }

    public String getLocalServiceAccountName()
    {
        return verifyUsersExistsOrFallback(m_config.getString(UNPRIVILEGED_ACCOUNT_CONFIG_KEY));
    }

    public String getPrivilegedAccountName()
    {
        return verifyUsersExistsOrFallback(m_config.getString(PRIVILEGED_ACCOUNT_CONFIG_KEY));
    }
    
    /**
     * True when the unprivileged and privileged names resolve to the same user, ignoring case. If
     * both keys are unset, both fall back to LOGNAME and the result is true; if LOGNAME is also
     * unset, both are null, which also counts as one account.
     */
    public boolean usingSingleAccount()
    {
        String localName = getLocalServiceAccountName();
        return localName == null ? getPrivilegedAccountName() == null : localName.equalsIgnoreCase(getPrivilegedAccountName());
    }
    
    /**
     * lookupPrincipalByName reports an unknown user as an IOException
     * (UserPrincipalNotFoundException), which lands in the catch and leaves name at LOGNAME. The
     * result is null when LOGNAME is unset and the name was missing or unknown.
     */
    private String verifyUsersExistsOrFallback(String userName)
    {
        String name = System.getenv("LOGNAME");
        if (userName != null) {
            try {
                UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
                lookupService.lookupPrincipalByName(userName);
                name = userName;
            }
            catch (IOException ex) {
                LOGGER.info("Run as user name {} is not a valid local user. Fall back to login user.", userName);
            }

        }
        return name;
    }

}
