/*
 * Stores item names with byte sizes in a UTF-8 text file, one "name<TAB>size" line per item, and
 * reads them back. The Builder writes the lines and tallies the count and total size as it goes,
 * so instances it builds answer both without rereading the file. Instances from the public
 * constructor read the file lazily instead, through memoized suppliers. toRestoreRequirements
 * scans a manifest, collecting the names that pass a predicate and summing the sizes plus padding.
 */
package com.elverel.tabadmin.restore;

import static com.google.common.base.Suppliers.memoize;
import static com.google.common.base.Throwables.throwIfUnchecked;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class RestoreManifestOnDisk {

    public static final String SEPARATOR = "\t";
    private final Path m_manifestFile;

    private final Supplier<Long> m_itemCountSupplier;
    private final Supplier<Long> m_diskSpaceRequiredSupplier;

    public RestoreManifestOnDisk(Path manifestFile) {
        m_manifestFile = manifestFile;

        // The first getItemCount call reads the file and counts its lines; memoize caches that
        // result, so later edits to the file are not seen.
        m_itemCountSupplier = memoize(() -> {
            try (Stream<String> lines = Files.lines(m_manifestFile)) {
                return lines.count();
            } catch (IOException ioe) {
                throwIfUnchecked(ioe);
                throw new RuntimeException(ioe);
            }
        });

        m_diskSpaceRequiredSupplier = memoize(() -> {
            try (Stream<Map.Entry<String, Long>> stream = this.entrySetStream()) {
                return stream
                        .map(Map.Entry::getValue)
                        .mapToLong(l -> l)
                        .sum();
            }
        });
    }

    /**
     * Only Builder.build calls this, passing counts it has already tallied, so these instances
     * never read the file for them.
     */
    private RestoreManifestOnDisk(Path manifestFile, long itemCount, long diskSpaceRequired) {
        m_manifestFile = manifestFile;
        m_itemCountSupplier = () -> itemCount;
        m_diskSpaceRequiredSupplier = () -> diskSpaceRequired;
    }

    /**
     * Equality and hash use only the path, so a built instance and a lazily counted instance for
     * the same file are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RestoreManifestOnDisk that = (RestoreManifestOnDisk) o;
        return Objects.equals(m_manifestFile, that.m_manifestFile);
    }

    public long getItemCount() {
        return m_itemCountSupplier.get();
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_manifestFile);
    }

    public long computeDiskSpaceRequired() {
        return m_diskSpaceRequiredSupplier.get();
    }

    /**
     * Each line is parsed only as the stream is consumed, and the stream holds the file open until
     * it is closed, as the disk-space supplier does with try-with-resources. A line with no tab
     * fails with ArrayIndexOutOfBoundsException and a non-numeric size fails with
     * NumberFormatException, both at consumption.
     */
    public Stream<Map.Entry<String, Long>> entrySetStream() {
        try {
            return Files.lines(m_manifestFile).map(RestoreManifestOnDisk::parseLine);
        } catch (IOException ioe) {
            throwIfUnchecked(ioe);
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Example: "a.txt\t42" yields ("a.txt", 42); any fields after the second are ignored.
     */
    private static Map.Entry<String, Long> parseLine(String line) {
        String[] split = line.split(SEPARATOR);
        return new AbstractMap.SimpleEntry<>(split[0], Long.valueOf(split[1]));
    }

    public Path getManifestFile() {
        return m_manifestFile;
    }

    public static Builder builder(Path manifestFile) {
        return new Builder(manifestFile);
    }

    /**
     * Creating a Builder creates or truncates the target file; build or delete must be called to
     * close the writer.
     */
    public static final class Builder {

        private final Path m_targetFile;

        private final PrintWriter m_writer;

        private long m_itemCount = 0;

        private long m_diskSpaceRequired = 0;

        private Builder(Path targetFile) {
            m_targetFile = targetFile;
            try {
                m_writer = new PrintWriter(targetFile.toString(), StandardCharsets.UTF_8.name());
            } catch (IOException ioe) {
                throwIfUnchecked(ioe);
                throw new RuntimeException(ioe);
            }
        }

        /**
         * Example: put("a", 10) then put("b", 5) writes two lines and leaves a count of 2 and a
         * total of 15.
         */
        public Builder put(String name, long size) {
            m_writer.println(String.format("%s%s%d", name, SEPARATOR, size));
            m_itemCount += 1;
            m_diskSpaceRequired += size;
            return this;
        }

        public Builder putAll(Map<String, Long> map) {
            map.forEach((name, size) -> put(name, size));
            return this;
        }

        /**
         * The writer is closed before the delete so no handle stays open; deleteQuietly ignores a
         * failed delete.
         */
        public void delete() {
            m_writer.close();
            FileUtils.deleteQuietly(m_targetFile.toFile());
        }

        /**
         * Closing flushes any buffered lines, so the file is complete before anyone reads the
         * returned instance.
         */
        public RestoreManifestOnDisk build() {
            m_writer.close();
            return new RestoreManifestOnDisk(m_targetFile, m_itemCount, m_diskSpaceRequired);
        }
    }

    /**
     * One predicate decides both the required names and which sizes count, and each counted size
     * is taken unchanged.
     */
    public static RestoreRequirements toRestoreRequirements(Path manifestPath, Predicate<String> filterPredicate, long paddingBytes)
            throws IOException {
        return toRestoreRequirements(
                manifestPath, filterPredicate, RestoreRequirements.withUnchangedFileSize(filterPredicate), paddingBytes);
    }

    /**
     * Starts from paddingBytes and adds the size function's result for every line, not only for
     * required names. Example: lines "a\t10" and "b\t20", a predicate matching a, unchanged sizes
     * and padding 5 give required {a} and space 15. An empty file gives an empty set and just the
     * padding; a repeated name is kept once, but its size counts each time.
     */
    public static RestoreRequirements toRestoreRequirements(Path manifestPath,
                                                            Predicate<String> requiredFilePredicate,
                                                            BiFunction<String, Long, Long> fileSizeFunction,
                                                            long paddingBytes) throws IOException {
        long spaceAccumulator = paddingBytes;
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();
        try (BufferedReader br = Files.newBufferedReader(manifestPath, StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Splitting at the last tab lets a name contain tabs; a line with no tab makes
                // substring throw.
                final String key = line.substring(0, line.lastIndexOf(SEPARATOR));
                final long value = Long.valueOf(line.substring(line.lastIndexOf(SEPARATOR) + 1));
                if (requiredFilePredicate.test(key)) {
                    builder.add(key);
                }
                final long fileSize = fileSizeFunction.apply(key, value);
                spaceAccumulator += fileSize;
            }
        }

        return new RestoreRequirements(builder.build(), spaceAccumulator);
    }


}
