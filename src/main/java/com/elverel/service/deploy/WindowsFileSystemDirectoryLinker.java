/*
 * Overrides creation, detection and target lookup for junctions; deletion is still the inherited
 * Files.deleteIfExists. Creation runs mklink /J through cmd.exe, because mklink is a cmd built-in,
 * and waits at most 60 seconds for it.
 */
package com.elverel.service.deploy;

import com.elverel.exec.TabProcessRunner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Links directories with NTFS junctions, which need no privilege to create.
 */
public class WindowsFileSystemDirectoryLinker extends PlatformNeutralFileSystemDirectoryLinker {
    private static final long MKLINK_TIMEOUT_SECONDS = 60;

    @Override
    public void createLink(Path target, Path linkName) {
        try {
            int exitCode = TabProcessRunner.newInstance()
                    .withCommands("cmd.exe", "/c", "mklink", "/J", linkName.toString(), target.toString())
                    .execute(MKLINK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // mklink reports failure only through its exit code, so a nonzero code becomes an
            // exception that names the link.
            if (exitCode != 0) {
                throw new IllegalStateException("mklink exited with " + exitCode + " linking " + linkName);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers up the stack still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted linking " + linkName, e);
        } catch (ExecutionException | TimeoutException e) {
            throw new IllegalStateException("Failed linking " + linkName, e);
        }
    }

    @Override
    public boolean isLink(Path linkName) throws IOException {
        // A junction is neither a directory nor a symbolic link to the JDK, but "other".
        BasicFileAttributes attributes = Files.readAttributes(linkName, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // Symbolic links also count, so links made some other way are still recognized.
        return attributes.isSymbolicLink() || attributes.isOther();
    }

    @Override
    public String getLinkTarget(Path linkName) throws IOException {
        // toRealPath follows the junction and any further links, giving the final absolute path
        // rather than the stored target. It throws if the target no longer exists.
        return linkName.toRealPath().toString();
    }
}
