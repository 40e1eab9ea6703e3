/*
 * Timeout exception for service operations that passes its message, and optionally a correlation
 * id, to AbstractCorrelatableException.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.AbstractCorrelatableException;

public class ServiceOperationTimeoutException extends AbstractCorrelatableException {

  public ServiceOperationTimeoutException(String message) {
    super(message);
  }

  public ServiceOperationTimeoutException(String message, String correlationId) {
    super(message, correlationId);
  }
}
