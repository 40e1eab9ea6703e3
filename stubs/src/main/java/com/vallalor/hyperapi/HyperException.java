// Stand-in for HyperException of the data engine's API (com.vallalor.hyperapi).
package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

/**
 * An error reported by the data engine or its API.
 */
public class HyperException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String m_hint;
    private final ContextId m_contextId;

    /**
     * Wraps an error handle returned by a native call.
     */
    HyperException(Pointer error)
    {
        this("The data engine API reported an error (" + error + ").", "", null, new ContextId(0));
    }

    /**
     * @param message what failed
     * @param hint how to resolve it, or ""
     * @param cause the cause, or null
     * @param contextId identifies the place that raised it
     */
    public HyperException(String message, String hint, Throwable cause, ContextId contextId)
    {
        super(message, cause);
        m_hint = hint;
        m_contextId = contextId;
    }

    /**
     * Returns how to resolve the error, or "".
     */
    public String getHint()
    {
        return m_hint;
    }

    /**
     * Returns the id of the place that raised the error.
     */
    public ContextId getContextId()
    {
        return m_contextId;
    }

    /**
     * Identifies the place in the API that raised an error.
     */
    public static final class ContextId
    {
        private final int m_value;

        /**
         * @param value the place's id
         */
        public ContextId(int value)
        {
            m_value = value;
        }

        @Override
        public String toString()
        {
            return String.format("0x%08x", m_value);
        }
    }
}
