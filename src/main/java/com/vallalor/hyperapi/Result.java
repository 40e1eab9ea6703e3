package com.vallalor.hyperapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.OptionalLong;

/**
 * A Result contains a single (optional) table representing a result set.
 *
 * For example, queries normally return a table as result whereas commands return an empty (no) table.
 *
 * A result can be iterated on with nextRow() and its properties (here the table#TableDefinition) can be inspected.
 * To acess the current value use the get* methods.
 *
 * The use of <a href="https://docs.oracle.com/javase/tutorial/essential/exceptions/tryResourceClose.html">
 * try-with-resources</a> is encouraged wherever possible.
 */
public final class Result implements AutoCloseable {

    private final Charset UTF8_CharSET = Charset.forName("UTF-8");

    private Connection connection; // The connection the result object is attached to.
    private Pointer rowsetHandle; // Handle to underlying rowset object of HAPI
    private ResultSchema schema;
    private OptionalLong affectedRowCount = OptionalLong.empty();
    private Chunk currentChunk;

    private static ZoneId utcTimeZone = ZoneId.of("UTC");

    Result(Connection connection, Pointer rowsetHandle) {
        this.connection = connection;
        this.rowsetHandle = rowsetHandle;

        schema = new ResultSchema(HyperAPI.hyper_rowset_get_table_definition(rowsetHandle));
        // The native count is narrowed to int; a negative value means no count is available and
        // leaves the optional empty.
        int affectedRowCount = (int) HyperAPI.hyper_rowset_get_affected_row_count(rowsetHandle);
        if (affectedRowCount >= 0)
            this.affectedRowCount = OptionalLong.of(affectedRowCount);
    }

    // Returns the name of the get* method which is normally used in combination with this type.
    // The returned name is used in exception messages.
    static String getMatchingGetMethodName(TypeTag type) {
        switch (type) {
            case BOOL:
                return "getBool";
            case SMALL_INT:
                return "getShort";
            case INT:
            case OID:
                return "getInt";
            case BIG_INT:
                return "getLong";
            case NUMERIC:
                // ATTENTION: regardless of the scale
                return "getBigDecimal";
            case DOUBLE:
                return "getDouble";
            case TEXT:
            case VARCHAR:
            case CHAR:
                return "getString";
            case JSON:
                return "getString";
            case BYTES:
                return "getByteArray";
            case DATE:
                return "getLocalDate";
            case INTERVAL:
                return "getInterval";
            case TIME:
                return "getLocalTime";
            case TIMESTAMP:
                return "getLocalDateTime";
            case TIMESTAMP_TZ:
                return "getOffsetDateTime";
            case GEOGRAPHY:
                return "getByteArray";
            default:
                return "getRaw";
        }
    }

    @Override
    protected void finalize() {
        // The finalizer is called when an object is garbage collected. At this point the rowset handle should have
        // already been closed by calling close().
        if (rowsetHandle != null)
            System.err.println("ERROR: Result.finalize called with an existing result handle. Call close() or use try-with-resources.");
    }

    @Override
    public void close() {
        // The chunk is closed before the rowset that produced it.
        closeCurrentChunk();
        closeRowset();
    }

    /**
     * Returns whether the result is open.
     */
    public boolean isOpen() {
        return rowsetHandle != null;
    }

    private void throwIfClosed() {
        if (!isOpen()) {
            // Reached from nextChunk when the rowset is already closed; nextRow itself checks
            // isOpen first and returns false instead.
            throw new InternalError("The result object is closed.");
        }
    }

    /**
     * Returns the schema of the table this result stores.
     */
    public ResultSchema getSchema() {
        return schema;
    }

    /**
     * Returns the number of affected rows. If not available the result will be
     * empty (e.g. for statements which are not INSERT, DELETE or UPDATE).
     */
    public OptionalLong getAffectedRowCount() {
        return affectedRowCount;
    }

