/*
 * Builds one zip archive of a service instance's log and configuration files and returns its path.
 * build() reads job parameters from a JSON file, gathers ZipTarget descriptions of what to
 * collect, walks them, and hands each regular file to writeNextEntry. writeNextEntry screens the
 * file by modification time and by its name against the pattern lists, unless it lies under an
 * unfiltered subtree, then copies the whole file or only the slice inside the requested date
 * range. Failures for single files are collected in m_errors and written as errors.txt. m_errors
 * and the lock executor are shared instance state, so one builder should run one build at a time.
 */
package com.elverel.tabadmin.ziplogs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.sun.jna.Platform;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.webapp.asyncjobs.AugmentedZiplogsJobParam;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// TFS 1187625 - Ignore bad formating of arguments (specifically placeholder) in slf4j calls
@SuppressFBWarnings(value = "SLF4J_PLACE_HOLDER_MISMATCH", justification = "TFS 1187625")
public class ServiceInstanceZipLogBuilder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInstanceZipLogBuilder.class);
    /**
     * A file outside the unfiltered subtrees is kept only if its file name, not its full path,
     * matches at least one of these. Unanchored entries can match anywhere in the name, so
     * "log\\." accepts a name like "app.log.1".
     */
    private static final List<String> WHITELISTED_STRINGS = Arrays.asList(
        "\\.conf$", "\\.csv$", "\\.dmp$", "\\.dump",
        "\\.hprof", "\\.htm$", "\\.html$", "\\.json$",
        "\\.log$", "log\\.", "\\.manifest$", "msinfo32.nfo",
        "\\.pg_dump$", "\\.properties$", "\\.sql$", "\\.txt$",
        "\\.xml$", "\\.yaml$", "\\.yml$");
    /**
     * Checked after the whitelist, and a match here wins. Both ends are anchored, so only these
     * exact names are dropped, ignoring case.
     */
    private static final List<String> BLACKLISTED_STRINGS = Arrays.asList(
            "^redis\\.conf$", "^asset_keys\\.yml$");

    // Files matching these may be copied partially, based on the requested date range
    private static final List<String> INCLUSION_STRINGS = Arrays.asList(
            "\\.csv$", "\\.log$", "log\\.", "\\.txt$");

    // Files matching these require a shared read lock while being copied
    private static final List<String> WHITELISTED_READLOCK_STRINGS = Arrays.asList(
            "access\\..*log", "error\\..*log");


    /**
     * Patterns are compiled case-insensitive, and matchesAny uses find(), so a pattern hits any
     * substring unless it has ^ or $ anchors.
     */
    private static List<Pattern> stringsToPatterns(Collection<String> strs)
    {
        return strs.stream().map(str->Pattern.compile(str, Pattern.CASE_INSENSITIVE)).collect(Collectors.toList());
    }

    @VisibleForTesting
    static final List<Pattern> WHITELISTED_PATTERNS = stringsToPatterns(WHITELISTED_STRINGS);;
    @VisibleForTesting
    static final List<Pattern> BLACKLISTED_PATTERNS = stringsToPatterns(BLACKLISTED_STRINGS);;
    @VisibleForTesting
    static final List<Pattern> WHITELISTED_READLOCK_PATTERNS = stringsToPatterns(WHITELISTED_READLOCK_STRINGS);
    @VisibleForTesting
    static final List<Pattern> INCLUSION_PATTERNS = stringsToPatterns(INCLUSION_STRINGS);


    /**
     * Wraps the environment passed to the constructor. It supplies every directory, the identity
     * and the manifest used below.
     */
    protected final TabServiceEnvironment m_serviceEnvironment;
    /**
     * Used only by parse() to read the job parameters.
     */
    protected final ObjectMapper m_mapper;

    /**
     * A TreeMap, so errors.txt lists paths in sorted order, and a second failure for the same path
     * replaces the first. Only build() clears it; collectAndGetServiceLogs() keeps earlier
     * entries, which hasErrors() then still reports.
     */
    private Map<Path, Exception> m_errors = new TreeMap<>();

    /**
     * This is created for each build() or collectAndGetServiceLogs() call and shut down in its
     * finally block. obtainSharedReadLock depends on it being non-null, so it is only valid while
     * one of those methods runs.
     */
    private ExecutorService m_executorForGetLockTimeout = null;



    public ServiceInstanceZipLogBuilder(ServiceEnvironment se)
    {
        m_serviceEnvironment = TabServiceEnvironment.newEnvironment(se);
        m_mapper = new ObjectMapper();
    }


    // If any files lie under a directory contained in the collection returned by this method
    // then these files are always included in the output without any filtering
    protected Collection<Path> getUnfilteredSubtrees(AugmentedZiplogsJobParam params)
    {
        // An empty collection sends every file through the whitelist and blacklist checks;
        // subclasses can return directories to exempt.
        return Collections.emptyList();
    }

    /**
     * Steps run in a fixed order: read params, clear old errors, create the zip, start the lock
     * executor, add logs if allowed, add configuration files, and finally append errors.txt. Each
     * step needs the one before it.
     */
    public Path build() throws IOException
    {
        // A missing or malformed params file throws here, before any output file is created.
        AugmentedZiplogsJobParam params = parse() ;

        Collection<Path> unfilteredSubtrees = getUnfilteredSubtrees(params);

        m_errors.clear();

        Path output = createOutputFile();
        try (ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output.toFile()))))
        {
            // a compression level of 1 means that it will be compressed as much as possible fast
            outputStream.setLevel(Deflater.BEST_SPEED);

            // Used to bound the wait for shared read locks
            m_executorForGetLockTimeout = Executors.newSingleThreadExecutor();

            // Config files below are added whether or not this branch runs.
            if (includeLogFiles())
            {
                Predicate<Path> logPredicate = getLogPredicate(params);
                // Empty when a minimum date is set, otherwise two bounds; writeNextEntry switches
                // between whole-file and ranged copies on that size.
                List<ZonedDateTime> startEndDateTime = getStartAndEndDateTime(params);
                Collection<ZipTarget> inputLogFiles = gatherZiplogLogFileInputs(params);

                addToOutputStream(inputLogFiles, logPredicate, outputStream, unfilteredSubtrees, startEndDateTime);
            }

            // Every file modified at or after the epoch passes, so in practice config files are
            // not screened by date.
            Predicate<Path> configPredicate = atOrAfterTime(Instant.EPOCH);
            Collection<ZipTarget> inputConfigFiles = gatherZiplogConfigFileInputs(params);
            // An empty range list makes writeNextEntry copy each config file whole, with no date
            // slicing.
            addToOutputStream(inputConfigFiles, configPredicate, outputStream, unfilteredSubtrees, new ArrayList<ZonedDateTime>());

            // Must run inside the try so errors.txt is written before the stream is closed.
            processErrors(outputStream);
        }
        finally
        {
            // A null check is needed because opening the output stream can fail before the
            // executor is created. shutdownNow also interrupts a lock request that may still be
            // blocked.
            if (m_executorForGetLockTimeout != null)
            {
                m_executorForGetLockTimeout.shutdownNow();
                // Cleared so obtainSharedReadLock cannot reuse a terminated executor between runs.
                m_executorForGetLockTimeout = null;
            }
        }

        // Runs after the output stream has been closed
        cleanup();

        return output;
    }

    protected boolean includeLogFiles()
    {
        // Logs are collected on instance 0 of a service, or on any ZooKeeper instance whatever its
        // id.
        return m_serviceEnvironment.getIdentity().getInstance().getInstanceId() == 0 ||
               m_serviceEnvironment.getIdentity().getBaseName().equals(ServiceConfiguration.ZOOKEEPER.getServiceName());
    }

    public boolean hasErrors()
    {
        return !m_errors.isEmpty();
    }

    /**
     * A log-only variant that builds fixed parameters in place instead of calling parse(). It
     * sends no unfiltered subtrees, writes no errors.txt, skips cleanup(), and does not clear
     * m_errors.
     */
    public Path collectAndGetServiceLogs() throws IOException
    {
        Path output = createOutputFile();
        AugmentedZiplogsJobParam params =
                new AugmentedZiplogsJobParam(
                        false,
                        false,
                        false,
                        false,
                        LocalDate.now(),
                        null,
                        null,
                        "",
                        "",
                        "",
                        false,
                        "",
                        "node1"
                );

        // Per-file failures still land in m_errors here, but are not written into this archive.
        try (ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output.toFile()))))
        {
            // a compression level of 1 means that it will be compressed as much as possible fast
            outputStream.setLevel(Deflater.BEST_SPEED);

            Predicate<Path> logPredicate = getLogPredicate(params);
            List<ZonedDateTime> startEndDateTime = getStartAndEndDateTime(params);
            Collection<ZipTarget> inputLogFiles = gatherZiplogLogFileInputs(params);

            // Used to bound the wait for shared read locks
            m_executorForGetLockTimeout = Executors.newSingleThreadExecutor();

            addToOutputStream(inputLogFiles, logPredicate, outputStream, new ArrayList<>(), startEndDateTime);
        }
        finally
        {
            if (m_executorForGetLockTimeout != null)
            {
                m_executorForGetLockTimeout.shutdownNow();
                m_executorForGetLockTimeout = null;
            }
        }
        return output;
    }

    /**
     * With a minimum date the list is empty, which means files are copied whole. Otherwise both
     * bounds are read as GMT, and a missing start or end becomes LocalDateTime.MIN or MAX, so the
     * list always has exactly two items.
     */
    private static List<ZonedDateTime> getStartAndEndDateTime(AugmentedZiplogsJobParam params)
    {
        final ZoneId zoneId = ZoneId.of("GMT");

        LocalDate minimumDate = params.getMinimumDate();
        if (minimumDate != null)
        {
            return new ArrayList<ZonedDateTime>();
        }
        else
        {
            LocalDateTime startDate = params.getStartDate();
            LocalDateTime endDate = params.getEndDate();
            ZonedDateTime localStartTime = ZonedDateTime.of(startDate == null ? LocalDateTime.MIN : startDate, zoneId);
            ZonedDateTime localEndTime = ZonedDateTime.of(endDate == null ? LocalDateTime.MAX : endDate, zoneId);
            return Arrays.asList(localStartTime, localEndTime);
        }
    }

    /**
     * Builds the lower bound for the file-level date screen, and a minimum date takes precedence
     * over the start date. For a minimum date, the bound is midnight GMT of that day. A missing
     * start date becomes LocalDateTime.MIN, which lets any file modified at or after that time
     * pass. No upper bound is applied here; writeNextEntry handles the end of the range.
     */
    private static Predicate<Path> getLogPredicate(AugmentedZiplogsJobParam params)
    {
        final ZoneId zoneId = ZoneId.of("GMT");

        Instant instant;
        LocalDate minimumDate = params.getMinimumDate();
        if (minimumDate != null)
        {
            instant = ZonedDateTime.of(minimumDate, LocalTime.MIDNIGHT, zoneId).toInstant();
        }
        else
        {
            LocalDateTime startDateTime = params.getStartDate();
            instant = ZonedDateTime.of(startDateTime == null ? LocalDateTime.MIN : startDateTime, zoneId).toInstant();
        }

        LOGGER.debug("Including log files at or after {}", instant);
        return atOrAfterTime(instant);
    }

    /**
     * Targets that do not exist are skipped with a debug log. A directory target is walked only if
     * recurse is set. A plain file target goes straight to processPathStream.
     */
    private void addToOutputStream(Collection<ZipTarget> inputFiles, Predicate<Path> dateFilter,
                                   ZipOutputStream outputStream, Collection<Path> unfilteredSubtrees, List<ZonedDateTime> startEndDateTime) throws IOException
    {
        for (ZipTarget zt : inputFiles)
        {
            if (!zt.exists())
            {
                LOGGER.debug("{} does not exist, skipping it", zt.sourcePath);
                continue;
            }
            if (zt.isDirectory())
            {
                if (zt.recurse)
                {
                    // Without FOLLOW_LINKS the walk does not descend into symbolically linked
                    // directories.
                    Files.walkFileTree(zt.sourcePath, new FileVisitor<Path>()
                    {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                        {
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                        {
                            // A single path is wrapped in a stream so files found by the walk
                            // share the date and directory filters used for plain file targets.
                            processPathStream(Collections.singletonList(file).stream(), dateFilter, outputStream, zt, unfilteredSubtrees, startEndDateTime);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException
                        {
                            // Returning CONTINUE lets one unreadable entry be logged without
                            // stopping the rest of the walk.
                            LOGGER.info("Failed to visit {}.  Error message {}", file, exc.getMessage());
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
                        {
                            return FileVisitResult.CONTINUE;
                        }
                    });
                }
                else
                {
                    LOGGER.warn("{} is a directory, but recurse=false. Skipping", zt.sourcePath);
                }
            }
            else
            {
                // Plain file targets still pass through the date filter; for example manifest.json
                // is skipped if it was modified before the bound.
                processPathStream(Collections.singletonList(zt.sourcePath).stream(), dateFilter, outputStream, zt, unfilteredSubtrees, startEndDateTime);
            }
        }
    }

    /**
     * Writes one line per failed path, as "path: exception". An IOException here is only logged,
     * so the archive keeps every entry written before it.
     */
    private void processErrors(ZipOutputStream outputStream)
    {
        if (!m_errors.isEmpty())
        {
            try
            {
                ZipEntry entry = new ZipEntry("errors.txt");
                outputStream.putNextEntry(entry);
                // Text uses the platform default charset. The writer is flushed but not closed,
                // because closing it would close the zip stream too.
                final PrintWriter pw = new PrintWriter(new OutputStreamWriter(outputStream));
                for (Map.Entry<Path, Exception> e : m_errors.entrySet())
                {
                    pw.println(e.getKey() + ": " + e.getValue().toString());
                }
                pw.flush();
                outputStream.closeEntry();
            }
            catch (IOException ioe)
            {
                LOGGER.warn("Could not write ziplogs entry for errors.txt: {}", ioe.getMessage());
                LOGGER.trace("Could not write ziplogs entry for errors.txt", ioe);
            }
        }
    }

    private void processPathStream(Stream<Path> stream, Predicate<Path> dateFilter, ZipOutputStream outputStream, ZipTarget zt, Collection<Path> unfilteredSubtrees, List<ZonedDateTime> startEndDateTime)
    {
        // The date predicate runs first, then directories are dropped. zt.filter is passed on to
        // pick the content filter, not the name check.
        stream
            .filter(dateFilter)
            .filter(p->!Files.isDirectory(p))
            .forEach(p->writeNextEntry(outputStream, getRelativePath(zt, p), p, zt.filter, unfilteredSubtrees, startEndDateTime));
    }

    /**
     * Example with the log target: when logRoot is /base/logdir, sourceDir is /base. A file at
     * /base/logdir/sub/a.log relativizes to logdir/sub/a.log, and the "logs" override turns it
     * into logs/logdir/sub/a.log.
     */
    private static Path getRelativePath(ZipTarget zipTarget, Path p)
    {
        // The entry name is relative to sourceDir, optionally placed under relativePathOverride
        Path path = zipTarget.sourceDir.relativize(p);
        if (zipTarget.relativePathOverride.isPresent())
        {
            path = zipTarget.relativePathOverride.get().resolve(path);
        }
        return path;
    }

    /**
     * Decides whether to include a file and how much of it. Empty files are skipped. Next comes
     * the whitelist and blacklist on the file name, unless the file is under an unfiltered
     * subtree. After that a shared lock is taken for access and error logs, and the date range
     * picks either a ranged slice or the whole file. A file that disappears is ignored quietly;
     * any other exception, including a lock timeout, skips the file and is recorded in m_errors.
     */
    private void writeNextEntry(ZipOutputStream outputStream, Path relative, Path absolute, boolean filter, Collection<Path> unfilteredSubtrees, List<ZonedDateTime> startEndDateTime)
    {
        try
        {
            // A file deleted since listing throws NoSuchFileException here, which the handler at
            // the end treats as benign.
            if (Files.size(absolute) == 0)
            {
                LOGGER.debug("{} is empty, skipping it", absolute);
                return;
            }

            String absoluteName = absolute.getFileName().toString();
            // Path.startsWith compares whole name elements, so /a/logs2 is not under /a/logs.
            boolean isFiltered = !unfilteredSubtrees.stream().anyMatch(s -> absolute.startsWith(s));
            if (isFiltered)
            {
                if (!matchesAny(absoluteName, WHITELISTED_PATTERNS))
                {
                    LOGGER.debug("{} is not whitelisted, skipping it", absolute);
                    return;
                }
                if (matchesAny(absoluteName, BLACKLISTED_PATTERNS))
                {
                    LOGGER.debug("{} is blacklisted, skipping it", absolute);
                    return;
                }
            }

            // at this point, the file is generally determined to be allowed to be put in the zip file

            LOGGER.debug("Including file {} as {}", absolute, relative);
            try (SeekableLogFile slf = new SeekableLogFile(absolute.toFile()))
            {
                FileChannel fc = slf.getFileChannel();

                // When taking the lock fails or times out, the exception leaves this try and the
                // file is skipped.
                if (matchesAny(absoluteName, WHITELISTED_READLOCK_PATTERNS))
                {
                    LOGGER.debug("{} requires a shared read lock", absolute);
                    obtainSharedReadLock(fc, absolute);
                }
                else
                {
                    LOGGER.debug("No shared read lock needed for {}", absolute);
                }

                // Stays null unless the binary search ran, which sends the file to the whole-file
                // branch below.
                LogFileBinarySearch.Result result = null;
                // if user filtered on a date range, let's write file partially (based on date)
                if (startEndDateTime.size() == 2 && matchesAny(absoluteName, INCLUSION_PATTERNS))
                {
                    LogFileMetadata metadata = LogFileMetadataFactory.createLogFileMetadata(slf);
                    // A file with no recognizable timestamp format gets no search result and falls
                    // back to the whole-file rule.
                    if (null != metadata.getTimestampParser())
                    {
                        LogFileBinarySearch binarySearch = new LogFileBinarySearch(slf,
                                                                                   startEndDateTime.get(0),
                                                                                   startEndDateTime.get(1),
                                                                                   metadata);
                        result = binarySearch.determinePositions();
                    }
                }

                // at this point, we have the ability to decide if the log should be partially written or full written
                if (result != null)
                {
                    // A search result marked skip writes nothing at all, not even an empty entry.
                    if (!result.shouldSkip())
                    {
                        copyUsingOffset(outputStream, relative, slf, result);
                    }
                }
                else
                {
                    // write the entire file if there is no date range, or if it was last written no later than the end of the range's last day
                    if (startEndDateTime.size()== 0 ||
                        (startEndDateTime.size() == 2 && lastWrittenIsAtOrBefore(absolute, startEndDateTime.get(1))))
                    {
                        copyEntireFile(outputStream, relative, absolute, filter, fc);
                    }
                }
            }
        }
        catch (NoSuchFileException | FileNotFoundException ex)
        {
            // Covers files removed between listing and reading; these are not counted as errors.
            LOGGER.debug("Ignoring {} for ziplogs entry {}: {}", ex.getClass().getSimpleName(), absolute, ex);
        }
        catch (Exception ex)
        {
            LOGGER.warn("Could not write ziplogs entry for {}", absolute, ex);
            m_errors.put(absolute, ex);
        }
    }

    // True if the file was last modified no later than the end of the given day
    private boolean lastWrittenIsAtOrBefore(Path absolute, ZonedDateTime time) throws IOException
    {
        // Inclusive: a file modified exactly at the last nanosecond of the day counts as at or
        // before.
        return !Files.getLastModifiedTime(absolute).toInstant().isAfter(endOfDay(time).toInstant());
    }

    /**
     * The entry is left open; the next putNextEntry or closing the stream closes it.
     */
    private void copyUsingOffset(ZipOutputStream outputStream, Path relative, SeekableLogFile slf, LogFileBinarySearch.Result result) throws IOException
    {
        ZipEntry entry = new ZipEntry(relative.toString());
        outputStream.putNextEntry(entry);

        long startOffset = result.getStartOffset();
        long endOffset = result.getEndOffset();
        slf.transferTo(startOffset, endOffset, outputStream);
    }

    /**
     * When filter is false the bytes are copied unchanged; config targets set it true and the log
     * target sets it false.
     */
    private void copyEntireFile(ZipOutputStream outputStream, Path relative, Path absolute, boolean filter, FileChannel fc) throws IOException
    {
        ZipEntry entry = new ZipEntry(relative.toString());
        outputStream.putNextEntry(entry);

        // Rewinds because earlier reads through the same channel, such as metadata sniffing, may
        // have moved its position.
        fc.position(0L);

        // Left unclosed on purpose, because closing a stream from Channels.newInputStream also
        // closes the channel it wraps.
        InputStream input = new BufferedInputStream(Channels.newInputStream(fc));
        Filters.Filter f = new Filters.NoFilter();
        if (filter)
        {
            f = Filters.getFilterFor(absolute);
        }
        f.filterTo(input, outputStream);
    }

    private ZonedDateTime endOfDay(ZonedDateTime zonedDateTime)
    {
        // Keeps the date and zone and moves the time to the last nanosecond of that day.
        return zonedDateTime.with(LocalTime.of(23,59,59,999999999));
    }

    /**
     * Requests a shared lock over the whole file on the executor thread and waits at most 15
     * seconds. The returned lock is not kept by the caller. On timeout the task is cancelled with
     * interrupt, a RuntimeException is thrown, and writeNextEntry records it. A failed lock
     * attempt reaches the caller as an ExecutionException.
     */
    private FileLock obtainSharedReadLock(FileChannel fc, Path path) throws IOException, InterruptedException, ExecutionException, TimeoutException
    {
        final int TIMEOUT_IN_SECONDS = 15;
        // A NullPointerException occurs here if called outside build() or
        // collectAndGetServiceLogs(), because the executor is null then.
        Future<FileLock> future = m_executorForGetLockTimeout.submit(new Callable<FileLock>() {
           @Override
           public FileLock call() throws Exception
           {
               // Position 0 with length Long.MAX_VALUE covers the whole file, including any bytes
               // appended later; true asks for a shared lock.
               return fc.lock(0, Long.MAX_VALUE, true);
           }
        });

        // These timestamps are used only for the log messages.
        long before = System.currentTimeMillis();
        FileLock lock;
        long after;
        try
        {
            lock = future.get(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        }
        catch (TimeoutException e)
        {
            after = System.currentTimeMillis();
            future.cancel(true);
            String message = "Timed out waiting to obtain a shared read lock for '" + path + "' after " + (after - before) + " ms. Skipped.";
            LOGGER.info(message);
            throw new RuntimeException(message);
        }
        after = System.currentTimeMillis();
        LOGGER.debug("Obtained shared read lock for {} after {} ms", path, after - before);
        return lock;
    }


    @VisibleForTesting
    static boolean matchesAny(String str, List<Pattern> patterns)
    {
        // True if any pattern finds a match anywhere in the string; an empty pattern list gives
        // false.
        return patterns.stream().anyMatch(p->p.matcher(str).find());
    }

    @VisibleForTesting
    static Predicate<Path> atOrAfterTime(Instant time)
    {
        // Inclusive at the bound. A file whose modified time cannot be read is treated as failing
        // the test and is left out.
        return p-> {
            try
            {
                Instant lastModified = Files.getLastModifiedTime(p).toInstant();
                return lastModified.equals(time) || lastModified.isAfter(time);
            }
            catch (IOException ex)
            {
                LOGGER.info("Error reading modified time of {}.  Message: {}", p, ex.getMessage());
                return false;
            }
        };
    }

    @VisibleForTesting
    static Predicate<Path> betweenDatesInclusive(Instant startDate, Instant endDate)
    {
        // Both ends are inclusive, and an unreadable modified time counts as outside the range.
        return p-> {
            try
            {
                Instant lastModified = Files.getLastModifiedTime(p).toInstant();
                return (lastModified.isAfter(startDate) && lastModified.isBefore(endDate)) ||
                       lastModified.equals(startDate) || lastModified.equals(endDate);
            }
            catch (IOException ex)
            {
                LOGGER.info("Error reading modified time of {}.  Message: {}", p, ex.getMessage());
                return false;
            }
        };
    }

    protected AugmentedZiplogsJobParam parse() throws IOException
    {
        // The parameter file is named after the environment's unique name, inside the
        // ziplogsParams folder under the temp directory.
        final Path paramsFile = m_serviceEnvironment.getTempDir().resolve("ziplogsParams")
                                                    .resolve(m_serviceEnvironment.getUniqueName() + ".ziplogsParams.properties");
        // The bytes are decoded with the platform default charset, and the content is then parsed
        // as JSON by the ObjectMapper.
        String serializedParams = new String(Files.readAllBytes(paramsFile));
        return m_mapper.readValue(serializedParams, AugmentedZiplogsJobParam.class);
    }

    protected Path createOutputFile() throws IOException
    {
        // The identity string is used as the prefix, and createTempFile adds a random part to keep
        // the name unique.
        Path output = Files.createTempFile(m_serviceEnvironment.getTempDir(), m_serviceEnvironment.getIdentity().toString(), ".zip");
        if (Platform.isLinux())
        {
            // Limits the archive to owner and group read/write on Linux; other platforms keep the
            // default temp-file permissions.
            Files.setPosixFilePermissions(output, PosixFilePermissions.fromString("rw-rw----"));
        }
        return output;
    }

    protected Collection<ZipTarget> gatherZiplogLogFileInputs(AugmentedZiplogsJobParam params)
    {
        Collection<ZipTarget> rval = new ArrayList<>();
        Path logRoot = m_serviceEnvironment.getLogDir();
        // One recursive target for the whole log directory, with no content filter, placed under
        // "logs" in the archive.
        rval.add((new ZipTarget.Builder(logRoot, logRoot.getParent())).withRelativePathOverride(Paths.get("logs"))
            .withRecurse(true)
            .withFilter(false)
            .build());
        return rval;
    }

    // Also gathers the service's manifest.json
    protected Collection<ZipTarget> gatherZiplogConfigFileInputs(AugmentedZiplogsJobParam params)
    {
        ArrayList<ZipTarget> configFileInputs = new ArrayList<>();

        // Entries are named relative to the parent of the configured configuration root, and
        // content filtering is on for these files.
        configFileInputs.add((new ZipTarget.Builder(m_serviceEnvironment.getConfigDir(), Paths.get(m_serviceEnvironment.getEnvironmentManifest().getRoots().getConfiguration()).getParent()))
            .withRecurse(true)
            .withFilter(true)
            .build());

        // A single non-recursive target; it still has to pass the whitelist, which it does through
        // the ".json$" pattern.
        configFileInputs.add(new ZipTarget(m_serviceEnvironment.getServiceDir().resolve("manifest.json"), m_serviceEnvironment.getServiceDir()));

        return configFileInputs;
    }

    /**
     * Hook for subclasses, called only at the end of a build() that did not throw.
     */
    protected void cleanup()
    {
    }

    /**
     * Describes one source to collect: a file or a directory, how its entry names are formed,
     * whether to recurse into it, and whether its content is filtered.
     */
    protected static class ZipTarget
    {
        // absolute file name, or directory if recurse=true
        public final Path sourcePath;
        // absolute directory path, used to resolve relative zip entries
        public final Path sourceDir;
        // when zip entries are created, this is the "base" directory of the relative names
        public final Optional<Path> relativePathOverride;
        // recurse into sourcePath?
        public final boolean recurse;
        // use default ziplog filters?
        public final boolean filter;

        /**
         * The only way to set the optional override, recursion and filter flags is through
         * Builder.
         */
        private ZipTarget(Path sourcePath, Path sourceDir, Optional<Path> relativePathOverride, boolean recurse, boolean filter)
        {
            this.sourcePath = sourcePath;
            this.sourceDir = sourceDir;
            this.relativePathOverride = relativePathOverride;
            this.recurse = recurse;
            this.filter = filter;
        }

        /**
         * For a single plain file: no override, no recursion and no content filter.
         */
        public ZipTarget(Path sourcePath, Path sourceDir)
        {
            this(sourcePath, sourceDir, Optional.empty(), false, false);
        }

        /**
         * Checked when the archive is built, not when the target is created.
         */
        public boolean exists()
        {
            return Files.exists(sourcePath);
        }

        public boolean isDirectory()
        {
            return Files.isDirectory(sourcePath);
        }

        /**
         * Every option is off by default, so targets built from it do not recurse or filter unless
         * asked.
         */
        public static class Builder
        {
            private final Path m_sourcePath;
            private final Path m_sourceDir;
            private Optional<Path> m_relativePathOverride = Optional.empty();
            private boolean m_recurse = false;
            private boolean m_filter = false;

            public Builder(Path sourcePath, Path sourceDir)
            {
                m_sourcePath = sourcePath;
                m_sourceDir = sourceDir;
            }

            public ZipTarget build()
            {
                return new ZipTarget(m_sourcePath, m_sourceDir, m_relativePathOverride, m_recurse, m_filter);
            }

            public Builder withRelativePathOverride(Path relativePathOverride)
            {
                m_relativePathOverride = Optional.of(relativePathOverride);
                return this;
            }

            public Builder withRecurse(boolean recurse)
            {
                m_recurse = recurse;
                return this;
            }

            public Builder withFilter(boolean filter)
            {
                m_filter = filter;
                return this;
            }
        }
    }
}
