// Stand-in for the licence library's (com.elverel.license.dll, native) SetupException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when the licensing library could not be initialized.
 */
public class SetupException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public SetupException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