    /**
     * Returns the connection this result belongs to.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Returns true if there was a row to advance to, else false. Call this before reading values (use get* methods).
     */
    public boolean nextRow() {
        if (!isOpen()) {
            return false;
        }

        if (currentChunk != null && currentChunk.nextRow()) {
            return true;
        }

        currentChunk = nextChunk();
        if (currentChunk == null) { // No more chunks available
            return false;
        }

        // The new chunk starts before its first row, so recursing advances into it. A chunk with
        // zero rows returns false here and the recursion fetches the next chunk, until one has a
        // row or the rowset is exhausted.
        return nextRow();
    }


    /**
     * Reports whether a column value is null.
     */
    public boolean isNull(int position) {
        return this.currentChunk.isNull(position);
    }

    // The 'expectedSize' parameter is for type checking.
    private Pointer getValue(int position, int expectedSize, SizeByRef sizeByRef) {
        return currentChunk.getValue(position, expectedSize, sizeByRef);
    }


    // The 'expectedSize' parameter is for type checking.
    private Pointer getValue(int position, int expectedSize) {
        return getValue(position, expectedSize, null);
    }


    private IllegalStateException formatTypeViolationException(String methodName, SqlType actualType, Name columnName) {
        return new IllegalStateException("\"" + methodName + "\" cannot be used for column \"" + columnName.getUnescaped() + "\" which is of type "
                + actualType + ".'" + getMatchingGetMethodName(actualType.getTag()) + "()' could be used to read this column.");
    }

