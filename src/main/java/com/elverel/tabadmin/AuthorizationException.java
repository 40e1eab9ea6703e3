/*
 * Server exception for refused access, carrying the raw body of a non-JSON 403.
 */
package com.elverel.tabadmin;

public class AuthorizationException extends TabadminServerException
{
    public AuthorizationException(String message)
    {
        super(message);
    }
}
