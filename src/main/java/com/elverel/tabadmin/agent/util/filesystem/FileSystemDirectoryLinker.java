package com.elverel.tabadmin.agent.util.filesystem;

import com.sun.jna.Platform;
import com.elverel.service.deploy.IFileSystemDirectoryLinker;
import com.elverel.service.deploy.PlatformNeutralFileSystemDirectoryLinker;
import com.elverel.service.deploy.WindowsFileSystemDirectoryLinker;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * Wrapper class for IFileSystemDirectoryLinker.  Contains references to the platform-specific
 * implementations of linking -- Windows or *nix / OS agnostic -- and delegates to them
 * depending on the current platform.
 */
@Component
public class FileSystemDirectoryLinker implements IFileSystemDirectoryLinker {
    /**
     * Member implementation of {@code IFileSystemDirectoryLinker}.  All calls to public methods
     * in this are delegated to it.
     */
    private final IFileSystemDirectoryLinker m_implementation;

    /**
     * Creates a new instance of this class for which the specific implementation is based on the
     * current platform on which this is instantiated.
     * <p/>
     * If running on a Windows platform, the Windows implementation is used.  For all other platforms,
     * the platform-neutral implementation is used.
     */
    public FileSystemDirectoryLinker() {
        // The choice is fixed at construction, so one instance keeps the same implementation for
        // its whole lifetime.
        if (Platform.isWindows()) {
            m_implementation = new WindowsFileSystemDirectoryLinker();
        } else {
            m_implementation = new PlatformNeutralFileSystemDirectoryLinker();
        }
    }

    /**
     * Creates a link from {@code linkName} that references {@code target}.
     *
     * @param target   the target of the link
     * @param linkName the link file name to create
     */
    @Override
    public void createLink(final Path target, final Path linkName) {
        m_implementation.createLink(target, linkName);
    }

    /**
     * Deletes an existing link.
     *
     * @param linkName the link directory or file to delete
     */
    @Override
    public void deleteLink(final Path linkName) {
        m_implementation.deleteLink(linkName);
    }

    /**
     * Like the other members, this delegates directly and propagates the implementation's
     * exceptions.
     */
    @Override
    public boolean isLink(Path linkName) throws IOException {
        return m_implementation.isLink(linkName);
    }

    @Override
    public String getLinkTarget(Path linkName) throws IOException {
        return m_implementation.getLinkTarget(linkName);
    }
}
