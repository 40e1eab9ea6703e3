/*
 * Manages Windows Firewall rules for a service by running netsh as a child process with a
 * 60-second limit. For queries, it captures netsh's output into a string and rereads it line by
 * line. open first deletes every rule bound to the service binary and then adds inbound allow
 * rules for it over TCP and UDP. openPort adds a rule only when a port query shows it missing.
 * cleanup parses the port and allowed-program listings and deletes each entry that matches a fixed
 * name prefix. Interruption, abort and timeout of netsh are rethrown as FirewallException.
 */
package com.elverel.tabadmin.firewall;

import com.elverel.exec.StringSinkProcessor;
import com.elverel.exec.TabProcessRunner;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.firewall.Firewall.FirewallProtocol;
import com.elverel.tabadmin.firewall.Firewall.FirewallScope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsFirewall implements IFirewall {

    /**
     * Timeout passed to every netsh run: 60 * 1000 = 60000, read as milliseconds by the unit
     * below.
     */
    private static final long DEFAULT_TIMEOUT_INTERVAL = 60L * 1000L;   // 60 sec
    private static final TimeUnit DEFAULT_TIMEOUT_TIMEUNIT = TimeUnit.MILLISECONDS;

    /**
     * Matches allowed-program listing lines whose rule name starts with the fixed prefix. Group 3
     * captures the text after " / ", which cleanup passes on as the program path.
     */
    private final Pattern m_allowedProgramPattern = Pattern.compile("(Enable|Disable) *(Inbound|Outbound) *Tableau Server.* / (.*)");
    /**
     * Matches port listing lines, such as one starting "8080 TCP Enable Inbound" followed by the
     * prefix. Group 1 gives 8080 and group 2 gives TCP, and both are fed to closePort.
     */
    private final Pattern m_portPattern = Pattern
            .compile("([0-9]*) *(TCP|UDP) *(Enable|Disable) *(Inbound|Outbound) *Tableau Server.*");

    @Override
    public void open(TabServiceEnvironment tabServiceEnvironment,
                     FirewallScope scope) throws Exception {
        // Deleting the binary's existing rules first means repeated opens replace the rules rather
        // than stack duplicates.
        close(tabServiceEnvironment);

        switch (scope) {
        case ANY:
        // ANY and LOCALSUBNET share one path; their enum names become the remoteip value.
        case LOCALSUBNET:
            openAllowedProgram(tabServiceEnvironment.getUniqueDisplayName(),
                    tabServiceEnvironment.getAbsolutePathToServiceBinary(),
                    scope);
            return;
        default:
            // CUSTOM lands here after close has already run, so the old rules stay deleted and no
            // new ones are added. A null scope throws NullPointerException at the switch, also
            // after close.
            throw new IllegalArgumentException("Scope type is not valid");
        }
    }

    @Override
    public void cleanup(TabServiceEnvironment tabServiceEnvironment)
            throws IOException {
        // close any open ports we've registered
        BufferedReader portReader = getPortOpeningsReader();
        String line;
        // Port rules are removed before program rules, and each matching line starts its own netsh
        // delete.
        while ((line = portReader.readLine()) != null) {
            Matcher matcher = m_portPattern.matcher(line);
            if (matcher.matches()) {
                // Group 2 can only be TCP or UDP, so valueOf always finds a constant.
                closePort(tabServiceEnvironment, Integer.parseInt(matcher.group(1)),
                        FirewallProtocol.valueOf(matcher.group(2)));
            }
        }

        // close all registered programs
        BufferedReader reader = getAllowedProgramReader();
        // Reuses the same line variable for the second listing. Each matched path loses all of its
        // rules, whichever environment added them.
        while ((line = reader.readLine()) != null) {
            Matcher matcher = m_allowedProgramPattern.matcher(line);
            if (matcher.matches()) {
                closeAllowedProgram(matcher.group(3));
            }
        }
    }

    /*
     * @see IFirewall#close(com.elverel.service.TabServiceEnvironment)
     */
    @Override
    public void close(TabServiceEnvironment tabServiceEnvironment)
            throws IOException {
        // Deletes by the binary's path alone, so every rule bound to that program goes, whatever
        // its name or protocol.
        closeAllowedProgram(tabServiceEnvironment
                .getAbsolutePathToServiceBinary().toString());
    }

    /*
     * @see IFirewall#openPort(com.elverel.service.TabServiceEnvironment, int, FirewallProtocol)
     */
    @Override
    public void openPort(TabServiceEnvironment tabServiceEnvironment, int port,
                         FirewallProtocol protocol) throws Exception {
        // Port rules are named with getDisplayName, whereas open names program rules with
        // getUniqueDisplayName.
        final String name = tabServiceEnvironment.getDisplayName();

        // check if the port is already open
        if (isPortOpen(name, port, protocol)) {
            // Returning early avoids adding another identical rule; isPortOpen defines what counts
            // as open.
            return;
        }

        // Inbound allow rule limited to the private and domain profiles. The protocol enum prints
        // as-is, for example protocol=TCP or protocol=ALL.
        TabProcessRunner procRunner = TabProcessRunner.newInstance()
                .withCommands(
                        "netsh", "advfirewall", "firewall", "add", "rule",
                        "dir=in",
                        "profile=private,domain",
                        "action=allow", "localport=" + port,
                        "protocol=" + protocol, "name=" + name);
        handleProcess(procRunner);
    }

    /*
     * @see IFirewall#closePort(com.elverel.service.TabServiceEnvironment, int, FirewallProtocol)
     */
    @Override
    public void closePort(TabServiceEnvironment tabServiceEnvironment,
                          int port, FirewallProtocol protocol) throws IOException {
        // Matches on port and protocol with name=all, so rules added by anything else for that
        // port are removed too.
        TabProcessRunner procRunner = TabProcessRunner.newInstance()
                .withCommands(
                        "netsh", "advfirewall", "firewall", "delete", "rule",
                        "localport=" + port,
                        "protocol=" + protocol, "name=all");
        handleProcess(procRunner);
    }

    /**
     * Opens a program in the firewall.
     *
     * @param name    friendly name
     * @param program absolute path to the executable being allowed
     * @param scope   IP scope for allowed access
     * @throws java.io.IOException on error
     */
    protected void openAllowedProgram(String name, Path program,
                                      FirewallScope scope) throws IOException {
        // Adds two rules under the same name and program, one per protocol.
        openAllowedProgram(name, program.toString(), scope, "tcp");
        openAllowedProgram(name, program.toString(), scope, "udp");
    }

    private void openAllowedProgram(String name, String program,
                                    FirewallScope scope, String protocol) throws IOException {
        // The scope enum's name is passed verbatim, for example remoteip=LOCALSUBNET.
        TabProcessRunner procRunner = TabProcessRunner.newInstance()
                .withCommands(
                        "netsh", "advfirewall", "firewall", "add", "rule",
                        "dir=in",
                        "profile=private,domain",
                        "action=allow", "remoteip=" + scope,
                        "protocol=" + protocol, "name=" + name,
                        "program=" + program);
        handleProcess(procRunner);
    }

    /**
     * Closes a program in the windows firewall.
     *
     * @param program absolute path to the executable
     * @throws java.io.IOException on error
     */
    protected void closeAllowedProgram(String program) throws IOException {
        // name=all together with program= limits the deletion to rules bound to that executable
        // path.
        TabProcessRunner procRunner = TabProcessRunner.newInstance()
                .withCommands(
                        "netsh", "advfirewall", "firewall", "delete", "rule",
                        "name=all", "program=" + program
                );
        handleProcess(procRunner);
    }

    /**
     * Checks whether a port is open, by enumerating over the registered open
     * ports
     *
     * @param name     friendly name
     * @param port     port number
     * @param protocol TCP, UDP, or ALL
     * @return true if the port is found in the list of open ports
     * @throws java.io.IOException on error
     */
    protected boolean isPortOpen(String name, int port, FirewallProtocol protocol) throws IOException {
        final BufferedReader reader = getPortOpeningsReader();

        // Each pattern must match the whole line: port, protocol, Enable, Inbound, then the name
        // at the very end, with zero or more spaces between the parts.
        Pattern tcp = Pattern.compile(port + " *TCP *Enable *Inbound *" + name);
        Pattern udp = Pattern.compile(port + " *UDP *Enable *Inbound *" + name);
        int count = 0;
        String line;
        while ((line = reader.readLine()) != null) {

            // Under ALL, TCP and UDP matches add to one shared total.
            switch (protocol) {
                case TCP:
                    if (tcp.matcher(line).matches()) {
                        count++;
                    }
                    break;
                case UDP:
                    if (udp.matcher(line).matches()) {
                        count++;
                    }
                    break;
                case ALL:
                    if (tcp.matcher(line).matches()) {
                        count++;
                    }
                    if (udp.matcher(line).matches()) {
                        count++;
                    }
                    break;
            }
        }

        // A port counts as open only at exactly two matching lines per protocol: 2 for TCP or UDP,
        // 4 for ALL. For example, TCP with one or three matching lines returns false.
        return ((protocol == FirewallProtocol.ALL && count == 4)
                || (protocol != FirewallProtocol.ALL && count == 2));
    }

    /**
     * Returns a reader for the output of the `netsh firewall show allowedprogram` command
     *
     * @return reader
     * @throws java.io.IOException on error
     */
    protected BufferedReader getAllowedProgramReader() throws IOException {
        StringBuilder output = new StringBuilder();
        // Queries the netsh firewall context rather than advfirewall; the line processor appends
        // each output line to the builder.
        TabProcessRunner procRunner = TabProcessRunner.newInstance().withCommands(
                "netsh", "firewall", "show", "allowedprogram", "verbose=enable")
                .withLineProcessor(new StringSinkProcessor(output));
        handleProcess(procRunner);

        // Wraps the captured text so callers can read it line by line.
        StringReader reader = new StringReader(output.toString());
        return new BufferedReader(reader);
    }

    /**
     * Returns a reader for the output of the `netsh firewall show portopening` command
     *
     * @return reader
     * @throws java.io.IOException on error
     */
    protected BufferedReader getPortOpeningsReader() throws IOException {
        StringBuilder output = new StringBuilder();
        // Same capture approach as getAllowedProgramReader, but listing port openings, which
        // cleanup and isPortOpen parse.
        TabProcessRunner procRunner = TabProcessRunner.newInstance().withCommands(
                "netsh", "firewall", "show", "portopening")
                .withLineProcessor(new StringSinkProcessor(output));
        handleProcess(procRunner);
        StringReader reader = new StringReader(output.toString());
        return new BufferedReader(reader);
    }

    /**
     * Runs the command under the 60-second limit and rethrows each of the three failures as
     * FirewallException, keeping the original as the cause.
     */
    private void handleProcess(TabProcessRunner procRunner) throws IOException {
        try {
            procRunner.execute(DEFAULT_TIMEOUT_INTERVAL, DEFAULT_TIMEOUT_TIMEUNIT);
        } catch (InterruptedException e) {
            throw new FirewallException("Process was interrupted", e);
        } catch (ExecutionException e) {
            throw new FirewallException("Process was aborted", e);
        } catch (TimeoutException e) {
            throw new FirewallException("Process timed out", e);
        }
    }
}
