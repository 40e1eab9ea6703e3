/*
 * Checks that the Windows firewall cleanup closes only the port and program rules named for the
 * product and leaves every other rule open. An anonymous subclass feeds canned netsh-style
 * listings through the two reader hooks and records each close in a list instead of touching the
 * firewall, so the assertion sees exactly which rules were closed and in what order.
 */
package com.elverel.tabadmin.firewall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.firewall.Firewall.FirewallProtocol;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WindowsFirewallTest {
    @Test
    void cleanupClosesOnlyTheProductsPortsAndPrograms() throws Exception {
        List<String> closed = new ArrayList<>();
        WindowsFirewall firewall = new WindowsFirewall() {
            @Override
            protected BufferedReader getPortOpeningsReader() {
                // A header row and three port rules: the first two are named for the product and
                // must be closed; the third must stay open.
                return new BufferedReader(new StringReader("Port   Protocol  Mode     Direction     Name\n"
                        + "8850   TCP       Enable   Inbound       Tableau Server Controller\n"
                        + "9000   UDP       Enable   Inbound       Tableau Server Gateway\n"
                        + "3389   TCP       Enable   Inbound       Remote Desktop\n"));
            }

            @Override
            protected BufferedReader getAllowedProgramReader() {
                // This listing has no header; the path after " / " is what reaches
                // closeAllowedProgram.
                return new BufferedReader(new StringReader(
                        "Enable   Inbound       Tableau Server Agent / C:\\bin\\agent.exe\n"
                        + "Enable   Inbound       Other Product / C:\\other.exe\n"));
            }

            @Override
            public void closePort(TabServiceEnvironment environment, int port, FirewallProtocol protocol) {
                closed.add(port + "/" + protocol);
            }

            @Override
            protected void closeAllowedProgram(String program) {
                closed.add(program);
            }
        };

        // The overridden closePort ignores the environment, so null is enough here.
        firewall.cleanup(null);

        // Ports come first in listing order, then programs; the header, the third port and the
        // other program never appear.
        assertEquals(List.of("8850/TCP", "9000/UDP", "C:\\bin\\agent.exe"), closed);
    }
}
