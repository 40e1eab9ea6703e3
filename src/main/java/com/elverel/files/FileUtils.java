package com.elverel.files;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File system helpers shared by the services.
 */
public final class FileUtils {
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

    private FileUtils() {
    }

    /**
     * Names a service's pipe (a socket file on Linux) under the data directory of a configuration.
     *
     * @param dataDir the data root
     * @param configName the configuration name
     * @param name the pipe's base name
     * @return the pipe name
     */
    public static String formatPipeName(Path dataDir, String configName, String name) {
        // E.g. dataDir /data, config c1 and name svc give /data/c1/pipes/svc.
        return dataDir.resolve(configName).resolve("pipes").resolve(name).toString();
    }

    /**
     * Deletes a file, or a directory with everything in it. A missing path is left alone.
     *
     * @param path the file or directory
     * @throws IOException if an entry cannot be deleted
     */
    public static void deleteDirRecursively(Path path) throws IOException {
        // Checked only once. An entry that disappears before its delete makes Files.delete throw.
        if (!Files.exists(path)) {
            return;
        }
        // Files.walk does not follow symbolic links by default, so a link is deleted rather than
        // its target.
        try (Stream<Path> paths = Files.walk(path)) {
            // Children sort after their parents, so the reverse order deletes them first.
            for (Path entry : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(entry);
            }
        }
    }

    /**
     * Formats a byte count in the largest binary unit that keeps it at least 1, e.g. "1.5 GB".
     *
     * @param bytes the byte count
     * @param roundingMode how the one decimal place is rounded
     * @return the formatted size
     */
    public static String getHumanReadableFileSize(long bytes, RoundingMode roundingMode) {
        BigDecimal size = BigDecimal.valueOf(bytes);
        BigDecimal unit = BigDecimal.valueOf(1024);
        int unitIndex = 0;
        // Dividing by 1024 always terminates in decimal, so divide cannot throw. Stops at PB.
        // Negative counts stay in bytes.
        while (size.compareTo(unit) >= 0 && unitIndex < SIZE_UNITS.length - 1) {
            size = size.divide(unit);
            unitIndex++;
        }
        // E.g. 1,610,612,736 gives "1.5 GB", and 1023 gives "1023.0 B".
        return size.setScale(1, roundingMode).toPlainString() + " " + SIZE_UNITS[unitIndex];
    }
}
