package com.elverel.tabadmin.storage.exceptions;

import com.elverel.tabadmin.storage.Path;

/**
 * An exception thrown when an operation fails because a node did not have the expected version.
 */
@SuppressWarnings("serial")
public class BadVersionException extends VersionedStorageException {

  /**
   * Constructor.
   *
   * @param path The location of the node for which the error occurred.
   * @param cause cause initializing the exception
   */
  public BadVersionException(Path path, Throwable cause) {
    // The path is concatenated, so a null path prints "null"; the one-argument constructor leaves
    // the cause null.
    super("The node at " + path + " did not have the correct version", cause);
  }

  /**
   * BadVersionException.
   *
   * @param path The location of the node for which the error occurred.
   */
  public BadVersionException(Path path) {
    this(path, null);
  }
}
