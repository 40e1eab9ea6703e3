/*
 * Implements the linker with NIO symbolic links. Create and delete wrap IOException in
 * UncheckedIOException because the interface declares no checked exception for them.
 */
package com.elverel.service.deploy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Links directories with symbolic links.
 */
public class PlatformNeutralFileSystemDirectoryLinker implements IFileSystemDirectoryLinker {
    @Override
    public void createLink(Path target, Path linkName) {
        try {
            // createSymbolicLink takes the link first and the target second, the reverse of this
            // method's parameters.
            Files.createSymbolicLink(linkName, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void deleteLink(Path linkName) {
        try {
            // This removes the link itself, not what it points to, and a missing link is no error.
            Files.deleteIfExists(linkName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isLink(Path linkName) throws IOException {
        return Files.isSymbolicLink(linkName);
    }

    @Override
    public String getLinkTarget(Path linkName) throws IOException {
        return Files.readSymbolicLink(linkName).toString();
    }
}
