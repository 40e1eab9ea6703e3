package com.elverel.tabadmin.webapp.topology.validation;

/**
 * The degree of problem represented by a topology constraint failure.
 */
public enum TopologyConstraintSeverity {
    /**
     * The user cannot save the topology if this constraint is violated.
     */
    ERROR,
    /**
     * The user can save this topology but may experience some issues.
     */
    WARNING
}
