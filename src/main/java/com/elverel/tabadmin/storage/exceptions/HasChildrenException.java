package com.elverel.tabadmin.storage.exceptions;

import com.elverel.tabadmin.storage.Path;

/**
 * An exception thrown when a node cannot be deleted because it has children.
 */
@SuppressWarnings("serial")
public class HasChildrenException extends VersionedStorageException {

  /**
   * Constructor.
   *
   * @param path The location of the node for which the error occurred.
   * @param cause cause initializing the exception
   */
  public HasChildrenException(Path path, Throwable cause) {
    // The message starts with the path, for example "/a cannot be deleted as it has children".
    super(path + " cannot be deleted as it has children", cause);
  }

  /**
   * HasChildrenException.
   *
   * @param path The location of the node for which the error occurred.
   */
  public HasChildrenException(Path path) {
    this(path, null);
  }
}
