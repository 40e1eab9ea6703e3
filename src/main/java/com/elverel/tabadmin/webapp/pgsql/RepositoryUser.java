package com.elverel.tabadmin.webapp.pgsql;

/**
 * This enum defines all repository users along with the configuration keys holding their
 * user names, enabled status and passwords.
 */
public enum RepositoryUser {
    /**
     * Constants without an enabled key pass null, so getEnabledKey callers must treat null as "no
     * enabled setting" rather than as disabled.
     */
    ADMIN("pgsql.adminusername", null, "pgsql.adminpassword"),
    JDBC("jdbc.username", null, "jdbc.password"),
    READONLY("pgsql.readonly_username", "pgsql.readonly.enabled", "pgsql.readonly_password"),
    REMOTE("pgsql.remote_username", "pgsql.remote.enabled", "pgsql.remote_password"),
    ADMIN_VIEWS("jdbc.admin_views_username", null, "jdbc.admin_views_password"),
    SERVER_ADMIN_VIEWS("jdbc.server_admin_views_username", null, "jdbc.server_admin_views_password");

    private String m_usernameKey;
    private String m_enabledKey;
    private String m_passwordKey;

    /**
     * Constructor.
     *
     * @param usernameKey
     *     The configuration key for the username of the repository user.
     * @param enabledKey
     *     The configuration key for the enabled status of the repository user, or null if
     *     there is none.
     * @param passwordKey
     *     The configuration key for the password of the repository user.
     */
    private RepositoryUser(String usernameKey, String enabledKey, String passwordKey) {
        // Fields are only set here; no setters exist, so each constant's keys stay as declared.
        m_usernameKey = usernameKey;
        m_enabledKey = enabledKey;
        m_passwordKey = passwordKey;
    }

    /**
     * Gets the repository username key.
     *
     * @return
     *     The configuration key for the repository username.
     */
    public String getUsernameKey() {
        return m_usernameKey;
    }

    /**
     * Gets the repository enabled key.
     *
     * @return
     *     The configuration key for the repository user's enabled status, or null if there is none.
     */
    public String getEnabledKey() {
        return m_enabledKey;
    }

    /**
     * Gets the repository password key.
     *
     * @return
     *     The configuration key for the repository user's password.
     */
    public String getPasswordKey() {
        return m_passwordKey;
    }
}
