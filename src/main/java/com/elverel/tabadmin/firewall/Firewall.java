/*
 * Chooses a platform-specific firewall once, at construction, and forwards every IFirewall call to
 * it unchanged, so callers use one type on any operating system. It also holds the scope and
 * protocol enums that the interface and both implementations share.
 */
package com.elverel.tabadmin.firewall;

import com.elverel.service.TabServiceEnvironment;

import java.io.IOException;

import org.apache.commons.lang.SystemUtils;

/**
 * Firewall handles opening and closing ports for all OS's/platforms that you would install the
 * Tab Service Runner on.
 */
public class Firewall implements IFirewall {
    /**
     * Fixed for the object's lifetime; the operating-system check is not repeated after
     * construction.
     */
    private final IFirewall m_implementation;

    public Firewall() {
        // Windows gets the netsh-backed implementation, and every other operating system gets
        // LinuxFirewall, whose methods return without doing anything.
        if (SystemUtils.IS_OS_WINDOWS) {
            m_implementation = new WindowsFirewall();
        } else {
            m_implementation = new LinuxFirewall();
        }
    }

    /**
     * @see IFirewall#open(com.elverel.service.TabServiceEnvironment, FirewallScope)
     */
    @Override
    public void open(final TabServiceEnvironment tabServiceEnvironment,
                     final FirewallScope scope)
            throws Exception {
        m_implementation.open(tabServiceEnvironment, scope);
    }

    @Override
    public void close(final TabServiceEnvironment tabServiceEnvironment)
            throws IOException {
        m_implementation.close(tabServiceEnvironment);
    }

    @Override
    public void openPort(final TabServiceEnvironment tabServiceEnvironment,
                         final int port, final FirewallProtocol protocol)
            throws Exception {
        m_implementation.openPort(tabServiceEnvironment, port, protocol);
    }

    @Override
    public void closePort(final TabServiceEnvironment tabServiceEnvironment,
                          final int port, final FirewallProtocol protocol)
            throws Exception {
        m_implementation.closePort(tabServiceEnvironment, port, protocol);
    }

    @Override
    public void cleanup(TabServiceEnvironment tabServiceEnvironment)
            throws IOException {
        m_implementation.cleanup(tabServiceEnvironment);
    }

    /**
     * WindowsFirewall passes the scope name straight to netsh as remoteip, and its open rejects
     * CUSTOM with IllegalArgumentException.
     */
    public static enum FirewallScope {
        ANY,
        LOCALSUBNET,
        CUSTOM  // not implemented
    }

    public static enum FirewallProtocol {
        TCP,
        UDP,
        ALL
    }

}
