/*
 * Wraps one map of configuration entries with string keys and values of any type. The setter keeps
 * the caller's map itself, and @NotNull rejects only a missing map, not an empty one.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "innerConfigEntriesType")
@JsonTypeName(value = "innerConfigEntriesType")
public class InnerConfigEntriesType
{

  private Map<String,Object> m_entries;

  @XmlElement
  @NotNull
  public Map<String, Object> getEntries()
  {
    return m_entries;
  }

  public void setEntries(final Map<String, Object> entries)
  {
    m_entries = entries;
  }
}
