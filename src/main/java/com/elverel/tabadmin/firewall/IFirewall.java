/*
 * Declares the firewall operations a service environment needs: letting its binary through or
 * removing that (open/close), opening and closing single ports, and cleanup. open, openPort and
 * closePort may throw any Exception, while close and cleanup throw only IOException.
 */
package com.elverel.tabadmin.firewall;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.firewall.Firewall.FirewallProtocol;
import com.elverel.tabadmin.firewall.Firewall.FirewallScope;

import java.io.IOException;

public interface IFirewall {
    void open(final TabServiceEnvironment tabServiceEnvironment,
              final FirewallScope scope) throws Exception;

    void close(final TabServiceEnvironment tabServiceEnvironment)
            throws IOException;

    void openPort(final TabServiceEnvironment tabServiceEnvironment,
                  final int port, final FirewallProtocol protocol) throws Exception;

    void closePort(final TabServiceEnvironment tabServiceEnvironment,
                   final int port, final FirewallProtocol protocol) throws Exception;

    void cleanup(TabServiceEnvironment tabServiceEnvironment) throws IOException;
}
