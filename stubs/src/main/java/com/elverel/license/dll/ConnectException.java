// Stand-in for the licence library's (com.elverel.license.dll, native) ConnectException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when the licensing server could not be reached.
 */
public class ConnectException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public ConnectException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
