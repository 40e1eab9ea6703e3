// Stand-in for the licence library's (com.elverel.license.dll, native) InvalidLicenseTypeException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when the product key is not a key for this server.
 */
public class InvalidLicenseTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public InvalidLicenseTypeException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
