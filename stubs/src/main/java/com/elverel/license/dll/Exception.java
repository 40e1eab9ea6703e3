// Stand-in for the licence library's (com.elverel.license.dll, native) base exception. The
// library itself is not in this build: its stand-in only ever refuses, with these exceptions.
package com.elverel.license.dll;

/**
 * Base of every error the licence library reports. It carries the library's numeric error code;
 * {@link ErrorCodeEnum} names the codes.
 */
public class Exception extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int m_errorCode;

    /**
     * @param message what failed
     * @param errorCode the library's error code, one of {@link ErrorCodeEnum}
     */
    public Exception(String message, int errorCode)
    {
        super(message);
        m_errorCode = errorCode;
    }

    /**
     * Returns the library's numeric error code.
     */
    public int GetErrorCode()
    {
        return m_errorCode;
    }
}
