/*
 * Holds the arguments of a preflight permissions check job, which Jackson builds from a JSON
 * payload through the annotated constructor. deserializeInput checks that the payload is present
 * before handing it to the caller's mapper. Readers then use the getters, which hand back the
 * stored values unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.pfc.shared.PreflightCheckRunParameters;

import java.util.Set;

@SuppressWarnings("unused")
public class PreflightCheckPermissionsJobParam {

  /**
   * No setters exist and only the constructor assigns these fields, so each one keeps the value it
   * had at construction.
   */
  private boolean m_verbose;
  private Set<String> m_nodes;
  private Set<String> m_checksToRun;
  private PreflightCheckRunParameters m_parameters;
  private boolean m_remotePortCheck;

  /**
   * Sets and parameters stay null when absent, and both booleans default to false. The sets are
   * stored by reference.
   */
  @JsonCreator
  public PreflightCheckPermissionsJobParam(@JsonProperty("nodes") Set<String> nodes,
                                           @JsonProperty("checksToRun") Set<String> checksToRun,
                                           @JsonProperty("verbose") boolean verbose,
                                           @JsonProperty("parameters")PreflightCheckRunParameters parameters,
                                           @JsonProperty("remotePortCheck") boolean remotePortCheck) {
    m_nodes = nodes;
    m_checksToRun = checksToRun;
    m_verbose = verbose;
    m_parameters = parameters;
    m_remotePortCheck = remotePortCheck;
  }

  /**
   * Returns the stored set itself, not a copy, so a caller that changes it also changes this
   * object.
   */
  public Set<String> getChecksToRun() {
    return m_checksToRun;
  }

  public boolean isVerbose() {
    return m_verbose;
  }

  public Set<String> getNodes() {
    return m_nodes;
  }

  public PreflightCheckRunParameters getParameters() {
    return m_parameters;
  }

  public boolean isRemotePortCheck() {
    return m_remotePortCheck;
  }

  /**
   * Rejects a null or empty payload. Unlike GenerateBackupJobParam, this uses the caller's mapper,
   * so that mapper's configuration decides how unknown properties are handled.
   */
  public static PreflightCheckPermissionsJobParam deserializeInput(ObjectMapper objectMapper,
                                                                   String asyncJobParameters)
    throws Exception
  {
    // The null check must run first, or isEmpty would throw NullPointerException instead of
    // IllegalArgumentException.
    Preconditions.checkArgument(asyncJobParameters != null);
    Preconditions.checkArgument(!asyncJobParameters.isEmpty());

    // Malformed JSON makes readValue throw, and that exception propagates to the caller unchanged.
    return objectMapper.readValue(asyncJobParameters, PreflightCheckPermissionsJobParam.class);
  }
}
