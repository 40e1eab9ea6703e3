/*
 * Converts a non-negative byte estimate to and from the text form bytes=N, encoded as UTF-8.
 */
package com.elverel.tabadmin.backup;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;

/**
 * Utility class for serializing/deserializing estimates generated for backups.
 */
public class ServiceInstanceBackupEstimateMapper {
    private static final long MIN_ESTIMATE = 0;

    public static byte[] serialize(final long backupEstimate) {
        String estimateAsString = serializeToString(backupEstimate);
        return estimateAsString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Negative estimates are rejected, and 1024 becomes bytes=1024.
     */
    public static String serializeToString(final long backupEstimate) {
        Preconditions.checkArgument(backupEstimate >= MIN_ESTIMATE);
        return String.format("bytes=%d", backupEstimate);
    }

    /**
     * The input must split on = into exactly two parts whose first is bytes: bytes=12 gives 12,
     * while bytes= splits into one part and fails. A non-numeric or negative value also throws an
     * IllegalArgumentException.
     */
    public static long deserialize(final byte[] serializedEstimate) {
        String estimateAsString = new String(serializedEstimate, StandardCharsets.UTF_8);
        String[] parts = estimateAsString.split("=");
        if ((parts.length != 2)
                || (parts[0] == null)
                || !parts[0].equals("bytes")
                ) {
            throw new IllegalArgumentException(estimateAsString);
        }
        long estimate = Long.parseLong(parts[1]);
        Preconditions.checkArgument(estimate >= MIN_ESTIMATE);
        return estimate;
    }
}
