/*
 * Linux implementation in which every operation returns at once without touching the system. On
 * non-Windows hosts, Firewall calls therefore succeed but open or close no ports or programs.
 */
package com.elverel.tabadmin.firewall;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.firewall.Firewall.FirewallProtocol;
import com.elverel.tabadmin.firewall.Firewall.FirewallScope;

public class LinuxFirewall implements IFirewall {

    /**
     * Accepts any scope, CUSTOM and null included, because the argument is never read.
     */
    @Override
    public void open(TabServiceEnvironment tabServiceEnvironment,
                     FirewallScope scope) {
        // LINUX_TODO: using ufw?
        return;
    }

    @Override
    public void close(TabServiceEnvironment tabServiceEnvironment) {
        // LINUX_TODO: using ufw?
        return;
    }

    @Override
    public void openPort(TabServiceEnvironment tabServiceEnvironment, int port,
                         FirewallProtocol protocol) {
        // LINUX_TODO: using ufw?
        return;
    }

    @Override
    public void closePort(TabServiceEnvironment tabServiceEnvironment,
                          int port, FirewallProtocol protocol) {
        // LINUX_TODO: using ufw?
        return;
    }

    /**
     * Nothing was registered by the other methods, so cleanup has nothing to remove.
     */
    @Override
    public void cleanup(TabServiceEnvironment tabServiceEnvironment) {
        // LINUX_TODO: using ufw?
        return;        
    }

}
