package com.elverel.tabadmin.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigurationFileServiceHelper {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ConfigurationFileServiceHelper.class);

    private ConfigurationFileServiceHelper() {
        // no instance
    }

    /**
     * Compute the SHA-256 hash of the given File.
     * @param file
     * @return the hash as a hex string
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static String computeHash(File file) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[8192];
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        // The length is read once, so bytes appended after this point are not hashed; the int cast
        // limits correct hashing to files under 2 GiB.
        long length = file.length();
        try (RandomAccessFile raFile = new RandomAccessFile(file, "r");) {
            int read = 0;
            int bytesRead = 0;

            // Stops at end of file or once the recorded length has been read, whichever comes
            // first.
            while ((read != -1) && (bytesRead < length)) {
                read = raFile.read(buffer, 0, Math.min(buffer.length, (int)length - bytesRead));
                if (read > 0) {
                    bytesRead += read;
                    hash.update(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            S_LOGGER.error("Cannot compute hash for file {} ", file.getName(), e);
            // Unchecked exceptions pass through as they are; checked ones, including IOException,
            // are wrapped in RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

        return Hex.encodeHexString(hash.digest());
    }

    /**
     * Append a hash value to filename: my_file.txt => my_file_xxx.txt
     * @param filename
     * @param hash
     * @return the new file name
     */
    @VisibleForTesting
    public static String getFilenameWithHash(String filename, String hash) {
        StringBuilder newName;

        // Without an extension the hash is simply appended, for example "cert" becomes "cert_abc".
        if (StringUtils.isBlank(FilenameUtils.getExtension(filename))) {
            newName = new StringBuilder(filename).append("_" + hash);
        } else {
            newName = new StringBuilder(filename.substring(0, filename.lastIndexOf(".")));
            newName.append("_" + hash);
            // Only the extension is lowercased, for example "Key.PEM" with hash "abc" becomes
            // "Key_abc.pem".
            newName.append(filename.substring(filename.lastIndexOf(".")).toLowerCase());
        }

        return newName.toString();
    }

    /**
     * Check if hash is the SHA-256 hash of the provided file
     * @param file
     * @param hash
     * @return true if it matches, false otherwise or on error
     */
    public static boolean isHashOfFile(File file, String hash) {
        try {
            Preconditions.checkNotNull(hash, "hash cannot be null");
            Preconditions.checkNotNull(file, "file cannot be null");

            // Comparison is case-sensitive, and computeHash yields lowercase hex.
            return hash.equals(computeHash(file));
        } catch (Exception e) {
            S_LOGGER.error("Failed to verify whether hash value matches hash of file contents", e);
            return false;
        }
    }

    /**
     * Get hash information from fileId. FileId is in the format of filename_hash.extension.
     * For example, "my_file_xxx.txt" will return "xxx".
     * @param fileId
     * @return hash
     */
    public static String getHashFromFileId(String fileId) {
        // Null or empty input throws IllegalStateException, while a malformed name throws
        // IllegalArgumentException.
        Preconditions.checkState(!Strings.isNullOrEmpty(fileId), "fileId cannot be null or empty");
        int head;
        int tail = fileId.length();
        String extension = FilenameUtils.getExtension(fileId);
        if (!Strings.isNullOrEmpty(extension)) {
            tail = fileId.lastIndexOf("." + extension);
        }
        // The last underscore before the extension marks the start of the hash, for example
        // "my_file_abc.txt" gives "abc".
        head = fileId.lastIndexOf("_", tail);

        if (tail < 0 || head < 0) {
            throw new IllegalArgumentException("fileId: " + fileId + " is not in the proper format");
        }

        return fileId.substring(head + 1, tail);
    }

    /**
     * Copy the file into the destination directory, appending the hash to its name if a hash is given
     * @param destDir
     * @param configFile the config file to transfer to the controller
     * @param hash hash value of the config file
     * @param filename name to give the copied file, before the hash is appended
     * @return the copied file
     */
    public static File renameFileWithHashAndSaveInController(Path destDir, File configFile, String hash, String filename) {
        try {
            if (!Files.exists(destDir)) {
                // Only creates the last directory level; a missing parent makes this throw.
                Files.createDirectory(destDir);
            }
            File newFile;
            if (!StringUtils.isEmpty(hash)) {
                newFile = new File(destDir.toString(), getFilenameWithHash(filename, hash));
                S_LOGGER.info(String.format("%s is renamed to %s.\n", configFile.getName(), newFile.getName()));
            } else {
                newFile = new File(destDir.toString(), filename);
            }
            // An existing file of the same name is reused and not overwritten; with a hash in the
            // name, the same name means the same content.
            if (!newFile.exists()) {
                newFile.createNewFile();
                FileUtils.copyFile(configFile, newFile);
                newFile.setReadable(true);
                newFile.setExecutable(true);
            }
            return newFile;
        } catch (IOException e) {
            S_LOGGER.error("Failed to copy file to the controller's configFiles directory {}", destDir, e);
            // The cause is logged above but not chained into this exception.
            throw new RuntimeException("Failed to copy file to the controller's directory  - " + destDir);
        }
    }
}
