package com.elverel.domain.user;

import java.util.Objects;

/**
 * Identifies a user by name within a domain and namespace.
 */
public class UserIdentity {
    private final String m_namespace;
    private final String m_domain;
    private final String m_userName;

    /**
     * @param namespace the namespace the domain belongs to; may be empty
     * @param domain the user's domain; may be null when the name is not qualified
     * @param userName the user's name
     */
    public UserIdentity(String namespace, String domain, String userName) {
        m_namespace = namespace;
        m_domain = domain;
        m_userName = userName;
    }

    /**
     * @return the namespace the domain belongs to
     */
    public String getNamespace() {
        return m_namespace;
    }

    /**
     * @return the user's domain, or null
     */
    public String getDomain() {
        return m_domain;
    }

    /**
     * @return the user's name
     */
    public String getUserName() {
        return m_userName;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof check rejects null and also admits subclasses.
        if (!(other instanceof UserIdentity)) {
            return false;
        }
        UserIdentity that = (UserIdentity) other;
        // All three fields count and nulls compare equal, so the same domain and name in another
        // namespace is a different identity.
        return Objects.equals(m_namespace, that.m_namespace) && Objects.equals(m_domain, that.m_domain)
                && Objects.equals(m_userName, that.m_userName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_namespace, m_domain, m_userName);
    }

    @Override
    public String toString() {
        // A null or empty domain prints the bare name, otherwise domain\name, e.g. "corp\jo". The
        // namespace never prints, so identities differing only in namespace look alike.
        return m_domain == null || m_domain.isEmpty() ? m_userName : m_domain + "\\" + m_userName;
    }
}
