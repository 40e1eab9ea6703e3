package com.elverel.tabadmin.util;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds files and directories, recursively, to a zip stream, while recording
 * the resulting structure as a tree of {@link Dir}.
 * Zip files found along the way are expanded into a directory named after them
 * (without the ".zip" extension).
 * Target paths can be rewritten through a map of leading path prefixes.
 * Without a zip stream, only the structure is built.
 */
public final class AddToZip {
    // Constants.
    private static final String ZIP_EXTENSION = ".zip";
    private static final int BUFFER_SIZE = 4096;

    public final class Dir {
        // The parent, or instead null if we are root.
        private final Dir m_parent;

        // The name of the directory itself, or null if we are root.
        private final String m_name;

        // Children directories.
        private final Map<String, Dir> m_dirs = new HashMap<>();

        // Children files.
        private final Set<String> m_files = new HashSet<>();

        private Dir() {
            m_parent = null;
            m_name = null;
        }

        private Dir(final Dir parent, final String name) {
            m_parent = parent;
            m_name = name;
        }

        /**
         * Add a directory directly under the current directory, or return it if it already exists.
         * @param name The name of the directory to add.
         *             It must NOT have slashes in it.
         * @throws IOException
         */
        private Dir addDirSingle(final String name) throws IOException {
            Dir subDir = m_dirs.get(name);
            if (subDir == null) {
                subDir = new Dir(this, name);
                m_dirs.put(name, subDir);
                // Without a zip stream only the in-memory tree is built and nothing is written.
                if (AddToZip.this.m_zipOutputStream.isPresent()) {
                    String targetName = subDir.getPath() + "/";
                    String rewrittenTargetName = AddToZip.this.rewriteTarget(targetName);
                    s_logger.debug(targetName.equals(rewrittenTargetName) ? "Adding directory \"{}\"" : "Adding directory \"{}\" as \"{}\"",
                                   targetName, rewrittenTargetName);
                    try {
                        // The directory entry name ends with "/", which is how zip marks an entry
                        // as a directory.
                        AddToZip.this.m_zipOutputStream.get().putNextEntry(new ZipEntry(rewrittenTargetName));
                    } catch (ZipException e) {
                        // Two paths can rewrite to the same target, or a nested zip can repeat a
                        // directory, so a duplicate directory entry is tolerated; any other zip
                        // error still propagates.
                        if (!e.getMessage().startsWith("duplicate entry:")) {
                            throw e;
                        }
                        // Ignore a duplicate directory entry exception.
                        s_logger.debug(e.getMessage());
                    }
                }
            }
            return subDir;
        }

        /**
         * Add a directory under the current directory.
         * The path can be a single name or a multi-component path separated by slashes or backslashes;
         * every missing component is created.
         * @param path The path of the directory to add.
         * @throws IOException
         */
        private Dir addDir(final String path) throws IOException {
            final List<String> list = splitPath(path);
            Dir dir = this;
            for (final String entry : list) {
                dir = dir.addDirSingle(entry);
            }
            return dir;
        }

        private void addFileSingle(final String name, final InputStream inputStream) throws IOException {
            // Recorded before writing, so the tree lists the file even if the copy below fails.
            m_files.add(name);
            if (AddToZip.this.m_zipOutputStream.isPresent()) {
                String targetName = (this.getPath().isEmpty() ? "" : this.getPath() + "/") + name;
                String rewrittenTargetName = AddToZip.this.rewriteTarget(targetName);
                s_logger.debug(targetName.equals(rewrittenTargetName) ? "Adding file \"{}\"" : "Adding file \"{}\" as \"{}\"",
                               targetName, rewrittenTargetName);
                // No duplicate handling here: a second file with the same rewritten name makes the
                // zip stream throw.
                AddToZip.this.m_zipOutputStream.get().putNextEntry(new ZipEntry(rewrittenTargetName));
                // The entry is left open; the next putNextEntry closes it.
                ByteStreams.copy(inputStream, AddToZip.this.m_zipOutputStream.get());
            }
        }

        private void addFile(final String path, final InputStream inputStream) throws IOException {
            final List<String> list = splitPath(path);
            // A path made only of separators splits to nothing, and then no file is added.
            final int len = list.size();
            if (len > 0) {
                Dir dir = this;
                // Create all components but the last one as directories.
                for (int i = 0; i < len - 1; i++) {
                    dir = dir.addDirSingle(list.get(i));
                }
                dir.addFileSingle(list.get(len - 1), inputStream);
            }
        }

        private List<String> splitPath(final String path) {
            // Splits on both slash and backslash and drops empty parts, so "a//b\\c/" gives [a, b,
            // c].
            return Arrays.asList(path.split("[\\\\//]")).stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        }

