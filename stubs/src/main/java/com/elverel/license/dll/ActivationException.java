// Stand-in for the licence library's (com.elverel.license.dll, native) ActivationException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when activation of a product key or trial failed.
 */
public class ActivationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public ActivationException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
