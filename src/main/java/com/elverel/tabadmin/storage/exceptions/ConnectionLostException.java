/*
 * Signals lost contact with storage; the message names the connection string and keeps the cause.
 */
package com.elverel.tabadmin.storage.exceptions;

@SuppressWarnings("serial")
public class ConnectionLostException extends VersionedStorageException {
  public ConnectionLostException(String connectionStr, Throwable cause) {
    super("Lost connection to " + connectionStr, cause);
  }
}
