// Stand-in for the Windows-only native security library's (com.elverel.tabutil.dll) NotAvailable.
package com.elverel.tabutil.dll;

/**
 * Reported when what a call needs is not available: here, the native library itself, which exists
 * only on Windows.
 */
public class NotAvailable extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is not available
     */
    public NotAvailable(String message)
    {
        super(message);
    }
}
