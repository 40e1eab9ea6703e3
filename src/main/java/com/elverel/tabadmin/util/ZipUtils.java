package com.elverel.tabadmin.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************
 * This class is intended to abstract the details of working with a the tsbak
 * file away so we don't have to concern ourselves with Zip details.
 * Note: The archive file does *not* have to exist to call most of these
 * methods, in which case they return Optional.empty().
 *****************************************************************************/
public class ZipUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtils.class);

  /**
   * Unpacks the file according to the relative path within the tsbak, into a
   * temp file and returns it..
   * 
   */
  public static Optional<Path> unpackFileFromTsbakFile(Path tsbakFilePath, Path fileInBackup) {
    // Only the last path element names the temp file, so a nested path such as "a/b/c.yml" yields
    // a prefix of "c.yml" and a ".tmp" suffix.
    String fileNameInBackup = fileInBackup.getFileName().toString();
    Path tempTargetPath = null;
    try {
      tempTargetPath = Files.createTempFile(fileNameInBackup, ".tmp");
      Optional<Path> unpackedPath = unpackFileFromTsbakFile(tsbakFilePath, fileInBackup, tempTargetPath);
      // The temp file exists on disk before unpacking, so it is deleted here when nothing was
      // extracted; on success the caller owns it and must delete it.
      if (!unpackedPath.isPresent()) {
        FileUtils.deleteQuietly(tempTargetPath.toFile());
      }
      return unpackedPath;
    } catch (IOException e) {
      // Failure to create the temp file is reported the same way as a missing entry, as an empty
      // result.
      return Optional.empty();
    }
  }

  /**
   * Decompresses the tableau server backup file and extracts the specified
   * relative path, but only if the backup is a regular file and a valid zip
   * archive.
   */
  public static Optional<Path> unpackFileFromTsbakFile(
      Path tsbakFilePath, Path fileInBackup, Path destination) {

    // If backupfile does not exist or is not a valid zip archive, return empty.
    if (!isValidArchive(tsbakFilePath)) {
      // A missing backup and a corrupt one are both logged at info level and both reported as
      // empty.
      LOGGER.info("File {} is not a valid tsbak archive. " +
          "Returning an empty Optional to indicate we didn't find" +
          "the desired file ({}) in the backup.",
          tsbakFilePath, fileInBackup);
      return Optional.empty();
    }

    // The destination is returned only when decompression returns normally; any caught failure
    // yields empty instead.
    try {
      ZipCompressor.decompressRelativePath(tsbakFilePath, fileInBackup, destination);
    } catch (FileNotFoundException e) {
      // Return empty if file not found.
      LOGGER.info("File {} not found in {}", fileInBackup, tsbakFilePath);
      return Optional.empty();
    } catch (IOException exception) {
      // An invalid CEN header is the one failure that escapes as an exception, so callers can tell
      // a charset problem apart from a missing entry.
      if (isInvalidCENHeaderZipException(exception)) {
        throw new UnsupportedTsbakCharsetException(tsbakFilePath, exception);
      } else {
        LOGGER.warn("{} thrown when unpacking file {} from backup {}", exception.getClass(), fileInBackup,
            tsbakFilePath);
        LOGGER.warn("Exception:", exception);
        return Optional.empty();
      }
    }
    return Optional.of(destination);
  }

  /**
   * Any exception while probing, including a runtime one, is reported as "not an archive" rather
   * than propagated.
   */
  private static boolean isValidArchive(Path tsbakFilePath) {
    try {
      return Files.isRegularFile(tsbakFilePath) && ZipCompressor.isZipArchive(tsbakFilePath);
    } catch (Exception e) {
      return false; // Try to handle whatever error.
    }
  }

  /**
   * A function that can throw checked exceptions.
   *
   * @param <I>
   *          The type of the input to the function.
   * @param <O>
   *          The type of the output returned from the function.
   * @param <E>
   *          The type of the exception the function may throw.
   */
  @FunctionalInterface
  public static interface IFunctionThatThrows<I, O, E extends Throwable> {
    O apply(I item) throws E;
  }

  /**
   * A consumer that can throw checked exceptions.
   * 
   * @param <T>
   *          The type of the input to the consumer.
   * @param <E>
   *          The type of the exception the consumer may throw.
   */
  @FunctionalInterface
  public static interface IConsumerThatThrows<T, E extends Throwable> {
    void accept(T item) throws E;
  }

  /**
   * Unpacks a file from a tsbak archive and applies the provided function to
   * it. If backup is a directory and not an archive, the function is applied
   * to the file inside the directory. A file unpacked from an archive is
   * deleted afterwards.
   *
   * @param backupPath
   *          The path of a .tsbak backup zip archive or a folder.
   *
   * @param fileInBackup
   *          The path of the file within the backup that will be unpacked.
   *
   * @param action
   *          A function that is applied to the unpacked file. The function
   *          takes the Path of the extracted file as its input, and returns an
   *          object of type T as its return type.
   * 
   * @return The result of {@code action}. If the file cannot be found in the
   *         backup, a RuntimeException wrapping a FileNotFoundException is
   *         thrown.
   */
  public static <T, E extends Throwable> T withFileFromBackup(Path backupPath, Path fileInBackup,
      IFunctionThatThrows<Path, T, E> action) throws E {
    // These two values are read in the finally block, so they must be set before any step that can
    // throw.
    Optional<Path> extractedPath = Optional.empty();
    boolean deleteFile = false;
    try {
      // A directory backup is read in place and never marked for deletion; only a temp copy
      // unpacked from an archive is removed afterwards.
      if (backupPath.toFile().isDirectory()) {
        Path itemInBackup = backupPath.resolve(fileInBackup);
        if (itemInBackup.toFile().exists()) {
          extractedPath = Optional.of(itemInBackup);
        }
      } else {
        extractedPath = unpackFileFromTsbakFile(backupPath, fileInBackup);
        // This is set even if unpacking fails, but the finally block also requires a present path,
        // so nothing is deleted in that case.
        deleteFile = true;
      }
      if (!extractedPath.isPresent()) {
        throw new FileNotFoundException("Could not find " + fileInBackup + " in backup " + backupPath);
      }
      // Checked exceptions from the action are caught below and wrapped in RuntimeException, so
      // the declared E never reaches the caller as itself.
      return action.apply(extractedPath.get());
    } catch (Exception e) {
      // Checked exceptions are being thrown on behalf of the consumer.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    } finally {
      if (extractedPath.isPresent() && deleteFile)
        try {
          // File.delete reports failure by returning false, which is ignored here, so a copy that
          // is not deleted is not logged.
          extractedPath.get().toFile().delete();
        } catch (Exception e) {
          LOGGER.warn("Failed to delete {}", extractedPath.get());
        }
    }
  }

  /**
   * The same as {@link #withFileFromBackup(Path, Path, IFunctionThatThrows)}
   * but passes in a {@link IConsumerThatThrows} and performs the same work as
   * {@link #withFileFromBackup(Path, Path, IFunctionThatThrows)}.
   */
  public static <E extends Throwable> void withFileFromBackup2(Path backupPath, Path fileInBackup,
      IConsumerThatThrows<Path, E> action) throws E {
    // The null return only adapts the consumer to the function form and is discarded.
    withFileFromBackup(backupPath, fileInBackup, (p) -> {
      action.accept(p);
      return null;
    });
  }

  /**
   * Missing or unreadable archives count as false for the predicate; only the CEN-header case
   * throws.
   */
  private static boolean withZipEntries(Path backupPath, Predicate<Map<String, ZipEntry>> p) {
    Map<String, ZipEntry> entries;
    try {
      entries = ZipCompressor.getZipEntries(backupPath);
    } catch (IOException e) {
      if (isInvalidCENHeaderZipException(e)) {
        throw new UnsupportedTsbakCharsetException(backupPath, e);
      } else {
        // backup file not found or invalid
        return false;
      }
    }
    return p.test(entries);
  }

  /**
   * Determines if the given file exists in the backup
   */
  public static boolean contains(Path backupPath, Path item) {
    // If backupPath is a directory, then not a tsbak, simply return true if the
    // file exists.
    if (backupPath.toFile().isDirectory()) {
      return Files.exists(backupPath.resolve(item));
    } else {

      return withZipEntries(backupPath, (zipEntries) -> {
        // Zip entry names always use '/', so platform separators are converted; a directory entry
        // is stored with a trailing '/', for example "logs/".
        String name = item.toString().replace(File.separatorChar, '/');
        return zipEntries.containsKey(name) || zipEntries.containsKey(name + '/');
      });
    }
  }

  /**
   * Determines if any file whose name starts with the given path exists in the
   * backup
   */
  public static boolean containsPrefix(Path backupPath, Path prefix) {
    // Unlike contains, this never checks for a directory backup, so a directory path falls into
    // the IO-failure branch and returns false.
    return withZipEntries(backupPath, (zipEntries) -> {
      String prefixStr = prefix.toString().replace(File.separatorChar, '/');
      // The match is plain string prefix matching, so a prefix of "log" also matches "logs/a.txt".
      return zipEntries.keySet().stream().anyMatch((entryName) -> entryName.startsWith(prefixStr));
    });
  }

  /************************************************************************
   * Copies a file or directory from within a backup, which is either a
   * directory or a zip file, into the given destination
   ***********************************************************************/
  public static void copyDirectoryFromPossibleArchive(Path backupPath, Path source,
      Path destination) throws IOException {
    Preconditions.checkNotNull(backupPath);
    Preconditions.checkNotNull(source);
    Preconditions.checkNotNull(destination);

    if (backupPath.toFile().isDirectory()) {
      copyFromDirectory(backupPath, source, destination);
    } else {
      copyFromZipFile(backupPath, source, destination);
    }

  }

  /**
   * Check to see if the given zip contains only the files given in
   * expectedFiles, provided as a list of relative path strings
   * 
   * @param expectedFiles
   *          a list of String relative paths before extraction
   * 
   * @param backupPath
   *          The path of a .tsbak backup zip archive
   */
  public static Boolean containsOnlySpecifiedFiles(List<String> expectedFiles, Path backupPath) throws IOException {
    // Any IO failure, including a missing archive, yields false instead of an exception.
    try {
      Map<String, ZipEntry> zipEntryMap = ZipCompressor.getZipEntries(backupPath);
      // Counts must match exactly, so an archive with a separate entry for a directory and for a
      // file inside it needs both listed.
      if (zipEntryMap.size() != expectedFiles.size()) {
        return false;
      }
      for (String expectedFile : expectedFiles) {
        // Each expected name may appear as a file entry or as a directory entry with a trailing
        // "/".
        if (!(zipEntryMap.containsKey(expectedFile) || zipEntryMap.containsKey(expectedFile + "/"))) {
          return false;
        }
      }
      return true;
    } catch (IOException ioex) {
      return false;
    }
  }

  /************************************************************************
   * Copies a file or directory from the file system
   ***********************************************************************/
  private static void copyFromDirectory(Path backupPath, Path source, Path destination)
      throws IOException {

    File sourceFile = backupPath.resolve(source).toFile();
    if (sourceFile.isFile()) {
      FileUtils.copyFile(sourceFile, destination.toFile());
    } else {
      FileUtils.copyDirectory(sourceFile, destination.toFile());
    }
  }

  public static class UnsupportedTsbakCharsetException extends RuntimeException {
    private final Path m_tsbakFilePath;

    public UnsupportedTsbakCharsetException(Path tsbakFilePath, Throwable cause) {
      // The message assumes a CEN header error means entry names were not encoded in UTF-8.
      super("Unsupported charset in tsbak file '" + tsbakFilePath + "'. Recreate using UTF-8.", cause);
      m_tsbakFilePath = tsbakFilePath;
    }

    public Path getTsbakFilePath() {
      return m_tsbakFilePath;
    }
  }

  /**
   * If the given IOException represents a ZipException that is an "invalid CEN
   * header" exception, throw an exception with some extra information, else
   * rethrow the exception.
   */
  public static void checkInvalidZipFormatExceptionAndRethrow(IOException exception,
      Path tsbakPath) {
    if (isInvalidCENHeaderZipException(exception)) {
      throw new UnsupportedTsbakCharsetException(tsbakPath, exception);
    } else {
      Throwables.throwIfUnchecked(exception);
      throw new RuntimeException(exception);
    }
  }

  private static boolean isInvalidCENHeaderZipException(ZipException exception) {
    // Detection relies on the text of the exception message; a ZipException with a null message
    // would throw NullPointerException here.
    return exception.getMessage().contains("invalid CEN header");
  }

  private static boolean isInvalidCENHeaderZipException(IOException exception) {
    return (exception instanceof ZipException) &&
        isInvalidCENHeaderZipException((ZipException) exception);
  }

  /************************************************************************
   * Copies a file or directory from a Zip file
   ***********************************************************************/
  private static void copyFromZipFile(Path backupPath, Path source, Path destination)
      throws IOException {
    try {
      ZipCompressor.decompressRelativePath(backupPath, source, destination);
    } catch (ZipException exception) {
      if (isInvalidCENHeaderZipException(exception)) {
        throw new UnsupportedTsbakCharsetException(backupPath, exception);
      } else {
        throw exception;
      }
    }
  }

  public static void createPartialTsbak(Path tsbakFilePath, Path requiredPath, Path partialPath) {
    try {
      LOGGER.debug("Generating node partial {}", partialPath);
      List<Path> requiredFiles = new ArrayList<Path>();
      // Each line of the required file becomes one relative path, blank lines included.
      try (BufferedReader requiredReader = new BufferedReader(new FileReader(requiredPath.toFile()))) {
        String line;
        while ((line = requiredReader.readLine()) != null) {
          requiredFiles.add(Paths.get(line));
        }
      }
      ZipCompressor.createPartialArchive(tsbakFilePath, requiredFiles, partialPath);
    } catch (IOException ioe) {
      // This call always throws, so IO failures surface as unchecked exceptions.
      ZipUtils.checkInvalidZipFormatExceptionAndRethrow(ioe, tsbakFilePath);
    }
  }
}
