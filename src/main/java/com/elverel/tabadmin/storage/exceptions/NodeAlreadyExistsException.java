package com.elverel.tabadmin.storage.exceptions;

import com.elverel.tabadmin.storage.Path;

/**
 * An exception thrown when a node cannot be created because it already exists.
 */
@SuppressWarnings("serial")
public class NodeAlreadyExistsException extends VersionedStorageException {

  /**
   * Constructor.
   *
   * @param path The location of the node for which the error occurred.
   * @param cause cause initializing the exception
   */
  public NodeAlreadyExistsException(Path path, Throwable cause) {
    // path.toString() is called directly, so a null path throws NullPointerException instead of
    // building this exception.
    super("The node " + path.toString() + " already exists", cause);
  }

  /**
   * NodeAlreadyExistsException.
   *
   * @param path The location of the node for which the error occurred.
   */
  public NodeAlreadyExistsException(Path path) {
    this(path, null);
  }
}
