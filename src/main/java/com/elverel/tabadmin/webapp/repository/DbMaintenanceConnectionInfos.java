/*
 * Groups the per-node connection holders in a mutable list that getChildren returns directly, so
 * callers add nodes to it; close closes each child in order.
 */
package com.elverel.tabadmin.webapp.repository;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Collection of all DbMaintenance connection infos for all nodes
 */
public class DbMaintenanceConnectionInfos implements AutoCloseable {
    private Collection<DbMaintenanceConnectionInfo> m_children;

    public DbMaintenanceConnectionInfos() {
        m_children = new ArrayList<>();
    }

    public Collection<DbMaintenanceConnectionInfo> getChildren() {
        return m_children;
    }

    @Override
    public void close() throws Exception {
        // An exception from one child ends the loop, leaving the later children open.
        for (DbMaintenanceConnectionInfo child : m_children) {
            child.close();
        }
    }
}