        public Map<String, Dir> getDirs() {
            // Returns the live map, so callers can modify the tree.
            return(m_dirs);
        }

        public Set<String> getFiles() {
            return(m_files);
        }

        /**
         * @return The root-relative path of the directory.
         */
        public String getPath() {
            Deque<String> list = new LinkedList<>();
            Dir dir = this;
            // The root has no parent and adds no name, so the root path is the empty string and a
            // child of root has a path with no leading slash.
            while (dir.m_parent != null) {
                list.addFirst(dir.m_name);
                dir = dir.m_parent;
            }
            // A file directly under root therefore gets just its name as the target name, with no
            // leading slash.
            return String.join("/", list);
        }

        /**
         * @return The indented listing of the files and directories under this directory.
         */
        public List<String> printDeep() {
            final List<String> lines = new ArrayList<>();
            printDeepRecurse(this, "", lines);
            return lines;
        }

        private void printDeepRecurse(final Dir dir, final String indent, final List<String> lines) {
            // Files first, in alphabetical order.
            List<String> files = new ArrayList<String>(dir.getFiles());
            Collections.sort(files);
            for (String name : files) {
                lines.add(indent + name);
            }
            // Then directories, same alphabetical order.
            final Map<String, Dir> subdirs = dir.getDirs();
            List<String> subdirKeys = new ArrayList<String>(subdirs.keySet());
            Collections.sort(subdirKeys);
            for (String name : subdirKeys) {
                lines.add(indent + name + "/");
                printDeepRecurse(subdirs.get(name), indent + "  ", lines);
            }
        }
    }

    private static Logger s_logger = LoggerFactory.getLogger(AddToZip.class);

    // The zip stream, if any.
    private final Optional<ZipOutputStream> m_zipOutputStream;

    // A map of leading target paths to rewrite.
    private final Map<String, String> m_rewriteMap;

    /**
     * Builds the structure of the given file or directory, without writing anything.
     * @param inputFile The file or directory we received.
     * @throws IOException
     */
    public static Dir getFileStructure(final File inputFile) throws IOException {
        // An empty rewrite map leaves every target unchanged.
        return new AddToZip(Optional.empty(), Collections.emptyMap()).addFile("", inputFile);
    }

    /**
     * Includes a file/directory to the specified ZipOutputStream, at the top level.
     * It is included along with everything under it, recursively.
     * @param zipOutputStream Zip stream to which we flush files.
     * @param inputFile Either a file or a directory that we will write included in the zip stream.
     * @throws IOException
     */
    public static Dir addFile(final ZipOutputStream zipOutputStream, final File inputFile) throws IOException {
        return new AddToZip(Optional.of(zipOutputStream), Collections.emptyMap()).addFile("", inputFile);
    }

    /**
     * Includes a file/directory to the specified ZipOutputStream, at the top level.
     * It is included along with everything under it, recursively.
     * @param zipOutputStream Zip stream to which we flush files.
     * @param inputFile Either a file or a directory that we will write included in the zip stream.
     * @param rewriteMap A map whose entries we will use to rewrite possible leading paths of each target.
     * @throws IOException
     */
    public static Dir addFile(final ZipOutputStream zipOutputStream, final File inputFile, final Map<String, String> rewriteMap) throws IOException {
        return new AddToZip(Optional.of(zipOutputStream), rewriteMap).addFile("", inputFile);
    }

    /**
     * Includes a file/directory to the specified ZipOutputStream, under the given root path.
     * It is included along with everything under it, recursively.
     * @param zipOutputStream Zip stream to which we flush files.
     * @param rootPath File root to use for the added ZipEntry. We do accept "nested" paths below it.
     * @param inputFile Either a file or a directory that we will write included in the zip stream.
     * @throws IOException
     */
    public static Dir addFile(final ZipOutputStream zipOutputStream, final String rootPath, final File inputFile) throws IOException {
        return new AddToZip(Optional.of(zipOutputStream), Collections.emptyMap()).addFile(rootPath, inputFile);
    }

    /**
     * Includes a file/directory to the specified ZipOutputStream, under the given root path.
     * It is included along with everything under it, recursively.
     * @param zipOutputStream Zip stream to which we flush files.
     * @param rootPath File root to use for the added ZipEntry. We do accept "nested" paths below it.
     * @param inputFile Either a file or a directory that we will write included in the zip stream.
     * @param rewriteMap A map whose entries we will use to rewrite possible leading paths of each target.
     * @throws IOException
     */
    public static Dir addFile(final ZipOutputStream zipOutputStream, final String rootPath, final File inputFile, final Map<String, String> rewriteMap) throws IOException {
        return new AddToZip(Optional.of(zipOutputStream), rewriteMap).addFile(rootPath, inputFile);
    }

