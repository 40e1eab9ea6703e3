/*
 * Indexes the injected IConfigEntityFunctions implementations by their name() in a
 * case-insensitive sorted map, and serves lookups and read-only views of that map.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registry that holds all of the available IConfigEntityFunctions
 * implementations in the application and provides them via their
 * names
 */
@Component
public class ConfigEntityRegistry {

  private Map<String, IConfigEntityFunctions<?>> m_functions;

  @Autowired
  public ConfigEntityRegistry(List<IConfigEntityFunctions<?>> functions) {
    // Sorted by name, ignoring case
    m_functions = new TreeMap<>(String::compareToIgnoreCase);
    // Names that differ only in case collide: for "Alpha" then "alpha", the map keeps the key
    // "Alpha" but holds the value from the second entry.
    for (IConfigEntityFunctions<?> function : functions) {
      m_functions.put(function.name(), function);
    }
  }

  public ConfigEntityRegistry(IConfigEntityFunctions<?> first, IConfigEntityFunctions<?>... rest) {
    // Lists.asList guarantees that at least one function is passed.
    this(Lists.asList(first, rest));
  }

  public IConfigEntityFunctions<?> get(String entityName) {
    // Lookups ignore case, so get("ALPHA") finds an entry registered as "alpha". An unknown name
    // returns null.
    return m_functions.get(entityName);
  }

  public Set<String> keySet() {
    return Collections.unmodifiableSet(m_functions.keySet());
  }

  public Set<Map.Entry<String, IConfigEntityFunctions<?>>> entrySet() {
    return Collections.unmodifiableSet(m_functions.entrySet());
  }
}
