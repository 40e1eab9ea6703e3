/*
 * Holds one node's id and database identity string together with the
 * DatabaseMaintenanceClientProxy that reaches that node. Closing the holder closes the proxy,
 * which releases its connection; because the proxy reconnects on use, closing does not make it
 * unusable.
 */
package com.elverel.tabadmin.webapp.repository;

/**
 * Database maintenance connection info for a single node
 */
public class DbMaintenanceConnectionInfo implements AutoCloseable {
    private String m_nodeId;
    private DatabaseMaintenanceClientProxy m_client;
    private String m_pgsqlIdentity;

    public DbMaintenanceConnectionInfo(String nodeId, DatabaseMaintenanceClientProxy client, String pgsqlIdentity) {
        m_nodeId = nodeId;
        m_client = client;
        m_pgsqlIdentity = pgsqlIdentity;
    }

    public String getNodeId() {
        return m_nodeId;
    }

    public DatabaseMaintenanceClientProxy getClient() {
        return m_client;
    }

    public String getPgsqlIdentity() {
        return m_pgsqlIdentity;
    }

    @Override
    public void close() throws Exception {
        // A null proxy is allowed and simply skipped.
        if (m_client != null) {
            m_client.close();
        }
    }
}
