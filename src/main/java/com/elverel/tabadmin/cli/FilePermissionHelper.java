package com.elverel.tabadmin.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Creates files that only their owner may read and write.
 */
public final class FilePermissionHelper {

  private static final Set<PosixFilePermission> S_USER_READ_WRITE = PosixFilePermissions.fromString("rw-------");

  private FilePermissionHelper() {}

  /**
   * Creates the file if it does not exist and leaves read and write permission to its owner only.
   *
   * @param path the file
   * @throws IOException if the file cannot be created or its permissions cannot be set
   */
  public static void createFileWithUserReadWriteOnlyPermission(Path path) throws IOException {
    // POSIX file systems get exactly rw-------; others fall back to the java.io.File owner flags.
    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
      if (!Files.exists(path)) {
        // Creating with the permissions keeps the new file from ever being open to others.
        Files.createFile(path, PosixFilePermissions.asFileAttribute(S_USER_READ_WRITE));
      }
      // Also resets the permissions of a file that already existed.
      Files.setPosixFilePermissions(path, S_USER_READ_WRITE);
      return;
    }
    if (!Files.exists(path)) {
      Files.createFile(path);
    }
    File file = path.toFile();
    // Order matters: access is first cleared for everyone and then granted to the owner; reversed,
    // the owner would lose it. The chain stops at the first failed call.
    if (!(file.setReadable(false, false) && file.setReadable(true, true)
        && file.setWritable(false, false) && file.setWritable(true, true))) {
      throw new IOException("Cannot restrict the permissions of " + path);
    }
  }
}
