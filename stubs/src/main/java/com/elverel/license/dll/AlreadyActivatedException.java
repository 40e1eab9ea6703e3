// Stand-in for the licence library's (com.elverel.license.dll, native) AlreadyActivatedException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when a trial or product key is already activated.
 */
public class AlreadyActivatedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public AlreadyActivatedException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