    /**
     * Returns the value of the given 0-indexed column as a short.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public short getShort(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            default:
                throw formatTypeViolationException("getShort", sqlType, c.getName());
        }
    }

    /*
     * Technically many types are backed by 4-byte int, like date.
     */
    /**
     * Returns the value of the given 0-indexed column as an int.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public int getInt(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            case INT:
            case OID:
                return getValue(position, 4).getInt(0);
            default:
                throw formatTypeViolationException("getInt", sqlType, c.getName());
        }
    }

    // Technically many types are backed by 8-byte long, like time, timestamp*.
    /**
     * Returns the value of the given 0-indexed column as long.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public long getLong(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            case INT:
            case OID:
                return getValue(position, 4).getInt(0);
            case BIG_INT:
                return getValue(position, 8).getLong(0);
            case NUMERIC:
                BigDecimal value = getNumeric(position);
                // longValue() drops the fractional part, and for values out of long range keeps
                // only the low-order bits.
                return value.longValue();
            default:
                throw formatTypeViolationException("getLong", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a double.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public double getDouble(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            // SMALL_INT, INT and BIG_INT are widened here; OID is not accepted by getDouble,
            // unlike getInt and getLong.
            case SMALL_INT:
                return getValue(position, 2).getShort(0);
            case INT:
                return getValue(position, 4).getInt(0);
            case BIG_INT:
                return getValue(position, 8).getLong(0);
            case NUMERIC:
                return getNumeric(position).doubleValue();
            case DOUBLE:
                return getValue(position, 8).getDouble(0);
            default:
                throw formatTypeViolationException("getDouble", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a String.
     * The returned string will be created from this column by applying
     * a lossy UTF-8 transcoding (where malformed bytes will be replaced
     * with the character U+FFFD).
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public String getString(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case TEXT:
            case VARCHAR:
            case JSON:
                break;
            case CHAR:
                // Check the special case for CHAR(1)
                if (schema.getColumn(position).getType().getInternalOid() == SqlType.HYPER_CHAR1_OID) {
                    int codepoint = getValue(position, 4).getInt(0);
                    return String.valueOf(Character.toChars(codepoint));
                }
                break;
            default:
                throw formatTypeViolationException("getString", sqlType, c.getName());
        }
        SizeByRef sizeByRef = new SizeByRef();
        // Size comes from the native size array, so an empty string yields a zero-length array and
        // "".
        byte[] bytes = getValue(position, 0 /* var size */, sizeByRef).getByteArray(0, sizeByRef.size);
        // Malformed UTF-8 sequences are replaced with U+FFFD by this String constructor rather
        // than raising an error.
        return new String(bytes, UTF8_CharSET);
    }

    /**
     * Returns the value of the given 0-indexed column as a boolean.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public boolean getBool(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case BOOL:
                return getValue(position, 1).getByte(0) != 0;
            default:
                throw formatTypeViolationException("getBool", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a BigDecimal.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public BigDecimal getBigDecimal(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case SMALL_INT:
                return BigDecimal.valueOf(getValue(position, 2).getShort(0));
            case INT:
            case OID:
                return BigDecimal.valueOf(getValue(position, 4).getInt(0));
            case BIG_INT:
                return BigDecimal.valueOf(getValue(position, 8).getLong(0));
            case NUMERIC:
                return getNumeric(position);
            default:
                throw formatTypeViolationException("getBigDecimal", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a byte[].
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public byte[] getByteArray(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case BYTES:
            case GEOGRAPHY:
            {
                SizeByRef sizeByRef = new SizeByRef();
                return getValue(position, 0 /* var size */, sizeByRef).getByteArray(0, sizeByRef.size);
            }
            default:
                throw formatTypeViolationException("getByteArray", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a LocalDate.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public LocalDate getLocalDate(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case DATE:
                return HyperBinary.getLocalDate(getValue(position, 4).getInt(0));
            default:
                throw formatTypeViolationException("getLocalDate", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as an Interval.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public Interval getInterval(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case INTERVAL:
                // An interval is 16 bytes, read as two longs that are passed unchanged to
                // RawInterval in storage order.
                long[] raw = getValue(position, 16).getLongArray(0, 2);
                return new Interval(new Interval.RawInterval(raw[0], raw[1]));
            default:
                throw formatTypeViolationException("getInterval", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a LocalTime.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public LocalTime getLocalTime(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case TIME:
                return HyperBinary.getLocalTime(getValue(position, 8).getLong(0));
            default:
                throw formatTypeViolationException("getLocalTime", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a LocalDateTime.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public LocalDateTime getLocalDateTime(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case TIMESTAMP:
                return HyperBinary.getLocalDateTime(getValue(position, 8).getLong(0));
            default:
                throw formatTypeViolationException("getLocalDateTime", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as a ZonedDateTime.
     *
     * The stored value is interpreted as UTC.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public ZonedDateTime getZonedDateTime(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case TIMESTAMP_TZ:
                // TIMESTAMP_TZ is stored as a UTC instant in the same encoding as TIMESTAMP, so
                // the local date-time is read and then tagged as UTC.
                LocalDateTime value = HyperBinary.getLocalDateTime(getValue(position, 8).getLong(0));
                return value.atZone(utcTimeZone);
            default:
                throw formatTypeViolationException("getZonedDateTime", sqlType, c.getName());
        }
    }

    /**
     * Returns the value of the given 0-indexed column as an OffsetDateTime.
     *
     * The stored value is interpreted as UTC.
     *
     * @throws IllegalStateException if the column is of the wrong SQL type.
     */
    public OffsetDateTime getOffsetDateTime(int position) {
        ResultSchema.Column c = schema.getColumn(position);
        SqlType sqlType = c.getType();
        switch (sqlType.getTag()) {
            case TIMESTAMP_TZ:
                LocalDateTime value = HyperBinary.getLocalDateTime(getValue(position, 8).getLong(0));
                // The offset is always +00:00; no conversion to the JVM's default zone happens.
                return value.atZone(utcTimeZone).toOffsetDateTime();
            default:
                throw formatTypeViolationException("getOffsetDateTime", sqlType, c.getName());
        }
    }

    /*
     * Returns the raw value of the given 0-indexed column.
     */
    public byte[] getRaw(int position) {
        SizeByRef sizeByRef = new SizeByRef();
        // Reads the bytes without any type check, so this works for any column; it goes through
        // currentChunk directly and does not check whether the value is null.
        return currentChunk.getValue(position, 0 /* var size */, sizeByRef).getByteArray(0, sizeByRef.size);
    }

    /**
     * Returns the value of the given 0-indexed column as an Object.
     * This will convert column of the datatype to the corresponding
     * default Java type.
     */
    public Object getObject(int position) {
        Object result;
        // Each case delegates to the typed getter matching getMatchingGetMethodName, so the Java
        // type returned follows that mapping; TIMESTAMP_TZ yields an OffsetDateTime rather than a
        // ZonedDateTime.
        switch (schema.getColumn(position).getTypeTag()) {
            case BOOL:
                result = getBool(position);
                break;
            case SMALL_INT:
                result = getShort(position);
                break;
            case INT:
            case OID:
                result = getInt(position);
                break;
            case BIG_INT:
                result = getLong(position);
                break;
            case NUMERIC:
                result = getBigDecimal(position);
                break;
            case DOUBLE:
                result = getDouble(position);
                break;
            case TEXT:
            case VARCHAR:
            case CHAR:
            case JSON:
                result = getString(position);
                break;
            case BYTES:
            case GEOGRAPHY:
                result = getByteArray(position);
                break;
            case DATE:
                result = getLocalDate(position);
                break;
            case INTERVAL:
                result = getInterval(position);
                break;
            case TIME:
                result = getLocalTime(position);
                break;
            case TIMESTAMP:
                result = getLocalDateTime(position);
                break;
            case TIMESTAMP_TZ:
                result = getOffsetDateTime(position);
                break;
            case UNSUPPORTED:
                result = getRaw(position);
                break;
            default:
                // Raised only for a type tag that none of the cases above handle.
                throw new HyperException("Unsupported type '" + schema.getColumn(position).getTypeTag() + "'.",
                        "See supported types in the API documentation.", null, new HyperException.ContextId(-1912635560));
        }

        return result;
    }

    // Assuming the precondition that we already checked that the type is numeric
    private BigDecimal getNumeric(int position) {
        // Numeric values are an unscaled 8-byte long combined with the column scale: value 12345
        // with scale 2 gives 123.45.
        long value = getValue(position, 8).getLong(0);
        return BigDecimal.valueOf(value, schema.getColumn(position).getType().getScale().orElseThrow(() -> new InternalError("Numeric column without scale.")));
    }

    private Chunk nextChunk() {
        throwIfClosed();
        // The previous chunk must be destroyed before requesting the next one, because its value
        // pointers are no longer used after moving on.
        closeCurrentChunk();
        PointerByReference chunkByRef = new PointerByReference();
        Pointer chunkError = HyperAPI.hyper_rowset_get_next_chunk(rowsetHandle, chunkByRef);
        if (chunkError != null) {
            throw new HyperException(chunkError);
        }

        // A null chunk handle with no error means the rowset is exhausted.
        Pointer chunkHandle = chunkByRef.getValue();
        if (chunkHandle != null) {
            return new Chunk(chunkHandle);
        } else { // Rowset complete
            // Automatically release the result set as soon as possible
            closeRowset();
            return null;
        }
    }

    private void closeRowset() {
        if (rowsetHandle != null) {
            HyperAPI.hyper_close_rowset(rowsetHandle);
            rowsetHandle = null;
            // The schema is dropped with the handle, so getSchema() returns null and typed getters
            // fail once the result is closed, including after iteration reaches the end.
            schema = null;
        }
    }

    private void closeCurrentChunk() {
        if (currentChunk != null) {
            currentChunk.close();
            currentChunk = null;
        }
    }


    private void throwIfInvalidBinary(int position, int expectedSize, int actualSize) {
        // A null field reports a size that differs from the fixed width, so a size mismatch is
        // first checked as null to give the clearer "call isNull() first" error rather than a
        // corrupt-data error.
        if (actualSize != expectedSize) {
            throwIfNull(position);
            throw new HyperException("Invalid binary data for column " + this.schema.getColumn(position).getName()
                    + ": Binary data has the wrong size.", "", null, new HyperException.ContextId(1605147143));
        }
    }

    private void throwIfNull(int position) {
        if (isNull(position)) {
            throw new IllegalStateException("Value is null for column \"" + schema.getColumn(position).getName().getUnescaped()
                    + "\": Cannot call getXXXX for a column value that is null: Call isNull() first.");
        }
    }

    // Holds the field values of the chunk currently being read.
    private class Chunk {
        private Pointer handle;

        private int rowCount = 0;
        private int columnCount = 0;
        private int rowOffset = -1;

        // Get the rowOffset'th row using 'values[rowOffset * columnCount]'.
        // Will be 'null' when chunk is empty
        private Pointer[] values = null;
        private long[] valueSizes = null;
        private byte[] nullFlags = null;

        Chunk(Pointer handle) {
            this.handle = handle;

            LongByReference columnCountByRef = new LongByReference();
            LongByReference rowCountByRef = new LongByReference();
            PointerByReference valuesByRef = new PointerByReference();
            PointerByReference valueSizesByRef = new PointerByReference();
            PointerByReference nullFlagsByRef = new PointerByReference();

            Pointer chunkError = HyperAPI.hyper_rowset_chunk_field_values(handle, columnCountByRef, rowCountByRef, valuesByRef, valueSizesByRef, nullFlagsByRef);
            if (chunkError != null) {
                throw new HyperException(chunkError);
            }

            rowCount = (int) rowCountByRef.getValue();
            columnCount = (int) columnCountByRef.getValue();

            // When either count is zero the arrays stay null, so isNull/getValue on such a chunk
            // would fail; nextRow never positions on a row in that case because rowCount is 0.
            int fieldCount = rowCount * columnCount;
            if (fieldCount > 0) {
                // The native arrays are copied into Java arrays once per chunk, so each field read
                // only indexes Java memory plus the value pointer. The value pointers still point
                // into chunk memory and are only valid until the chunk is destroyed.
                values = valuesByRef.getValue().getPointerArray(0, fieldCount);
                valueSizes = valueSizesByRef.getValue().getLongArray(0, fieldCount);
                nullFlags = nullFlagsByRef.getValue().getByteArray(0, fieldCount);
            }
        }

        boolean nextRow() {
            // Pre-increments the offset and tests the new value: starting at -1, the first call
            // moves to row 0. With rowCount 3 the calls return true for offsets 0, 1, 2 and false
            // at 3; the offset keeps growing afterwards, so callers must stop on the first false.
            return (rowOffset++ + 1) < rowCount;
        }

        boolean isNull(int position) {
            // Values are stored row-major: field (row r, column c) is at r * columnCount + c. With
            // 4 columns, row 2 column 1 is index 9.
            return nullFlags[(rowOffset * columnCount) + position] != 0;
        }

        Pointer getValue(int position, int expectedSize, SizeByRef sizeByRef /* out param */) {
            int offset = (rowOffset * columnCount) + position;
            Pointer value = values[offset];
            int size = (int) valueSizes[offset];
            // An expected size of 0 marks variable-length types (text, bytes, raw), whose length
            // is taken from valueSizes instead of being checked.
            if (expectedSize != 0) {
                throwIfInvalidBinary(position, expectedSize, size);
            }

            if (sizeByRef != null) {
                sizeByRef.size = size;
            }

            return value;
        }

        void close() {
            HyperAPI.hyper_destroy_rowset_chunk(handle);
        }
    }


    /**
     * Out parameter through which Chunk.getValue reports a field's byte length to variable-size
     * readers.
     */
    private class SizeByRef {
        public int size;
    }
}
