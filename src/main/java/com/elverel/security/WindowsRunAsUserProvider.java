/*
 * Reads Windows service account names straight from configuration, one key per role, without
 * checking that the accounts exist. Only the tabsvc run-as name is rewritten: a leading ".\"
 * local-machine prefix is replaced with the computer name from COMPUTERNAME.
 */
package com.elverel.security;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

public class WindowsRunAsUserProvider implements IRunAsUserProvider
{
    private final IConfigurationSettings m_config;

    public WindowsRunAsUserProvider(IConfigurationSettings config)
    {
        m_config = config;
    }
    
    public final static String RUN_AS_USER_CONFIG_KEY = "service.runas.username";
    public final static String NETWORK_SERVICE_ACCOUNT_CONFIG_KEY = "service.windows.network_service_user";
    public final static String LOCAL_SERVICE_ACCOUNT_CONFIG_KEY = "service.windows.local_service_user";
    public final static String PRIVILEGED_ACCOUNT_CONFIG_KEY = "service.windows.privileged_user";

    public String getTabSvcAccountName()
    {
        String tabsvcAccountName = m_config.getString(RUN_AS_USER_CONFIG_KEY);
        // For example ".\svcuser" with COMPUTERNAME set to HOST becomes "HOST\svcuser"; a name
        // with a domain or with no prefix is returned unchanged.
        if(tabsvcAccountName.startsWith(".\\"))
        {
            tabsvcAccountName = tabsvcAccountName.replace(".\\", System.getenv("COMPUTERNAME") + "\\");
        }
        return tabsvcAccountName;
    }
    
    public String getTabSvcAccountNameKey()
    {
        return RUN_AS_USER_CONFIG_KEY;
    }

    public String getNetworkServiceAccountName()
    {
        return m_config.getString(NETWORK_SERVICE_ACCOUNT_CONFIG_KEY);
    }

    public String getLocalServiceAccountName()
    {
        return m_config.getString(LOCAL_SERVICE_ACCOUNT_CONFIG_KEY);
    }

    public String getPrivilegedAccountName()
    {
        return m_config.getString(PRIVILEGED_ACCOUNT_CONFIG_KEY);
    }
}
