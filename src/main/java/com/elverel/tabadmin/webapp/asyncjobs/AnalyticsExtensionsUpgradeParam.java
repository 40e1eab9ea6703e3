/*
 * Carries the single upgradeFromVersion value for an analytics-extensions upgrade job, read from
 * and written to JSON under the same property name.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AnalyticsExtensionsUpgradeParam
{
  private final String m_upgradeFromVersion;

  /**
   * If the JSON has no upgradeFromVersion, Jackson passes null here.
   */
  @JsonCreator
  public AnalyticsExtensionsUpgradeParam(@JsonProperty("upgradeFromVersion") String upgradeFromVersion)
  {
    m_upgradeFromVersion = upgradeFromVersion;
  }

  @JsonGetter("upgradeFromVersion")
  public String getUpgradeFromVersion()
  {
    return m_upgradeFromVersion;
  }
}
