// Stand-in for the licence library's (com.elverel.license.dll, native) ProductKeyAlreadyActivatedException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when the product key is already activated.
 */
public class ProductKeyAlreadyActivatedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public ProductKeyAlreadyActivatedException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
