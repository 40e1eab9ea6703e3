package com.elverel.domain.ldap;

import java.util.UUID;

/**
 * A user found in the directory.
 */
public interface ILdapUser {

    /** @return the object GUID, or null when the directory has none */
    UUID getGUID();

    /** @return the display name */
    String getDisplayName();

    /** @return the distinguished name */
    String getDistinguishedName();

    /** @return the email address */
    String getEmail();

    /** @return the JPEG photo */
    byte[] getJpegPhoto();

    /** @return the thumbnail photo */
    byte[] getThumbnailPhoto();

    /** @return the account name */
    String getUsername();

    /** @return the user principal name */
    String getUniqueIdentifier();
}
