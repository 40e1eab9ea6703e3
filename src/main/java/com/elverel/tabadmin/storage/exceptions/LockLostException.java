/*
 * Signals that a node's lock was unexpectedly lost, naming the node's path.
 */
package com.elverel.tabadmin.storage.exceptions;

import com.elverel.tabadmin.storage.Path;

public class LockLostException extends VersionedStorageException {
  public LockLostException(Path path) {
    super("Unexpectedly lost the lock to " + path.toString());
  }
}
