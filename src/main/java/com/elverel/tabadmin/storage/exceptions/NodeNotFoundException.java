/*
 * Signals an operation on a node that does not exist, naming its path in the message.
 */
package com.elverel.tabadmin.storage.exceptions;

import com.elverel.tabadmin.storage.Path;

@SuppressWarnings("serial")
public class NodeNotFoundException extends VersionedStorageException {
  public NodeNotFoundException(Path path, Throwable cause) {
    super("The node " + path.toString() + " does not exist", cause);
  }

  /**
   * Passes a null cause, so getCause returns null for this form.
   */
  public NodeNotFoundException(Path path) {
    this(path, null);
  }
}
