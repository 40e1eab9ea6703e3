package com.elverel.service.repository.user;

import com.elverel.tabadmin.webapp.pgsql.RepositoryUser;

/**
 * The users the server itself creates in the repository; each is one of the
 * {@link RepositoryUser}s, whose configuration keys it gives.
 */
public enum StandardRepositoryUser implements IRepositoryUser {
    ADMIN(RepositoryUser.ADMIN),
    /**
     * The constant name differs from its RepositoryUser: APPUSER wraps JDBC.
     */
    APPUSER(RepositoryUser.JDBC),
    READONLY(RepositoryUser.READONLY),
    REMOTE(RepositoryUser.REMOTE),
    ADMIN_VIEWS(RepositoryUser.ADMIN_VIEWS),
    SERVER_ADMIN_VIEWS(RepositoryUser.SERVER_ADMIN_VIEWS);

    /**
     * Every key is delegated, so the keys of these users are defined only in RepositoryUser.
     */
    private final RepositoryUser m_user;

    StandardRepositoryUser(RepositoryUser user) {
        m_user = user;
    }

    @Override
    public String getUsernameKey() {
        return m_user.getUsernameKey();
    }

    /**
     * @return the key of the user's enabled flag, or null when the user cannot be turned off
     */
    @Override
    public String getEnabledKey() {
        return m_user.getEnabledKey();
    }

    /**
     * @return the key of the user's password
     */
    @Override
    public String getPasswordKey() {
        return m_user.getPasswordKey();
    }
}
