package com.elverel.service.repository.user;

/**
 * The users of an external repository that the server does not create: its master user. Each names the configuration keys of its user name, password
 * and, where the user can be turned off, its enabled flag.
 */
public enum ExternalRepositoryUser implements IRepositoryUser {
    /**
     * The arguments are the user name key, the enabled key and the password key. The null enabled
     * key means the master user cannot be turned off.
     */
    SUPERUSER("external.service.pgsql.masteruser.username", null, "external.service.pgsql.masteruser.password");

    private final String m_usernameKey;
    private final String m_enabledKey;
    private final String m_passwordKey;

    /**
     * The argument order differs from the getter order in IRepositoryUser; keep both constants and
     * callers in this order.
     */
    ExternalRepositoryUser(String usernameKey, String enabledKey, String passwordKey) {
        m_usernameKey = usernameKey;
        m_enabledKey = enabledKey;
        m_passwordKey = passwordKey;
    }

    @Override
    public String getUsernameKey() {
        return m_usernameKey;
    }

    /**
     * @return the key of the user's enabled flag, or null when the user cannot be turned off
     */
    @Override
    public String getEnabledKey() {
        return m_enabledKey;
    }

    /**
     * @return the key of the user's password
     */
    @Override
    public String getPasswordKey() {
        return m_passwordKey;
    }
}
