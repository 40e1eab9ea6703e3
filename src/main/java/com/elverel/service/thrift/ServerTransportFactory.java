package com.elverel.service.thrift;

import com.elverel.service.thrift.linux.LinuxDomainSocketTransport;
import com.elverel.service.thrift.win32.Win32NamedPipeTransport;
import com.sun.jna.Platform;

import org.apache.thrift.transport.TTransport;

/**
 * Makes the client transport for a local service endpoint named by a pipe name: a named pipe on
 * Windows, a Unix domain socket elsewhere.
 */
public final class ServerTransportFactory {

    private ServerTransportFactory() {
    }

    /**
     * Creates an unopened transport to the named local endpoint.
     *
     * @param name the pipe name; on Linux the path of the socket
     * @return the transport; the caller opens and closes it
     */
    public static TTransport newTransportInstance(String name) {
        // Every platform other than Windows gets a Unix domain socket, so the name must then be a
        // filesystem path rather than a \\.\pipe\ name.
        if (Platform.isWindows()) {
            return new Win32NamedPipeTransport(name);
        }
        return new LinuxDomainSocketTransport(name);
    }
}
