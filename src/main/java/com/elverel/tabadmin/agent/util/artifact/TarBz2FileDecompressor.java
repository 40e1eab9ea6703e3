package com.elverel.tabadmin.agent.util.artifact;

import com.sun.jna.Platform;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Used to unzip a tar.bz2 file into a given folder
 */
public class TarBz2FileDecompressor {
    private static final int BUFFERSIZE = 10 * 1024;

    /**
     * Extract a .tar.bz2 file into the given destination directory
     *
     * @param tarBz2Path   - source tar.bz2 to unzip
     * @param outputFolder - destination path
     * @throws IOException When the extraction of a tarbz2 file fails.
     */
    public static void decompressTarBZ2File(Path tarBz2Path, Path outputFolder) throws IOException {
        // Two step process: first we decompress the file
        // to a .tar file and then unarchive the .tar file
        Path tarPath = Paths.get(tarBz2Path.getParent().toString(), FilenameUtils.removeExtension(tarBz2Path.getFileName().toString()));
        // The intermediate .tar sits beside the source, named by dropping the last extension, e.g.
        // a.tar.bz2 becomes a.tar; it is unpacked inside the try so the finally deletes it whether
        // extraction succeeds or fails.
        try (BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(tarBz2Path.toFile())));
             FileOutputStream out = new FileOutputStream(tarPath.toString())) {
            IOUtils.copy(bzIn, out);
            // Unpacking happens while the .tar output stream is still open; the copy has already
            // written every byte, but the stream is only closed when the try ends.
            unarchive(tarPath.toString(), outputFolder.toString());
        } finally {
            // Runs on both success and failure, so no intermediate .tar is left behind next to the
            // source archive.
            Files.deleteIfExists(tarPath);
        }
    }

    @SuppressFBWarnings(value = "IOI_DOUBLE_BUFFER_COPY", justification = "TFS 1199208")
    private static void unarchive(final String tarName, final String destination) throws IOException {
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarName)))) {
            // The normalized absolute root is computed once so every entry can be checked against
            // it.
            Path destRoot = Paths.get(destination).toAbsolutePath().normalize();
            TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
            while (tarEntry != null) {
                // Entry names may contain ".." segments or be absolute; the normalize and
                // startsWith check below rejects any entry that resolves outside destRoot and
                // aborts the whole extraction.
                File destFile = new File(destination, tarEntry.getName());
                // Reject entries that would be written outside the destination directory
                if (!destFile.toPath().toAbsolutePath().normalize().startsWith(destRoot)) {
                    throw new IOException("Archive entry is outside of the target directory: " + tarEntry.getName());
                }
                // Parent directories are created on demand because archives need not list
                // directory entries before the files inside them.
                Path parentDestPath = destFile.toPath().getParent();
                if (!Files.exists(parentDestPath)) {
                    parentDestPath.toFile().mkdirs();
                }
                // The real parent, with links resolved, must still lie inside the destination
                if (!parentDestPath.toRealPath().startsWith(destRoot.toRealPath())) {
                    throw new IOException("Archive entry is outside of the target directory: " + tarEntry.getName());
                }

                if (tarEntry.isDirectory()) {
                    destFile.mkdirs();
                }
                // Symbolic link entries need special handling.  If we were to treat them as regular File entries, we
                // would follow the symbolic link to the target and copy the contents of the target instead of just creating
                // the symbolic link.
                else if (tarEntry.isSymbolicLink()) {
                    try {
                        // The link is named from the last segment of the entry name, placed in the
                        // parent of destFile. Its target is used exactly as stored, relative or
                        // absolute, with no containment check.
                        Files.createSymbolicLink(Paths.get(destFile.getParent(), FilenameUtils.getName(tarEntry.getName())), Paths.get(tarEntry.getLinkName()));
                    } catch (IOException e) {
                        // Failures are wrapped unchecked, so callers see a RuntimeException here
                        // rather than the declared IOException.
                        throw new RuntimeException(e);
                    } catch (UnsupportedOperationException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    destFile.createNewFile();
                    try (OutputStream out = new FileOutputStream(destFile)) {
                        // The tar stream yields only the current entry's bytes, so this copy stops
                        // at the entry boundary.
                        IOUtils.copy(tarIn, out);
                    }
                    // Permissions are applied only off Windows, where the POSIX attribute view
                    // exists; on Windows the entry mode is ignored.
                    if (!Platform.isWindows()) {
                        int mode = tarEntry.getMode();
                        Set<PosixFilePermission> perms = getPosixFilePermissions(mode);
                        Files.setPosixFilePermissions(destFile.toPath(), perms);
                    }
                }
                tarEntry = tarIn.getNextTarEntry();
            }
        }
    }

    /**
     * Maps the permission bits of a unix file mode to POSIX file permissions.
     */
    public static Set<PosixFilePermission> getPosixFilePermissions(int mode) {
        // Each bit of the low nine bits maps to one permission; higher bits such as setuid or file
        // type are ignored. For example, mode 0755 (493) gives the owner read, write and execute
        // permissions, and the group and others read and execute permissions.
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        if ((1 & mode) != 0) {
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
        }
        if ((2 & mode) != 0) {
            perms.add(PosixFilePermission.OTHERS_WRITE);
        }
        if ((4 & mode) != 0) {
            perms.add(PosixFilePermission.OTHERS_READ);
        }
        if ((8 & mode) != 0) {
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        }
        if ((16 & mode) != 0) {
            perms.add(PosixFilePermission.GROUP_WRITE);
        }
        if ((32 & mode) != 0) {
            perms.add(PosixFilePermission.GROUP_READ);
        }
        if ((64 & mode) != 0) {
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        }
        if ((128 & mode) != 0) {
            perms.add(PosixFilePermission.OWNER_WRITE);
        }
        if ((256 & mode) != 0) {
            perms.add(PosixFilePermission.OWNER_READ);
        }
        return perms;
    }
}
