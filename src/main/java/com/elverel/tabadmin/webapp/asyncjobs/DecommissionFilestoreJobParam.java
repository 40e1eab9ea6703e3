package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * All three fields may be null if the JSON leaves them out; failOnHaWarnings then treats a missing
 * noFailureOnHAWarnings as false.
 */
public class DecommissionFilestoreJobParam
{
  private final List<String> m_hostnameList;
  private final Boolean m_noFailureOnHAWarnings;
  private final Boolean m_deleteFilestore;

  @JsonCreator
  public DecommissionFilestoreJobParam(
    @JsonProperty("hostnameList") List<String> hostnameList,
    @JsonProperty("noFailureOnHAWarnings") Boolean noFailureOnHAWarnings,
    @JsonProperty("deleteFilestore") Boolean deleteFilestore
  )
  {
    m_hostnameList = hostnameList;
    m_noFailureOnHAWarnings = noFailureOnHAWarnings;
    m_deleteFilestore = deleteFilestore;
  }

  public List<String> getHostnameList()
  {
    return m_hostnameList;
  }

  /**
   * True unless noFailureOnHAWarnings is true; a missing noFailureOnHAWarnings fails on HA
   * warnings, as the REST call does when force is not given.
   */
  public boolean failOnHaWarnings()
  {
    return !Boolean.TRUE.equals(m_noFailureOnHAWarnings);
  }

  public Boolean getNoFailureOnHAWarnings()
  {
    return m_noFailureOnHAWarnings;
  }

  public Boolean getDeleteFilestore()
  {
    return m_deleteFilestore;
  }

  /**
   * Rejects a null mapper and null or empty input. Any mapper failure is rethrown wrapped in a
   * RuntimeException.
   */
  public static DecommissionFilestoreJobParam deserializeInput(final ObjectMapper mapper, final String serialized)
  {
    Preconditions.checkNotNull(mapper, "mapper can't be null");
    Preconditions.checkArgument(serialized != null, "Given async job args can't be null");
    Preconditions.checkArgument(!serialized.isEmpty(), "Given async job args can't be empty");
    try
    {
      return mapper.readValue(serialized, DecommissionFilestoreJobParam.class);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}
