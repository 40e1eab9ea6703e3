package com.elverel.tabadmin.util;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents a source directory/file to be placed into a zip folder.
 */
public class ArchiveSource implements Comparable<ArchiveSource> {
    /** Where to copy from */
    private String m_source;

    /** The directory to place this in. May be relative to the archive. Null if directly at the root */
    private Path m_relativeDir;

    /** In the case of a directory, files or directories in it that should not be included */
    private List<String> m_recursiveExcludes;

    /**
     * Null means there is no timestamp limit.
     */
    private Long m_includeBeforeTimestamp;

    /**
     * Source and relative dir may be null; only the exclude list is checked.
     */
    public ArchiveSource(String source, Path relativeDir, List<String> recursiveExcludes) {
        Preconditions.checkNotNull(recursiveExcludes);
        m_source = source;
        m_relativeDir = relativeDir;
        m_recursiveExcludes = recursiveExcludes;
        m_includeBeforeTimestamp = null;
    }

    public ArchiveSource(String source, Path relativeDir, List<String> recursiveExcludes, Long timestamp) {
        Preconditions.checkNotNull(recursiveExcludes);
        m_source = source;
        m_relativeDir = relativeDir;
        m_recursiveExcludes = recursiveExcludes;
        m_includeBeforeTimestamp = timestamp;
    }

    /***
     * Constructor which places the source at the root of the archive
     * @param source The file or directory to place
     */
    public ArchiveSource(String source) {
        this(source, null, new ArrayList<String>());
    }

    /**
     * The relative dir, if any, to place the file or directory in
     * @return An optional path
     */
    public Optional<Path> getRelativeDir() {
        return Optional.ofNullable(m_relativeDir);
    }

    /**
     * The absolute or relative path of the file/directory to place in the archive
     * @return The path string
     */
    public String getSource() {
        return m_source;
    }

    /**
     * For directories, gets the list of sub directories or files to exclude in the archive.
     * @return The list of excluded file or directory names
     */
    public List<String> getRecursiveExcludes() {
        return m_recursiveExcludes;
    }

    /**
     * The "include before" timestamp for the source, if any.
     * @return An optional timestamp.
     */
    public Optional<Long> getIncludeBeforeTimestamp() {
        return Optional.ofNullable(m_includeBeforeTimestamp);
    }

    /**
     * The String value is the same as the path string, so that it can be used in a job description
     */
    @Override
    public String toString() {
        return m_source;
    }

    /**
     * Tests that the object with all its contents are equal,
     * not only that the absolute source path or the time are equal.
     */
    @Override
    public boolean equals(final Object other) {
        // Instances are equal only when all four fields are equal, so two sources with the same
        // path but different excludes differ.
        if (other != null && other instanceof ArchiveSource) {
            ArchiveSource archiveSourceOther = (ArchiveSource) other;
            return Objects.equals(m_source, archiveSourceOther.m_source) &&
                   Objects.equals(m_relativeDir, archiveSourceOther.m_relativeDir) &&
                   Objects.equals(m_recursiveExcludes, archiveSourceOther.m_recursiveExcludes) &&
                   Objects.equals(m_includeBeforeTimestamp, archiveSourceOther.m_includeBeforeTimestamp);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the two consistent; the exclude list is mutable,
        // so changing it after the object is put in a hash set breaks lookup.
        return Objects.hash(m_source, m_relativeDir, m_recursiveExcludes, m_includeBeforeTimestamp);
    }

    /**
     * For sorting.
     */
    @Override
    public int compareTo(final ArchiveSource other) {
        // Orders by source only, so this ordering is inconsistent with equals; also throws
        // NullPointerException when a source is null.
        return m_source.compareTo(other.m_source);
    }
}
