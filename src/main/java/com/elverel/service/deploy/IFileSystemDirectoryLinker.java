package com.elverel.service.deploy;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Makes, reads and removes links to directories.
 */
public interface IFileSystemDirectoryLinker {
    /**
     * Creates a link from {@code linkName} that references {@code target}.
     *
     * @param target the target of the link
     * @param linkName the link to create
     */
    void createLink(Path target, Path linkName);

    /**
     * Deletes an existing link, not what it references.
     *
     * @param linkName the link to delete
     */
    void deleteLink(Path linkName);

    /**
     * @param linkName a path
     * @return whether the path is a link
     */
    boolean isLink(Path linkName) throws IOException;

    /**
     * @param linkName a link
     * @return what the link references
     */
    String getLinkTarget(Path linkName) throws IOException;
}
