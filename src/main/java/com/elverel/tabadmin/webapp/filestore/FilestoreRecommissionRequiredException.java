package com.elverel.tabadmin.webapp.filestore;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Thrown when nodes need their filestore to be recommissioned.
 */
public class FilestoreRecommissionRequiredException extends Exception {

  private Collection<String> m_nodeIdsToRecommission;

  /**
   * @param nodeIds A non-null, but possibly empty set of node identifiers (as Strings) that need to be recommissioned.
   */
  public FilestoreRecommissionRequiredException(Set<String> nodeIds) {
    // Wraps without copying, so later changes to the caller's set still show; a null set throws
    // here.
    m_nodeIdsToRecommission = Collections.unmodifiableCollection(nodeIds);
  }

  /**
   * The collection is read-only, may be empty, and reflects the set passed in.
   */
  public Collection<String> getNodesToRecommission() {
    return m_nodeIdsToRecommission;
  }
}
