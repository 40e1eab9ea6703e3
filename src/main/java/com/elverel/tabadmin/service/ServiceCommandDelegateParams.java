/*
 * Carries a service action and three string parameters (a value, a file and a directory). Jackson
 * fills them from the JSON properties action, actionParamsValue, actionParamsFile and
 * actionParamsDir through the annotated constructor, and the getters return them unchanged.
 */
package com.elverel.tabadmin.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.service.ServiceActions;

public class ServiceCommandDelegateParams {

  /**
   * No setters exist and only the constructor assigns these fields, so they keep their
   * deserialized values.
   */
  private ServiceActions.Enum m_action;
  private String m_actionParamsValue;
  private String m_actionParamsFile;
  private String m_actionParamsDir;

  /**
   * Jackson matches each argument by its JsonProperty name; a property absent from the JSON
   * arrives as null.
   */
  @JsonCreator
  public ServiceCommandDelegateParams(
      @JsonProperty("action") ServiceActions.Enum action,
                                      @JsonProperty("actionParamsValue") String actionParamsValue,
                                      @JsonProperty("actionParamsFile") String actionParamsFile,
                                      @JsonProperty("actionParamsDir") String actionParamsDir) {
    m_action = action;
    m_actionParamsValue = actionParamsValue;
    m_actionParamsFile = actionParamsFile;
    m_actionParamsDir = actionParamsDir;
  }

  public ServiceActions.Enum getAction() {
    return m_action;
  }

  public String getActionParamsValue() {
    return m_actionParamsValue;
  }

  public String getActionParamsFile() {
    return m_actionParamsFile;
  }

  public String getActionParamsDir() {
    return m_actionParamsDir;
  }
}
