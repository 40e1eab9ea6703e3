package com.elverel.tabadmin.webapp.grpc.data;

/**
 * A named analytics extensions connection of a site, as sent to and returned by the analytics
 * extensions service.
 */
public class AnalyticsExtensionsConnection {

    private String m_connectionType;
    private String m_connectionName;
    private String m_host;
    /**
     * Zero until set. Nothing here checks the range.
     */
    private int m_port;
    private boolean m_isAuthEnabled;
    private String m_username;
    private String m_password;
    private boolean m_isSslEnabled;

    /** @return the connection type's name, e.g. "python" */
    public String getConnectionType() {
        return m_connectionType;
    }

    /** @param connectionType the connection type's name */
    public void setConnectionType(String connectionType) {
        m_connectionType = connectionType;
    }

    /** @return the connection's name */
    public String getConnectionName() {
        return m_connectionName;
    }

    /** @param connectionName the connection's name */
    public void setConnectionName(String connectionName) {
        m_connectionName = connectionName;
    }

    /** @return the host of the extension server */
    public String getHost() {
        return m_host;
    }

    /** @param host the host of the extension server */
    public void setHost(String host) {
        m_host = host;
    }

    /** @return the port of the extension server */
    public int getPort() {
        return m_port;
    }

    /** @param port the port of the extension server */
    public void setPort(int port) {
        m_port = port;
    }

    /** @return whether the connection signs in */
    public boolean getIsAuthEnabled() {
        // The name getIs…, not is…, makes bean tools call this property "isAuthEnabled" rather
        // than "authEnabled". The same holds for getIsSslEnabled.
        return m_isAuthEnabled;
    }

    /** @param isAuthEnabled whether the connection signs in */
    public void setIsAuthEnabled(boolean isAuthEnabled) {
        m_isAuthEnabled = isAuthEnabled;
    }

    /** @return the user name to sign in with */
    public String getUsername() {
        return m_username;
    }

    /** @param username the user name to sign in with */
    public void setUsername(String username) {
        m_username = username;
    }

    /** @return the password to sign in with */
    public String getPassword() {
        return m_password;
    }

    /** @param password the password to sign in with */
    public void setPassword(String password) {
        m_password = password;
    }

    /** @return whether the connection uses TLS */
    public boolean getIsSslEnabled() {
        return m_isSslEnabled;
    }

    /** @param isSslEnabled whether the connection uses TLS */
    public void setIsSslEnabled(boolean isSslEnabled) {
        m_isSslEnabled = isSslEnabled;
    }
}
