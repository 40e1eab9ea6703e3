// Stand-in for Interval of the data engine's API (com.vallalor.hyperapi).
package com.vallalor.hyperapi;

/**
 * An SQL interval value, as read from a result.
 */
public final class Interval
{
    private final RawInterval m_raw;

    /**
     * @param raw the value's 16 stored bytes
     */
    public Interval(RawInterval raw)
    {
        m_raw = raw;
    }

    @Override
    public String toString()
    {
        return "Interval[" + m_raw.m_low + ", " + m_raw.m_high + "]";
    }

    /**
     * An interval's stored form: two 64-bit words in storage order.
     */
    public static final class RawInterval
    {
        private final long m_low;
        private final long m_high;

        /**
         * @param low the first stored word
         * @param high the second stored word
         */
        public RawInterval(long low, long high)
        {
            m_low = low;
            m_high = high;
        }
    }
}
