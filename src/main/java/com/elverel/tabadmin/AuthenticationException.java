/*
 * Server exception for failed authentication; TSMErrorHandler throws it on an HTTP 401 response.
 */
package com.elverel.tabadmin;

public class AuthenticationException extends TabadminServerException
{
    public AuthenticationException()
    {
        super();
    }

    public AuthenticationException(String message)
    {
        super(message);
    }
}
