// Stand-in for Name of the data engine's API (com.vallalor.hyperapi).
package com.vallalor.hyperapi;

import com.google.common.base.Preconditions;

/**
 * A SQL identifier, e.g. a column name. Its string form is the quoted (escaped) identifier.
 */
public final class Name
{
    private final String m_unescaped;

    /**
     * @param unescaped the identifier as written, without quotes
     */
    public Name(String unescaped)
    {
        m_unescaped = Preconditions.checkNotNull(unescaped, "name is null");
    }

    /**
     * Returns the identifier without quotes.
     */
    public String getUnescaped()
    {
        return m_unescaped;
    }

    @Override
    public String toString()
    {
        return "\"" + m_unescaped.replace("\"", "\"\"") + "\"";
    }
}
