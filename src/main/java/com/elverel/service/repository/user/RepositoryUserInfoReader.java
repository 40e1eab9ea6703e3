package com.elverel.service.repository.user;

import com.google.common.base.Preconditions;
import com.vallalor.core.config.IAppConfig;
import com.elverel.service.repository.RepositoryFlavor;

/**
 * Reads what the configuration says about the repository's users.
 */
public class RepositoryUserInfoReader {

    private final IAppConfig m_appConfig;

    /**
     * @param appConfig the configuration to read
     */
    public RepositoryUserInfoReader(IAppConfig appConfig) {
        m_appConfig = Preconditions.checkNotNull(appConfig, "appConfig is null");
    }

    /**
     * @param user a repository user
     * @return its settings
     */
    public IBasicRepositoryUserInfo getUserInfo(IRepositoryUser user) {
        // The name is read once, at this call. The returned info keeps it and does not see later
        // configuration changes.
        String username = m_appConfig.getString(user.getUsernameKey());
        // IBasicRepositoryUserInfo has a single method, so a lambda implements it.
        return () -> username;
    }

    /**
     * The role names of the users are the same on every kind of PostgreSQL service, so the flavor
     * changes nothing.
     *
     * @param user a repository user
     * @param flavor the kind of service the repository runs on
     * @return its settings
     */
    public IBasicRepositoryUserInfo getUserInfoForFlavor(IRepositoryUser user, RepositoryFlavor flavor) {
        // The flavor is ignored; the result is always that of getUserInfo.
        return getUserInfo(user);
    }
}
