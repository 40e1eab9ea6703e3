package com.elverel.tabadmin.storage.exceptions;

/**
 * An abstract exception thrown whenever a Node is unable to be read or modified.
 */
@SuppressWarnings("serial")
public abstract class VersionedStorageException extends RuntimeException  {

  /**
   * Unchecked, so the throws clauses on the storage interfaces do not force callers to catch
   * anything.
   */
  public VersionedStorageException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * VersionedStorageException.
   *
   * @param errorMessage exception message
   */
  public VersionedStorageException(String errorMessage) {
    super(errorMessage);
  }
}
