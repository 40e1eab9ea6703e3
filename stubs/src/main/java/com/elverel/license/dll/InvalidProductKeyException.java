// Stand-in for the licence library's (com.elverel.license.dll, native) InvalidProductKeyException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when the product key is not valid.
 */
public class InvalidProductKeyException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public InvalidProductKeyException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
