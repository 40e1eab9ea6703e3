package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;

/**
 * Searches the directory the server's identity store names. Failures are {@link DomainException}s
 * with an {@link LdapErrorCode}.
 */
public interface ILdapSearchService {

    /**
     * @param searchString an account name, principal name or distinguished name; empty only tests
     *        the connection
     * @return the user, or null when none matches
     */
    ILdapUser findUser(String searchString);

    /**
     * Same as {@link #findUser}, but binds as the given account instead of the configured one.
     */
    ILdapUser findUserUsingCredentials(String username, String password, String searchString);

    /**
     * @param searchString a group name or distinguished name
     * @return the group, or null when none matches
     */
    ILdapGroup findGroup(String searchString);

    /**
     * @param searchString a group name or distinguished name
     * @return the number of users in the group and in the groups nested in it
     */
    long countNestedUsersInGroup(String searchString);
}
