// Stand-in for ResultSchema of the data engine's API (com.vallalor.hyperapi). The table definition
// it reads belongs to the native library, which is not part of this build.
package com.vallalor.hyperapi;

import com.sun.jna.Pointer;

import java.util.List;

/**
 * The columns of a result.
 */
public final class ResultSchema
{
    private final List<Column> m_columns;

    /**
     * Reads the columns of a native table definition.
     *
     * @throws HyperException always, as the API's native library is not available
     */
    ResultSchema(Pointer tableDefinition)
    {
        throw HyperAPI.notAvailable("reading a result's schema");
    }

    /**
     * Returns the 0-indexed column.
     */
    public Column getColumn(int position)
    {
        return m_columns.get(position);
    }

    /**
     * One result column: its name and SQL type.
     */
    public static final class Column
    {
        private final Name m_name;
        private final SqlType m_type;

        Column(Name name, SqlType type)
        {
            m_name = name;
            m_type = type;
        }

        /** Returns the column's name. */
        public Name getName()
        {
            return m_name;
        }

        /** Returns the column's SQL type. */
        public SqlType getType()
        {
            return m_type;
        }

        /** Returns the kind of the column's SQL type. */
        public TypeTag getTypeTag()
        {
            return m_type.getTag();
        }
    }
}
