// Stand-in for SqlType of the data engine's API (com.vallalor.hyperapi).
package com.vallalor.hyperapi;

import java.util.OptionalInt;

/**
 * The SQL type of a result column: its kind, the engine's internal type id and, for NUMERIC, its
 * scale.
 */
public final class SqlType
{
    /** The engine's internal type id of CHAR(1), whose values are stored as one code point. */
    static final long HYPER_CHAR1_OID = 1002;

    private final TypeTag m_tag;
    private final long m_internalOid;
    private final OptionalInt m_scale;

    SqlType(TypeTag tag, long internalOid, OptionalInt scale)
    {
        m_tag = tag;
        m_internalOid = internalOid;
        m_scale = scale;
    }

    /**
     * Returns the type's kind.
     */
    public TypeTag getTag()
    {
        return m_tag;
    }

    /**
     * Returns the engine's internal type id.
     */
    public long getInternalOid()
    {
        return m_internalOid;
    }

    /**
     * Returns the scale of a NUMERIC type, else empty.
     */
    public OptionalInt getScale()
    {
        return m_scale;
    }

    @Override
    public String toString()
    {
        return m_scale.isPresent() ? m_tag + "(" + m_scale.getAsInt() + ")" : m_tag.toString();
    }
}
