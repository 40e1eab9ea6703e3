// Stand-in for the Windows-only native security library's (com.elverel.tabutil.dll) base exception.
package com.elverel.tabutil.dll;

/**
 * Base of every error the native security library reports.
 */
public class Exception extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public Exception(String message)
    {
        super(message);
    }
}
