package com.elverel.tabadmin.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build and read zip archives, optionally with each file compressed
 * individually with Zstd and a size manifest stored at the archive root.
 */
public final class ZipCompressor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipCompressor.class);
    // 1MB copy buffer
    private static final int COPY_BUFFER_SIZE_BYTES = 1000000;
    // prioritize speed when doing compression
    private static final int ZIP_COMPRESSION_LEVEL_FASTEST = 1;
    // Used to read the file size metadata: use the default settings
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    // Name of the archive entry that holds the uncompressed file sizes
    private static final String UNCOMPRESSED_SIZES_FILEPATH = "uncompressed_sizes.json";

    /**
     * Chooses how entries are written into the zip container. Each mode decides only the container
     * method; Zstd compression of file contents happens elsewhere.
     */
    public enum CompressionMode {
        UNCOMPRESSED_ZIP,
        DEFLATED_ZIP,
        ZSTD_ZIP;

        public ZipArchiveOutputStream getOutputStream(Path archiveName) throws IOException {
            ZipArchiveOutputStream outputStream;
            // Writing through a seekable channel lets the zip stream go back and fill in each
            // entry's sizes in its local header. Any existing file at this path is truncated and
            // overwritten.
            SeekableByteChannel channel = FileChannel.open(archiveName, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            if (this == UNCOMPRESSED_ZIP) {
                outputStream = new ZipArchiveOutputStream(channel);
                outputStream.setMethod(ZipArchiveOutputStream.STORED);
            } else if (this == DEFLATED_ZIP) {
                outputStream = new ZipArchiveOutputStream(channel);
                outputStream.setLevel(ZIP_COMPRESSION_LEVEL_FASTEST);
            } else if (this == ZSTD_ZIP) {
                // Files are compressed individually by the PipeCompressor before they are put into the archive, so the
                // zipOutputStream stores them as they are and they don't get double compressed.
                outputStream = new ZipArchiveOutputStream(channel);
                outputStream.setMethod(ZipArchiveOutputStream.STORED);
            } else {
                // Not reached by the three declared constants; a new constant must get its own
                // branch here.
                outputStream = null;
            }

            return outputStream;
        }
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private ZipCompressor() { }

    /*
     * Compress the ArchiveSource objects into destArchive
     */
    public static void compress(List<ArchiveSource> sources, Path destArchive, CompressionMode mode) throws IOException {
        // Uses one compression thread, no progress reporting and no telemetry.
        compress(sources, destArchive, mode, 1, (i1, i2) -> {}, (s, f, l) -> {});
    }

    public static void compress(List<ArchiveSource> sources, Path destArchive, CompressionMode mode, BiConsumer<Integer, Integer> progressMonitor, ITelemetryCollector telemetryCollector) throws IOException {
        compress(sources, destArchive, mode, 1, progressMonitor, telemetryCollector);
    }

    /**
     * Every source must exist before any walking starts. Entries are written in sorted
     * relative-path order, so a directory entry such as "a/" comes before "a/b.txt".
     */
    public static void compress(List<ArchiveSource> sources, Path destArchive, CompressionMode mode, int compressionThreadCount, BiConsumer<Integer, Integer> progressMonitor, ITelemetryCollector telemetryCollector) throws IOException {
        validateSources(sources);
        LOGGER.info("Compressing sources {} to {} with mode {}", sources, destArchive, mode);
        Instant start = Instant.now();
        Map<String, File> relativePathToFileMap = getFilesForArchiveSources(sources, mode);
        // Keep track of the size of the original files we are about to compress
        Map<String, Long> uncompressedFileSizeMap = new HashMap<>();
        // Copies run on a worker thread so they can be cancelled when this thread is interrupted
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ZipArchiveOutputStream zipOutputStream = mode.getOutputStream(destArchive);
            // A single compressor is used for all files
            PipeCompressor pipeCompressor = new PipeCompressor(compressionThreadCount)) {
            int processedFiles = 0;
            int totalFiles = relativePathToFileMap.size();
            // The map is a TreeMap, so iteration follows sorted path order and the archive layout
            // is deterministic for the same inputs.
            for (Map.Entry<String, File> fileEntry : relativePathToFileMap.entrySet()) {
                String relativePath = fileEntry.getKey();
                File fileToAdd = fileEntry.getValue();

                LOGGER.debug("Adding {}", relativePath);
                // Progress is reported before the file is written, so the count runs from 1 to
                // totalFiles. For 3 files the calls are (1,3), (2,3), (3,3).
                progressMonitor.accept(++processedFiles, totalFiles);

                ZipArchiveEntry zipArchiveEntry = new ZipArchiveEntry(relativePath);
                // Directory keys end in '/', so they become directory entries, and no data is
                // copied for them.
                zipOutputStream.putArchiveEntry(zipArchiveEntry);
                if (fileToAdd.isFile()) {
                    try (InputStream fileInputStream = new BufferedInputStream(new FileInputStream(fileToAdd))) {
                        copyInterruptibly(executor, getCompressCopyRunnable(mode, fileInputStream, zipOutputStream, pipeCompressor));
                    }
                }
                // The entry must be closed before its compressed size is read below, because the
                // size is only known once all its bytes are written.
                zipOutputStream.closeArchiveEntry();

                // Directories are recorded here as well, so the manifest lists every entry that
                // was added.
                uncompressedFileSizeMap.put(relativePath, fileToAdd.length());
                // In ZSTD_ZIP mode this is the size of the Zstd data stored in the entry, not the
                // original file size.
                telemetryCollector.logFile(relativePath, fileToAdd, zipArchiveEntry.getCompressedSize());
            }
            // When compressing to Zstd, we store a manifest with the uncompressed file sizes.
            if (mode == CompressionMode.ZSTD_ZIP) {
                storeUncompressedFileSizes(zipOutputStream, uncompressedFileSizeMap);
            }
        } finally {
            // Interrupts a copy still running on the worker if the loop failed part way through.
            // Otherwise the worker thread could keep the executor alive.
            executor.shutdownNow();
        }
        LOGGER.info("Total compression time: {} seconds", Duration.between(start, Instant.now()).getSeconds());
    }

    /*
    * Decompress a zip archive into a destination directory.
    */
    public static void decompress(Path sourceArchive, Path destDir) throws IOException {
        // An empty relative path becomes "/" below, so the whole archive is extracted.
        decompressRelativePath(sourceArchive, Paths.get(""), destDir);
    }

    /*
     * Decompress only a particular relative path inside an archive into the destination directory.
     */
    public static void decompressRelativePath(Path sourceArchive, Path relativePathInArchive, Path destination) throws IOException {
        validateArchiveFileExists(sourceArchive);
        // Force the path inside the archive to be absolute
        Path relativePath = Paths.get("/").resolve(relativePathInArchive);
        LOGGER.info("Decompressing relative path {} in archive {} to {}", relativePath, sourceArchive, destination);
        Instant start = Instant.now();

        AtomicBoolean extractedSomething = new AtomicBoolean(false);
        // Copies run on a worker thread so they can be cancelled when this thread is interrupted
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Create a new zip filesystem, but use the zip archive as the root
        try (FileSystem fileSystem = FileSystems.newFileSystem(sourceArchive, (ClassLoader) null);
            // One decompressor is used for all eligible files in the archive
            PipeCompressor pipeCompressor = new PipeCompressor()) {
            // If this path does not exist in the archive, the walk fails with an exception before
            // anything is written.
            Path basePathToExtract = fileSystem.getPath(relativePath.toString());
            Files.walkFileTree(basePathToExtract, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
                    // path of the entry relative to the extraction base
                    Path relativePathForZipEntry = basePathToExtract.relativize(filePath);
                    // The size manifest is not extracted
                    if (relativePathForZipEntry.toString().equals(UNCOMPRESSED_SIZES_FILEPATH)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // The relative path comes from the zip filesystem. It is converted to a string
                    // so it can be resolved against a path on the default filesystem, which will
                    // not resolve a path from another provider.
                    Path targetPath = destination.resolve(relativePathForZipEntry.toString());
                    // A single file extracted into an existing directory keeps its own name
                    if (relativePathForZipEntry.toString().isEmpty() && Files.isDirectory(targetPath)) {
                        targetPath = destination.resolve(filePath.getFileName().toString());
                    }
                    validateInsideDestination(targetPath, filePath, destination);
                    LOGGER.debug("Extracting {} to {}", relativePathForZipEntry, targetPath);
                    // uncompressed archive may contain folders without listing them first
                    java.nio.file.Files.createDirectories(targetPath.getParent());
                    try (InputStream input = new BufferedInputStream(Files.newInputStream(filePath));
                        OutputStream output = new BufferedOutputStream(new FileOutputStream(targetPath.toFile()))) {
                        // Zstd detection reads the first four bytes of each entry. One archive can
                        // therefore mix entries that are Zstd-compressed and entries that are not.
                        copyInterruptibly(executor, getDecompressCopyRunnable(isZstdArchive(filePath), input, output, pipeCompressor));
                    }
                    extractedSomething.set(true);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path filePath, BasicFileAttributes attrs) throws IOException {
                    // For the base directory itself this relativizes to an empty path, so the
                    // target is the destination directory.
                    Path relativePathForZipEntry = basePathToExtract.relativize(filePath);
                    Path targetPath = destination.resolve(relativePathForZipEntry.toString());
                    validateInsideDestination(targetPath, filePath, destination);
                    LOGGER.debug("Creating directory {}", targetPath);
                    Files.createDirectories(targetPath);
                    // Creating a directory counts as extracting something, so extracting an empty
                    // directory does not raise the not-found error below.
                    extractedSomething.set(true);
                    return FileVisitResult.CONTINUE;
                }
            });
        } finally {
            executor.shutdownNow();
        }
        // Checked after the filesystem is closed, so the archive is released even when this
        // throws.
        if (!extractedSomething.get()) {
            throw new FileNotFoundException(String.format("Did not find any relative paths matching %s in archive %s.", relativePath, sourceArchive));
        }
        LOGGER.info("Total decompression time: {} seconds", Duration.between(start, Instant.now()).getSeconds());
    }

    public static void createPartialArchive(Path sourceArchive, List<Path> filesToInclude, Path destinationArchive) throws IOException {
        // Default to normal zip compression
        createPartialArchive(sourceArchive, filesToInclude, destinationArchive, CompressionMode.DEFLATED_ZIP);
    }

    /**
     * Copies selected entries from one archive into a new one. Each entry's content is converted
     * between Zstd and plain data to fit the target mode.
     */
    public static void createPartialArchive(Path sourceArchive, List<Path> filesToInclude, Path destinationArchive, CompressionMode compressionMode) throws IOException {
        validateArchiveFileExists(sourceArchive);
        LOGGER.info("Creating partial archive {} from source archive {}", destinationArchive, sourceArchive);
        Instant start = Instant.now();

        // Step 1: Get list of all entries and which of them to include in the resultant archive
        List<ZipEntry> zipEntriesToInclude = getZipEntriesToInclude(sourceArchive, filesToInclude);

        // Step 2: Open the new archive file for writing, plus the old one for reading
        // Keep track of the uncompressed sizes of the copied entries
        Map<String, Long> uncompressedFileSizeMap = new HashMap<>();
        // Copies run on a worker thread so they can be cancelled when this thread is interrupted
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ZipArchiveOutputStream zipOutputStream = compressionMode.getOutputStream(destinationArchive);
            FileSystem zipFileSystem = FileSystems.newFileSystem(sourceArchive, (ClassLoader) null);
            // One compressor is used for all copied entries
            PipeCompressor pipeCompressor = new PipeCompressor()) {
            // Step 3: Copy across entries that we want to include
            getZipEntries(sourceArchive).values().stream().forEach((sourceZipEntry) -> {
                try {
                    // check if the entry is in the set from step 1
                    if (shouldIncludeZipEntry(sourceZipEntry, zipEntriesToInclude)) {
                        ZipArchiveEntry outputZipEntry = new ZipArchiveEntry(sourceZipEntry.getName());
                        zipOutputStream.putArchiveEntry(outputZipEntry);
                        if (!sourceZipEntry.isDirectory()) {
                            Path sourceFile = zipFileSystem.getPath(sourceZipEntry.getName());
                            try (InputStream input = Files.newInputStream(sourceFile)) {
                                // The Zstd check opens the entry a second time to read its
                                // signature, independently of the input stream used for the copy.
                                copyInterruptibly(executor, getCreatePartialArchiveCopyRunnable(compressionMode, sourceFile, input, zipOutputStream, pipeCompressor));
                            }
                        }
                        uncompressedFileSizeMap.put(sourceZipEntry.getName(), sourceZipEntry.getSize());
                        zipOutputStream.closeArchiveEntry();
                    }
                } catch (IOException e) {
                    // A checked exception cannot leave the forEach lambda, so it is wrapped.
                    // Callers then see a RuntimeException rather than an IOException.
                    throw new RuntimeException(e);
                }
            });
            // When compressing to Zstd, we store a manifest with the uncompressed file sizes.
            if (compressionMode == CompressionMode.ZSTD_ZIP) {
                storeUncompressedFileSizes(zipOutputStream, uncompressedFileSizeMap);
            }
        } finally {
            executor.shutdownNow();
        }
        LOGGER.info("Total time to create partial archive: {} seconds", Duration.between(start, Instant.now()).getSeconds());
    }

    /**
     * Returns the archive entries named in filesToInclude. Entries that are directories later pull
     * in everything beneath them.
     */
    private static List<ZipEntry> getZipEntriesToInclude(Path sourceArchive, List<Path> filesToInclude) throws IOException {
        // Transform all includes into Unix paths so they look like the zip entry names,
        // which always use forward slashes.
        List<String> filesToIncludeStr = filesToInclude.stream()
            .map(path -> path.toString().replace("\\", "/"))
            // ignore the uncompressed_sizes.json file if it appears in input list, we process it separately
            .filter(path -> !path.equals(UNCOMPRESSED_SIZES_FILEPATH))
            .collect(Collectors.toList());
        return new ArrayList<>(getZipEntries(sourceArchive).values()).stream()
            .filter(ze -> filesToIncludeStr.stream()
                .anyMatch(f -> f.equals(ze.getName()) || (f + "/").equals(ze.getName())))
            .collect(Collectors.toList());
    }

    // An entry is included if it matches an included file exactly or lies under an included directory
    private static boolean shouldIncludeZipEntry(ZipEntry inputZipEntry, List<ZipEntry> zipEntriesToInclude) {
        // The source manifest is always excluded, even if it falls under an included directory.
        if (inputZipEntry.getName().equals(UNCOMPRESSED_SIZES_FILEPATH)) {
            return false;
        }
        for (ZipEntry zipEntryToInclude : zipEntriesToInclude) {
            if (!zipEntryToInclude.isDirectory() && inputZipEntry.getName().equals(zipEntryToInclude.getName())) {
                return true;
            }
            // Directory entry names end in '/', so the prefix test includes "logs/a.txt" for
            // "logs/" but not "logs2/a.txt".
            if (zipEntryToInclude.isDirectory() && inputZipEntry.getName().startsWith(zipEntryToInclude.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps entry names to entries. When a manifest is present, each listed entry's size is
     * replaced with the uncompressed size stored in the manifest.
     */
    public static Map<String, ZipEntry> getZipEntries(Path backupPath) throws IOException {
        try (ZipFile zipFile = new ZipFile(backupPath.toString())) {
            Map<String, ZipEntry> entries = zipFile.stream()
                .collect(Collectors.toMap(ZipEntry::getName, Function.identity()));
            // Any file with the magic filename is treated as a manifest which overrides the size the file entry thinks
            // it has as it is stored on disk.
            Optional<ZipEntry> uncompressedSizesEntry = Optional.ofNullable(zipFile.getEntry(UNCOMPRESSED_SIZES_FILEPATH));
            if (uncompressedSizesEntry.isPresent()) {
                // The JSON must be an object of name to number. Any other shape makes this throw,
                // and the archive cannot be listed.
                Map<String, Long> uncompressedSizesMap = OBJECT_MAPPER.readValue(zipFile.getInputStream(uncompressedSizesEntry.get()), new TypeReference<Map<String, Long>>() { });
                for (Map.Entry<String, ZipEntry> entry: entries.entrySet()) {
                    Long uncompressedSize = uncompressedSizesMap.get(entry.getKey());
                    if (uncompressedSize != null) {
                        entry.getValue().setSize(uncompressedSize);
                    } else if (!entry.getKey().equals(UNCOMPRESSED_SIZES_FILEPATH)) {
                        // Entries missing from the manifest keep the size stored in the zip, which
                        // for Zstd entries is the compressed size.
                        LOGGER.warn("The archive entry {} does not have a matching entry in the uncompressed file sizes file. Uncompressed file size estimates may be incorrect.", entry.getKey());
                    }
                }
            }
            return entries;
        }
    }

    public static boolean isZipArchive(Path archive) {
        validateArchiveFileExists(archive);
        // The first four bytes are read as a big-endian int. A file shorter than four bytes, or
        // one that cannot be read, gives 0 and matches none of these.
        int fileSignature = getFileSignature(archive);
        return fileSignature == 0x504B0304 /* local file header */ ||
            fileSignature == 0x504B0506 /* empty archive */ ||
            fileSignature == 0x504B0708 /* spanned archive */;
    }

    /**
     * This does not validate the path first. A missing or unreadable path simply yields false.
     */
    public static boolean isZstdArchive(Path archive) {
        int fileSignature = getFileSignature(archive);
        // Zstd frame magic numbers, read big-endian
        return fileSignature == 0x25B52FFD || fileSignature == 0x28B52FFD;
    }

    // An archive entry must not resolve outside the folder it is extracted into
    private static void validateInsideDestination(Path targetPath, Path entryPath, Path destination) throws IOException {
        if (!targetPath.toAbsolutePath().normalize().startsWith(destination.toAbsolutePath().normalize())) {
            throw new IOException(String.format("Archive entry %s resolves outside of %s", entryPath, destination));
        }
    }

    private static void validateArchiveFileExists(Path archive) {
        // The checks run in order: missing, then directory, then zero length. Each failure throws
        // IllegalArgumentException.
        if (!archive.toFile().exists()) {
            throw new IllegalArgumentException("Supplied archive files does not exist: " + archive);
        } else if (archive.toFile().isDirectory()) {
            throw new IllegalArgumentException("Supplied archive file is a directory: " + archive);
        } else if (archive.toFile().length() == 0) {
            throw new IllegalArgumentException("Supplied archive file is an empty file: " + archive);
        }
    }

    private static Map<String, File> getFilesForArchiveSources(List<ArchiveSource> archiveSources, CompressionMode mode) throws IOException {
        // Sorted by relative path. When two sources produce the same relative path, the later
        // source wins through putAll.
        Map<String, File> allFiles = new TreeMap<>();
        for (ArchiveSource archiveSource : archiveSources) {
            Map<String, File> sourceFiles = new HashMap<>();
            Path archiveSourcePath = Paths.get(archiveSource.getSource());
            Files.walkFileTree(archiveSourcePath, new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (matchesAnyExcludes(dir, archiveSource)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Don't add directory names in relative source root for archive sources
                    if (!isSameDirectoryAsBasePath(dir, archiveSource)) {
                        // The source root itself gets no directory entry. Its subdirectories get
                        // names ending in '/'.
                        sourceFiles.put(getRelativePath(archiveSource, dir.toFile()), dir.toFile());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (!matchesAnyExcludes(file, archiveSource)) {
                        // Timestamps are compared in epoch milliseconds. Files modified after the
                        // cutoff are skipped, but directories are never filtered by time.
                        if (archiveSource.getIncludeBeforeTimestamp().isPresent() && file.toFile().lastModified() > archiveSource.getIncludeBeforeTimestamp().get()) {
                            LOGGER.debug("Skipping {} because it was newer than the backup timestamp of {} ", file.toString(), new Date(archiveSource.getIncludeBeforeTimestamp().get()).toString());
                        } else {
                            sourceFiles.put(getRelativePath(archiveSource, file.toFile()), file.toFile());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // Files that vanish during the walk are skipped. A missing source root or any
                    // other error aborts the whole compression.
                    if (exc instanceof NoSuchFileException && !file.equals(archiveSourcePath)) {
                        LOGGER.info("NoSuchFileException for path {} while walking tree for {}. Skipping subtree.", file.toString(), archiveSourcePath.toString());
                        return FileVisitResult.SKIP_SUBTREE;
                    } else {
                        // fail on other errors, or if the root path doesn't exist
                        throw exc;
                    }
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                private boolean matchesAnyExcludes(Path path, ArchiveSource source) {
                    for (String regex: source.getRecursiveExcludes()) {
                        // Excludes are matched against the file or directory name only, and the
                        // whole name must match the regex. A matching directory drops its entire
                        // subtree.
                        if (path.getFileName().toString().matches(regex)) {
                            return true;
                        }
                    }
                    return false;
                }

                private boolean isSameDirectoryAsBasePath(Path path, ArchiveSource source) {
                    // When no relative dir is set, paths are taken relative to the source itself.
                    Path basePath = source.getRelativeDir().orElse(Paths.get(source.getSource()));
                    return path.toFile().isDirectory() && path.equals(basePath);
                }
            });

            // prefer to use paths from later sources over earlier ones
            allFiles.putAll(sourceFiles);
        }
        // A source file in the archive root with the manifest's name would clash with the generated manifest
        if (mode == CompressionMode.ZSTD_ZIP && allFiles.containsKey(UNCOMPRESSED_SIZES_FILEPATH)) {
            throw new IllegalArgumentException(String.format("The supplied archive sources will result in a file in" +
                "the root of the archive with the name %s, which is not allowed because a file with this name will" +
                "be generated implicitly to store uncompressed file size metadata.", UNCOMPRESSED_SIZES_FILEPATH));
        }
        return allFiles;
    }

    private static String getRelativePath(ArchiveSource source, File file) {
        Path basePath = source.getRelativeDir().orElse(Paths.get(source.getSource()));
        // A source that is a single file maps to its own name. For example, source
        // "/var/x/app.log" becomes "app.log" in the archive root.
        if (file.isFile() && file.toPath().equals(basePath)) {
            return file.getName();
        } else {
            // Backslashes are turned into '/' so the names follow zip conventions on any platform.
            String relativePath = basePath.relativize(file.toPath()).toString().replace("\\", "/");
            if (file.isDirectory()) {
                // directory names need to end with a '/'
                relativePath = relativePath + "/";
            }
            return relativePath;
        }
    }

    private static void storeUncompressedFileSizes(ZipArchiveOutputStream zipOutputStream, Map<String, Long> uncompressedFileSizeMap) throws IOException {
        ZipArchiveEntry uncompressedfileSizeEntry = new ZipArchiveEntry(UNCOMPRESSED_SIZES_FILEPATH);
        zipOutputStream.putArchiveEntry(uncompressedfileSizeEntry);
        // ObjectMapper closes the output stream after writing an object to it. Disable that.
        JsonFactory jf = new JsonFactory();
        // Without this the zip stream would be closed after the JSON is written, and
        // closeArchiveEntry and the final archive write would fail.
        jf.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        ObjectMapper mapper = new ObjectMapper(jf);
        mapper.writerWithDefaultPrettyPrinter().writeValue(zipOutputStream, uncompressedFileSizeMap);
        zipOutputStream.closeArchiveEntry();
    }

    private static int getFileSignature(Path filePath) {
        int fileSignature = 0;
        // Only four bytes are read, whatever the file size.
        try (DataInputStream input = new DataInputStream(Files.newInputStream(filePath))) {
            fileSignature = input.readInt();
        } catch (IOException e) {
            // A file that cannot be read or is too short to hold a signature is not of the requested type
            return fileSignature;
        }
        return fileSignature;
    }

    private static void validateSources(List<ArchiveSource> sources) throws IOException {
        for (ArchiveSource source : sources) {
            // Only existence is checked here. Unreadable paths fail later, during the walk.
            if (!Files.exists(Paths.get(source.getSource()))) {
                throw new FileNotFoundException(source.getSource());
            }
        }
    }

    private static void copyInterruptibly(ExecutorService executor, InterruptibleCopyRunnable copyRunnable) {
        try {
            // The copy runs on a worker thread; if this thread is interrupted while waiting,
            // the copy is stopped by closing its input.
            Future<?> zipFuture = executor.submit(() -> {
                try {
                    copyRunnable.run();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // Blocks until the copy ends. An IOException from the worker arrives here wrapped in
            // an ExecutionException.
            zipFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // This branch also runs when the copy itself failed, not only on interruption.
            LOGGER.info("Interrupted flag received while compressing/uncompressing. Cancelling operation.");

            // Closing the input makes the worker's read fail so that it stops. Both cases then
            // reach the caller as a RuntimeException.
            copyRunnable.interrupt();
            throw new RuntimeException(e);
        }
    }

    private static InterruptibleCopyRunnable getCompressCopyRunnable(CompressionMode compressionMode, InputStream inputStream, OutputStream outputStream, PipeCompressor pipeCompressor) {
        InterruptibleCopyRunnable copyRunnable;
        // In ZSTD_ZIP mode each file is Zstd-compressed on its way into a STORED entry. In the
        // other modes the bytes are copied as they are, and the zip stream applies its own method.
        if (compressionMode == CompressionMode.ZSTD_ZIP) {
            copyRunnable = new InterruptibleCopyRunnable(inputStream, outputStream) {
                @Override
                public void run() throws IOException {
                    pipeCompressor.copyAndCompress(inputStream, outputStream);
                }
            };
        } else {
            copyRunnable = new InterruptibleCopyRunnable(inputStream, outputStream);
        }
        return copyRunnable;
    }

    private static InterruptibleCopyRunnable getDecompressCopyRunnable(boolean inputIsZstdFile, InputStream inputStream, OutputStream outputStream, PipeCompressor pipeCompressor) {
        InterruptibleCopyRunnable copyRunnable;
        if (inputIsZstdFile) {
            copyRunnable = new InterruptibleCopyRunnable(inputStream, outputStream) {
                @Override
                public void run() throws IOException {
                    pipeCompressor.copyAndDecompress(inputStream, outputStream);
                }
            };
        } else {
            copyRunnable = new InterruptibleCopyRunnable(inputStream, outputStream);
        }
        return copyRunnable;
    }

    private static InterruptibleCopyRunnable getCreatePartialArchiveCopyRunnable(CompressionMode compressionMode, Path sourceFile, InputStream input, OutputStream output, PipeCompressor pipeCompressor) {
        InterruptibleCopyRunnable copyRunnable;
        boolean isSourceZstdFile = isZstdArchive(sourceFile);
        // The content is converted only when the source format and the target mode disagree. A
        // Zstd entry going to a plain target is decompressed, a plain entry going to ZSTD_ZIP is
        // compressed, and everything else is copied unchanged.
        if (compressionMode != CompressionMode.ZSTD_ZIP && isSourceZstdFile) {
            copyRunnable = getDecompressCopyRunnable(true, input, output, pipeCompressor);
        } else if (compressionMode == CompressionMode.ZSTD_ZIP && !isSourceZstdFile) {
            copyRunnable = getCompressCopyRunnable(compressionMode, input, output, pipeCompressor);
        } else {
            copyRunnable = new InterruptibleCopyRunnable(input, output);
        }
        return copyRunnable;
    }

    private static class InterruptibleCopyRunnable implements IRunnableThatThrows<IOException> {
        private final InputStream m_input;
        private final OutputStream m_output;
        public InterruptibleCopyRunnable(InputStream input, OutputStream output) {
            this.m_input = input;
            this.m_output = output;
        }
        @Override
        public void run() throws IOException {
            // Copies with a 1,000,000-byte buffer until the input is exhausted. The streams are
            // not closed here; their owners close them.
            IOUtils.copy(m_input, m_output, COPY_BUFFER_SIZE_BYTES);
        }
        public void interrupt() {
            // Only the input is closed, which makes the running copy fail and stop.
            IOUtils.closeQuietly(m_input);
        }
    }

    /**
     * Receives information about each file added to an archive.
     */
    public interface ITelemetryCollector {
        /**
         * Reports a file that was added to the archive.
         *
         * @param relativePath    relative path to the file inside the archive. File separator is '/'
         * @param file    the physical on-disk file.
         * @param compressedSize  the size of the file, within the archive.
         */
        void logFile(String relativePath, File file, long compressedSize);
    }
}
