/*
 * Unchecked base exception that carries an error response code, a summary message key, a detail
 * message key and parameters for the detail message, exposed through getters for whoever turns it
 * into an error response. Constructors with a cause chain it through RuntimeException; those
 * without one leave the cause unset.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

public class RestException extends RuntimeException {

  private RestApiErrorResponseCode m_responseCode;
  private String m_summaryKey;
  private String m_detailKey;
  private Object[] m_params;

  /**
   * Stores an empty parameter array rather than null, so getParams yields a zero-length array
   * here; a three-argument call binds to this constructor ahead of the varargs one.
   */
  public RestException(final RestApiErrorResponseCode responseCode, final String summaryKey, final String detailKey) {
    this.m_responseCode = responseCode;
    this.m_summaryKey = summaryKey;
    this.m_detailKey = detailKey;
    this.m_params = new String[0];
  }

  public RestException(final RestApiErrorResponseCode responseCode, final String summaryKey, final String detailKey, Throwable cause) {
    super(cause);
    this.m_responseCode = responseCode;
    this.m_summaryKey = summaryKey;
    this.m_detailKey = detailKey;
    this.m_params = new String[0];
  }

  public RestException(final RestApiErrorResponseCode responseCode, final String summaryKey, final String detailKey,
      final Object... params) {
    this.m_responseCode = responseCode;
    this.m_summaryKey = summaryKey;
    this.m_detailKey = detailKey;
    this.m_params = params;
  }

  public RestException(final RestApiErrorResponseCode responseCode, final String summaryKey, final String detailKey, Throwable cause,
      final Object... params) {
    super(cause);
    this.m_responseCode = responseCode;
    this.m_summaryKey = summaryKey;
    this.m_detailKey = detailKey;
    this.m_params = params;
  }

  public RestApiErrorResponseCode getErrorResponseCode() {
    return m_responseCode;
  }

  public String getSummaryKey() {
    return m_summaryKey;
  }

  public String getDetailKey() {
    return m_detailKey;
  }

  /**
   * Returns the stored array itself, not a copy, so changes made through it are seen by later
   * readers.
   */
  public Object[] getParams() {
    return m_params;
  }
}
