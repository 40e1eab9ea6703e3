/*
 * Implements the file permission operations for Linux with POSIX permission bits and file
 * ownership. Only resetPermissions and secureServiceDirectory do any work. Both walk the tree with
 * Files.walk, skip symbolic links, and read, adjust and write back each entry's permission set.
 * Every other operation throws UnsupportedOperationException.
 */
package com.elverel.tabadmin.security.linux;

import com.elverel.service.IServiceEnvironment;
import com.elverel.tabadmin.security.IFilePermissions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

/**
 * File permissions on Linux, through POSIX permission bits. The NetworkService account and the
 * ACL operations are Windows-only.
 */
public class LinuxFilePermissions implements IFilePermissions {
    /**
     * The message of every UnsupportedOperationException thrown here.
     */
    private static final String WINDOWS_ONLY = "For use only on Windows";

    @Override
    public Runnable applyAndReturnUndo(IServiceEnvironment serviceEnv, String userName) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }

    @Override
    public void applyFilePermissions(IServiceEnvironment serviceEnv, String userName) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }

    @Override
    public void applyFilePermissions(Collection<Path> ignoredDirs, Path rootDirectory, String userName) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }

    /**
     * Makes the current user the owner of everything under the directory, with read and write
     * permission (and execute on directories).
     */
    @Override
    public void resetPermissions(Path directory) throws IOException {
        // The user is the account running the JVM, found through the user.name property.
        UserPrincipal user = directory.getFileSystem().getUserPrincipalLookupService()
                .lookupPrincipalByName(System.getProperty("user.name"));
        // Files.walk includes the starting directory itself. The try-with-resources closes the
        // stream, which releases the directory handles it holds open.
        try (Stream<Path> paths = Files.walk(directory)) {
            // Casting the method reference to Iterable lets a plain for loop run over the stream,
            // so its body can throw IOException.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Symbolic links are skipped, so neither the links nor their targets are changed.
                if (Files.isSymbolicLink(path)) {
                    continue;
                }
                Files.setOwner(path, user);
                // Bits are only added, never removed: an entry at r--r--r-- becomes rw-r--r-- if
                // it is a file and rwxr--r-- if it is a directory.
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
                permissions.add(PosixFilePermission.OWNER_READ);
                permissions.add(PosixFilePermission.OWNER_WRITE);
                if (Files.isDirectory(path)) {
                    permissions.add(PosixFilePermission.OWNER_EXECUTE);
                }
                Files.setPosixFilePermissions(path, permissions);
            }
        }
    }

    @Override
    public void grantNetworkServiceFullPermissions(Set<Path> paths) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }

    @Override
    public void grantNetworkServiceReadExecute(Set<Path> paths) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }

    @Override
    public void reducePermissionsToReadExecute(Set<Path> paths) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }

    /**
     * Takes the group's and others' write permission from everything under the paths.
     */
    @Override
    public void secureServiceDirectory(Set<Path> paths) {
        for (Path root : paths) {
            // Each root is walked on its own. An I/O error ends the whole call as an
            // UncheckedIOException, because the method cannot throw IOException, and any roots
            // after it are left unchanged.
            try (Stream<Path> tree = Files.walk(root)) {
                for (Path path : (Iterable<Path>) tree::iterator) {
                    if (Files.isSymbolicLink(path)) {
                        continue;
                    }
                    Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
                    // Only the write bits are removed, so rwxrwxrwx becomes rwxr-xr-x.
                    permissions.remove(PosixFilePermission.GROUP_WRITE);
                    permissions.remove(PosixFilePermission.OTHERS_WRITE);
                    Files.setPosixFilePermissions(path, permissions);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void setNetworkServiceReadExecute(Set<Path> paths) {
        throw new UnsupportedOperationException(WINDOWS_ONLY);
    }
}
