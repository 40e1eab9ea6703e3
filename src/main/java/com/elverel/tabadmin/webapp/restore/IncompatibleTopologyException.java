/*
 * Unchecked exception that carries, besides its message, the expected and the actual
 * TopologySummary, so a handler can report both sides of a mismatch.
 */
package com.elverel.tabadmin.webapp.restore;

public class IncompatibleTopologyException extends RuntimeException {
  private final TopologySummary m_actual;
  private final TopologySummary m_expected;

  public IncompatibleTopologyException(String msg, TopologySummary expected, TopologySummary actual) {
    super(msg);
    m_expected = expected;
    m_actual = actual;
  }

  public TopologySummary getActual() {
    return m_actual;
  }

  public TopologySummary getExpected() {
    return m_expected;
  }
}
