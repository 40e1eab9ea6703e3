/*
 * Holds the outcome of a backup compatibility check: an optional message key with its arguments,
 * and an optional exception. Results from threw and failed carry an exception, which
 * rethrowIfNecessary throws. Results from warn keep a key but no exception, and succeeded keeps
 * neither. A caller can therefore read the key for display and then let rethrowIfNecessary decide
 * whether to abort.
 */
package com.elverel.tabadmin.webapp.restore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class BackupCompatibilityResult {
  private final Optional<String> m_errorMessageKey;
  private final Optional<Exception> m_possiblyThrown;
  private final List<String> m_messageData;

  public static BackupCompatibilityResult threw(String errorMessageKey, Exception possiblyThrown, String... messageData) {
    return new BackupCompatibilityResult(Optional.of(errorMessageKey), Optional.of(possiblyThrown), Arrays.asList(messageData));
  }

  public static BackupCompatibilityResult failed(String errorMessageKey, String... messageData) {
    // The exception is created here, so its stack trace points at the caller of failed and not at
    // the later rethrow.
    Exception exception = new BackupCompatibilityResult.CheckFailedException("Check failed");
    return new BackupCompatibilityResult(Optional.of(errorMessageKey), Optional.of(exception), Arrays.asList(messageData));
  }

  public static BackupCompatibilityResult warn(String errorMessageKey, String... messageData) {
    return new BackupCompatibilityResult(Optional.of(errorMessageKey), Optional.empty(), Arrays.asList(messageData));
  }

  public static BackupCompatibilityResult succeeded() {
    return new BackupCompatibilityResult(Optional.empty(),
            Optional.empty(),
            new ArrayList<>());
  }

  private BackupCompatibilityResult(Optional<String> errorMessageKey,
                                    Optional<Exception> possiblyThrown,
                                    List<String> messageData) {
    m_errorMessageKey = errorMessageKey;
    m_possiblyThrown = possiblyThrown;
    m_messageData = messageData;
  }

  public Optional<String> getErrorMessageKey() {
    return m_errorMessageKey;
  }

  /**
   * For the varargs factories this is a fixed-size view of the argument array; succeeded gives an
   * empty ArrayList.
   */
  public List<String> getMessageData() {
    return m_messageData;
  }

  public void rethrowIfNecessary() throws Exception {
    if (m_possiblyThrown.isPresent()) {
      throw m_possiblyThrown.get();
    }
  }

  public static class CheckFailedException extends RuntimeException {
    CheckFailedException() { }

    CheckFailedException(String message) {
      super(message);
    }

    CheckFailedException(String message, Throwable cause) {
      super(message, cause);
    }

    CheckFailedException(Throwable cause) {
      super(cause);
    }

  }
}
