package com.elverel.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * The JSON reader and writer the services share. Failures are rethrown unchecked.
 */
public final class Json
{
    /**
     * Used only for reading. Both mappers are shared by every thread and must not be reconfigured
     * once created.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();
    /**
     * Kept apart from the reading mapper so that turning on indentation cannot affect reads.
     */
    private static final ObjectMapper s_prettyMapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Static helpers only; no instances.
     */
    private Json()
    {
    }

    /**
     * @param input the JSON stream
     * @param type the type to read
     * @return the value read
     */
    public static <T> T readValue(InputStream input, Class<T> type)
    {
        try {
            // By Jackson's default the input stream is closed once the value is read, so the
            // caller cannot read on from it.
            return s_mapper.readValue(input, type);
        } catch (IOException e) {
            // The IOException becomes the cause; no message of its own is added.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param json the JSON text
     * @param type the type to read
     * @return the value read
     */
    public static <T> T readValue(String json, Class<T> type)
    {
        try {
            return s_mapper.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param value the value to write
     * @return the value as indented JSON text
     */
    public static String writePrettyValue(Object value)
    {
        try {
            return s_prettyMapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param output the stream the indented JSON is written to
     * @param value the value to write
     */
    public static void writePrettyValue(OutputStream output, Object value)
    {
        try {
            // By Jackson's default the output stream is closed after writing, so nothing more can
            // be written to it.
            s_prettyMapper.writeValue(output, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
