// Stand-in for the licence library's (com.elverel.license.dll, native) SubscriptionExpiredException.
package com.elverel.license.dll;

/**
 * Reported by the licence library when the product key's subscription has expired.
 */
public class SubscriptionExpiredException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public SubscriptionExpiredException(String message, int errorCode)
    {
        super(message, errorCode);
    }
}
