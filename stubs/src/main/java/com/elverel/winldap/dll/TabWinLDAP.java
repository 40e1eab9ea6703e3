// Stand-in for TabWinLDAP, the Windows-only native LDAP binding (com.elverel.winldap.dll) that
// binds to Active Directory through the Windows LDAP API. It is not available on this platform:
// opening a connection throws.
package com.elverel.winldap.dll;

/**
 * A connection to a domain's directory through the Windows LDAP API; not available here.
 */
public class TabWinLDAP
{
    /**
     * Would bind to the domain's directory with the given credentials.
     *
     * @throws UnsupportedOperationException always: the native binding exists only on Windows
     */
    public TabWinLDAP(String domain, long port, long sslPort, String username, String password, boolean allowInsecure)
    {
        throw new UnsupportedOperationException("TabWinLDAP needs the Windows-only native LDAP library,"
                + " which is not available on " + System.getProperty("os.name"));
    }

    /**
     * Closes the connection.
     */
    public void Close()
    {
    }
}
