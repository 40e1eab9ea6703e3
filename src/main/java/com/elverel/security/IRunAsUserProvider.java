package com.elverel.security;

/**
 * Names the accounts the services of this platform run as, from the configuration.
 */
public interface IRunAsUserProvider {
    /** @return the account the services run as */
    String getTabSvcAccountName();

    /** @return the configuration key that names the account the services run as */
    String getTabSvcAccountNameKey();

    /** @return the account of services that reach the network */
    String getNetworkServiceAccountName();

    /** @return the account of services that stay on this machine */
    String getLocalServiceAccountName();

    /** @return the privileged account */
    String getPrivilegedAccountName();
}
