package com.elverel.domain.ldap;

import java.util.UUID;

/**
 * A group found in the directory.
 */
public interface ILdapGroup {

    /** @return the object GUID, or null when the directory has none */
    UUID getGUID();

    /** @return the distinguished name */
    String getDistinguishedName();

    /** @return the email address */
    String getEmail();

    /** @return the description */
    String getDescription();
}
