// Stand-in for TypeTag of the data engine's API (com.vallalor.hyperapi).
package com.vallalor.hyperapi;

/**
 * The kinds of SQL type a result column can have.
 */
public enum TypeTag
{
    UNSUPPORTED,
    BOOL,
    SMALL_INT,
    INT,
    BIG_INT,
    NUMERIC,
    DOUBLE,
    OID,
    BYTES,
    TEXT,
    VARCHAR,
    CHAR,
    JSON,
    DATE,
    INTERVAL,
    TIME,
    TIMESTAMP,
    TIMESTAMP_TZ,
    GEOGRAPHY
}
