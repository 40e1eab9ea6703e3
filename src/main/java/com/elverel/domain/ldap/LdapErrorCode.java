/*
 * Lists the outcomes of directory operations as error codes, so a DomainException from the
 * directory search service can say which failure occurred.
 */
package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.IErrorCode;

/**
 * Error codes of directory (LDAP) operations.
 */
public enum LdapErrorCode implements IErrorCode {
    /**
     * The constants carry no fields, so only their names set them apart, and reordering them
     * changes each one's ordinal().
     */
    LDAP_SUCCESS,
    LDAP_REFERRAL,
    LDAP_INVALID_CREDENTIALS,
    SSL_HANDSHAKE_EXCEPTION,
    LDAP_FILTER_ERROR,
    LDAP_NO_SUCH_ATTRIBUTE,
    LDAP_SERVER_DOWN,
    LDAP_AUTH_METHOD_NOT_SUPPORTED,
    LDAP_PARTIAL_RESULTS,
    DYNAMIC_BIND_FAILED,
    NO_DOMAIN_CONTROLLERS_FOUND,
    LDAP_SORT_ERROR,
    KERBEROS_CONFIG_MISSING,
    FILE_NOT_FOUND,
    FILE_NOT_READABLE,
    NOT_UNIQUE_USER_SEARCH,
    NOT_UNIQUE_GROUP_SEARCH,
    /** Any other directory failure. */
    LDAP_OTHER
}