    private AddToZip(final Optional<ZipOutputStream> zipOutputStream, final Map<String, String> rewriteMap) {
        m_zipOutputStream = zipOutputStream;
        m_rewriteMap = rewriteMap;
    }

    private Dir addFile(final String path, final File inputFile) throws IOException {
        Dir dir = new Dir();
        // An empty root path splits to nothing, so the input is placed directly under the root.
        Dir subDir = dir.addDir(path);
        addFileRecurse(inputFile, subDir);
        return dir;
    }

    private void addFileRecurse(final File inputFile, final Dir dir) throws IOException {
        // The name to use to store the file in the resulting zip.
        final String inputFileName = inputFile.getName();

        if (inputFile.isDirectory()) {
            // This is a directory.
            final Dir subDir = dir.addDir(inputFileName);
            // listFiles returns null if the directory cannot be read, and then this loop throws
            // NullPointerException.
            for (File subFile : inputFile.listFiles()) {
                addFileRecurse(subFile, subDir);
            }
        } else if (inputFileName.endsWith(ZIP_EXTENSION)) {
            // A single file which happens to be a zip archive.
            // We interpret it as a collection of files, meaning we add a hierarchy layer by default.
            String nameMinusExtension = inputFileName.substring(0, inputFileName.length() - ZIP_EXTENSION.length());
            // The zip file itself is not stored; its contents go under a directory named without
            // ".zip", for example "logs.zip" becomes "logs/".
            addZippedFileRecurse(inputFile, nameMinusExtension, dir);
        } else {
            // A single file.
            try (final InputStream inputStream = Files.newInputStream(inputFile.toPath())) {
                dir.addFile(inputFileName, inputStream);
            }
        }
    }

    private void addZippedFileRecurse(final File inputFile, final String inputFileName, final Dir dir) throws IOException {
        // The content of the zip goes into a directory named after it.
        final Dir subDir = dir.addDir(inputFileName);
        try (ZipFile zipFile = new ZipFile(inputFile.getAbsolutePath())) {

            for (final Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                final ZipEntry entry = e.nextElement();
                // Entry names can contain slashes; addDir and addFile create every intermediate
                // directory.
                final String entryName = entry.toString();

                // We are treating zipped files as directories,
                // and expand nested zip files recursively.
                if (entry.isDirectory()) {
                    subDir.addDir(entryName);
                } else if (entryName.endsWith(ZIP_EXTENSION)) {
                    // A nested zip is extracted to a temporary file, then expanded.
                    final String nameMinusExtension = entryName.substring(0, entryName.length() - ZIP_EXTENSION.length());
                    // ZipFile needs a file on disk, so a nested zip is first copied out to a
                    // temporary file.
                    final File tempOutputFile = File.createTempFile("tempFile-", ZIP_EXTENSION);
                    s_logger.debug("Extracting zipped entry \"{}\" in file \"{}\" to \"{}\")", entryName, inputFile.getAbsolutePath(), tempOutputFile.getAbsolutePath());
                    try {
                        copyStreamToFile(zipFile.getInputStream(entry), tempOutputFile);
                        addZippedFileRecurse(tempOutputFile, nameMinusExtension, subDir);
                    } finally {
                        // Deleted even when expansion fails; the temporary name never reaches the
                        // tree, because the name without extension is passed instead.
                        FileUtils.deleteQuietly(tempOutputFile);
                    }
                } else {
                    // The entryName is a path relative to the zip file containing it.
                    try (InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry))) {
                        subDir.addFile(entryName, inputStream);
                    }
                }
            }
        }
    }

    /**
     * Go through all of the rewrite entries we know of, in an arbitrary order.
     * This does mean that you had better set rewrites so that there is no prefix overlap.
     * @param target The target we are trying to rewrite.
     */
    private String rewriteTarget(String target) {
        // Every matching key is applied one after another, so overlapping prefixes can rewrite a
        // target twice, in hash order; for example, with a→b and b→c, "a/x" may end up as "c/x".
        for (final Map.Entry<String, String> entry : m_rewriteMap.entrySet()) {
            final String key = entry.getKey();
            if (target.startsWith(key)) {
                target = entry.getValue() + target.substring(key.length());
            }
        }
        return target;
    }

    /**
     * Closes the given input stream as well.
     */
    private static void copyStreamToFile(final InputStream inputStream, final File outputFile) throws IOException {
        try (
                final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile), BUFFER_SIZE);) {
            ByteStreams.copy(bufferedInputStream, bufferedOutputStream);
        }
    }
}
