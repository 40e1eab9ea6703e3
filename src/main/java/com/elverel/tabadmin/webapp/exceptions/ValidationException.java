/*
 * Unchecked validation failure holding one or more detail keys, each mapped to the parameters for
 * its message.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValidationException extends RuntimeException {

  private Map<String, List<Object>> m_details = new HashMap<>();

  public ValidationException(String detailKey) {
    m_details.put(detailKey, new ArrayList<Object>());
  }

  /**
   * The single param becomes a one-element fixed-size list, even if it is null.
   */
  public ValidationException(String detailKey, Object param) {
    m_details.put(detailKey, Arrays.asList(param));
  }

  public ValidationException(String detailKey, List<Object> params) {
    m_details.put(detailKey, new ArrayList<Object>(params));
  }

  public ValidationException(Map<String, List<Object>> details) {
    m_details.putAll(details);
  }

  /**
   * Returns a shallow immutable copy; Guava's ImmutableMap rejects nulls, so a null key or list
   * throws NullPointerException here.
   */
  public Map<String, List<Object>> getDetails() {
    return ImmutableMap.copyOf(m_details);
  }
}
