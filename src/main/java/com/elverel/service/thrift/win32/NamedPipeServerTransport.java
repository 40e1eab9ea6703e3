/*
 * Serves Thrift clients over a Windows named pipe. listen only sets a flag. Each accept creates a
 * new pipe instance, blocks until a client connects, and returns it wrapped in a
 * Win32NamedPipeTransport. close clears the flag and, if an accept is blocked, connects to the
 * pipe itself, so accept wakes, sees the flag and throws.
 */
package com.elverel.service.thrift.win32;

import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A Thrift server transport on a Windows named pipe: each accept makes a pipe instance and waits
 * for a client to connect to it.
 */
public class NamedPipeServerTransport extends TServerTransport {

    private static final int BUFFER_SIZE = 65536;

    private final String m_name;
    /**
     * Null unless setTransportWorldAccessible has run; in that case CreateNamedPipe receives the
     * null-DACL descriptor.
     */
    private WinBase.SECURITY_ATTRIBUTES m_securityAttributes;
    /**
     * Volatile because close runs on a different thread from the blocked accept.
     */
    private volatile boolean m_listening;
    /**
     * Holds the pipe while accept waits in ConnectNamedPipe, which tells close there is a waiter
     * to wake.
     */
    private volatile WinNT.HANDLE m_pendingPipe;

    /**
     * @param name the pipe's name (\\.\pipe\...)
     */
    public NamedPipeServerTransport(String name) {
        m_name = Preconditions.checkNotNull(name, "name is null");
    }

    @Override
    public void listen() throws TTransportException {
        m_listening = true;
    }

    @Override
    public TTransport accept() throws TTransportException {
        if (!m_listening) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Not listening on " + m_name);
        }
        // Unlimited instances let a fresh instance be created for the next client while earlier
        // ones are still in use. The pipe is in byte mode, with 64 KiB buffers in each direction
        // and a default timeout of 0.
        WinNT.HANDLE pipe = Kernel32.INSTANCE.CreateNamedPipe(m_name, WinBase.PIPE_ACCESS_DUPLEX,
                WinBase.PIPE_TYPE_BYTE | WinBase.PIPE_READMODE_BYTE | WinBase.PIPE_WAIT,
                WinBase.PIPE_UNLIMITED_INSTANCES, BUFFER_SIZE, BUFFER_SIZE, 0, m_securityAttributes);
        if (WinBase.INVALID_HANDLE_VALUE.equals(pipe)) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Cannot create " + m_name + ": " + Kernel32.INSTANCE.GetLastError());
        }
        m_pendingPipe = pipe;
        // ERROR_PIPE_CONNECTED means a client connected between creation and this call, which
        // still counts as connected.
        boolean connected = m_listening && (Kernel32.INSTANCE.ConnectNamedPipe(pipe, null)
                || Kernel32.INSTANCE.GetLastError() == WinError.ERROR_PIPE_CONNECTED);
        m_pendingPipe = null;
        // After close, the client that woke accept is close's own, so its pipe is closed here
        // instead of being handed to the server.
        if (!connected || !m_listening) {
            Kernel32.INSTANCE.CloseHandle(pipe);
            throw new TTransportException(TTransportException.UNKNOWN, "No client connected to " + m_name);
        }
        return new Win32NamedPipeTransport(m_name, pipe);
    }

    /**
     * Lets every local user connect to the pipe instances made from now on (a null DACL).
     */
    protected void setTransportWorldAccessible() {
        // A 64 KiB buffer backs the descriptor structure.
        WinNT.SECURITY_DESCRIPTOR descriptor = new WinNT.SECURITY_DESCRIPTOR(64 * 1024);
        Advapi32.INSTANCE.InitializeSecurityDescriptor(descriptor, WinNT.SECURITY_DESCRIPTOR_REVISION);
        // The DACL is present but null, which grants access to everyone.
        Advapi32.INSTANCE.SetSecurityDescriptorDacl(descriptor, true, null, false);
        WinBase.SECURITY_ATTRIBUTES attributes = new WinBase.SECURITY_ATTRIBUTES();
        attributes.lpSecurityDescriptor = descriptor.getPointer();
        attributes.bInheritHandle = false;
        m_securityAttributes = attributes;
    }

    @Override
    public void close() {
        m_listening = false;
        if (m_pendingPipe != null) {
            // Opening the pipe as a client completes the pending ConnectNamedPipe. The handle only
            // serves to wake accept, so it is closed at once.
            WinNT.HANDLE client = Kernel32.INSTANCE.CreateFile(m_name, WinNT.GENERIC_READ, 0, null,
                    WinNT.OPEN_EXISTING, 0, null);
            if (!WinBase.INVALID_HANDLE_VALUE.equals(client)) {
                Kernel32.INSTANCE.CloseHandle(client);
            }
        }
    }
}
