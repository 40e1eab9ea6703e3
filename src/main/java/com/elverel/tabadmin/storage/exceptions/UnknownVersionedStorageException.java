/*
 * Wraps any unclassified failure as a storage exception while keeping its original cause.
 */
package com.elverel.tabadmin.storage.exceptions;

@SuppressWarnings("serial")
public class UnknownVersionedStorageException extends VersionedStorageException {
  public UnknownVersionedStorageException(Throwable cause) {
    super("Unknown exception", cause);
  }
}
