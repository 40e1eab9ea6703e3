package com.elverel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for names built from a point in time.
 */
public final class DateUtils {

    private static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

    private DateUtils() {
    }

    /**
     * @param date the point in time
     * @return the date as a timestamp that sorts by time and is safe in file names
     */
    public static String getTimestamp(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; it formats in the
        // JVM's default time zone.
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(date);
    }
}
