// Stand-in for the licence library's (com.elverel.license.dll, native) RegistrationException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when registration with the licensing server failed.
 */
public class RegistrationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public RegistrationException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
