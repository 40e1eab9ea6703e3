// Stand-in for the licence library's (com.elverel.license.dll, native) NoLicenseException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when there is no licence.
 */
public class NoLicenseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public NoLicenseException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
