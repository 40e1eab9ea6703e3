/*
 * Holds a set of required file names and a byte count, and can write both to a text file. Its
 * static factories build the per-entry size functions that
 * RestoreManifestOnDisk.toRestoreRequirements applies while summing space.
 */
package com.elverel.tabadmin.restore;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * A class representing the requirements needed to perform a restore of a backup file.
 *
 * It contains the disk space required for the restore and the set of files that are required.
 */
public class RestoreRequirements {

    public static final String SEPARATOR = "\t";
    private final long m_spaceRequired;

    private final ImmutableSet<String> m_requiredFiles;

    /**
     * copyOf shields this object from later changes to the caller's set and throws
     * NullPointerException on a null name.
     */
    public RestoreRequirements(Set<String> requiredFiles, long spaceRequired) {
        m_spaceRequired = spaceRequired;
        m_requiredFiles = ImmutableSet.copyOf(requiredFiles);
    }

    public long getSpaceRequired() {
        return m_spaceRequired;
    }

    public Set<String> getRequiredFiles() {
        return m_requiredFiles;
    }

    /**
     * Creates or truncates outputPath and writes a header line of the absolute target path, a tab
     * and the space, then one name per line. Example: target /x, space 15 and files {a} give
     * "/x\t15" then "a".
     */
    public Path write(Path outputPath, Path targetPath) throws IOException {
        try (PrintWriter pw = new PrintWriter(outputPath.toString(), StandardCharsets.UTF_8.name())) {
            pw.println(String.format("%s%s%d", targetPath.toAbsolutePath(), SEPARATOR, m_spaceRequired));
            m_requiredFiles.forEach(pw::println);
        }
        return outputPath;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RestoreRequirements that = (RestoreRequirements) o;
        return m_spaceRequired == that.m_spaceRequired &&
                Objects.equals(m_requiredFiles, that.m_requiredFiles);
    }

    @Override public int hashCode() {
        return Objects.hash(m_spaceRequired, m_requiredFiles);
    }

    @Override public String toString() {
        return "RestoreRequirements{" +
                "m_spaceRequired=" + m_spaceRequired +
                ", m_requiredFiles=" + m_requiredFiles +
                '}';
    }

    /**
     * Matching names contribute their size as is; all others contribute 0.
     */
    public static BiFunction<String, Long, Long> withUnchangedFileSize(Predicate<String> filterPredicate) {
        return (key, value) -> {
            if (filterPredicate.test(key)) {
                return value.longValue();
            } else {
                return 0L;
            }
        };
    }

    /**
     * Matching names contribute size times factor, rounded up; all others contribute 0. Example:
     * size 10 with factor 1.25 gives 12.5, which becomes 13.
     */
    public static BiFunction<String, Long, Long> withInflatedFileSize(Predicate<String> filterPredicate, float factor) {
        return (key, value) -> {
            if (filterPredicate.test(key)) {
                return (long) Math.ceil(value.longValue() * factor);
            } else {
                return 0L;
            }
        };
    }

}
