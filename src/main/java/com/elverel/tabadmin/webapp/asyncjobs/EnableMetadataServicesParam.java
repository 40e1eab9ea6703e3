/*
 * Holds the flag that says whether metadata services are enabled with site-wide scope, read from
 * and written to JSON as useSiteWideScope.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EnableMetadataServicesParam
{
  private final boolean m_useSiteWideScope;

  /**
   * The parameter is a primitive, so a missing property gives false instead of null.
   */
  @JsonCreator
  public EnableMetadataServicesParam(@JsonProperty("useSiteWideScope") boolean useSiteWideScope)
  {
    m_useSiteWideScope = useSiteWideScope;
  }

  @JsonGetter("useSiteWideScope")
  public boolean shouldUseSiteWideScope()
  {
    return m_useSiteWideScope;
  }

  @Override
  public String toString()
  {
    return "EnableMetadataServicesParam{" + "m_useSiteWideScope=" + m_useSiteWideScope + '}';
  }
}
