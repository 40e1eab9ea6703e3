/*
 * Carries Thrift bytes over a Windows named pipe through JNA calls to Kernel32 and Advapi32. A
 * client transport opens an existing pipe with CreateFile for reading and writing; the
 * package-private constructor instead wraps a handle a server already connected. isOpen only
 * checks that a handle is held. getClientToken impersonates the pipe client on the current thread,
 * opens that thread's token for query and always reverts to self before returning, so the thread's
 * own identity is restored whether or not the token could be opened.
 */
package com.elverel.service.thrift.win32;

import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A Thrift transport over a Windows named pipe, through the Win32 API (JNA).
 */
public class Win32NamedPipeTransport extends TTransport {

    /** The Advapi32 call that jna-platform does not map. */
    private interface PipeClientImpersonation extends StdCallLibrary {
        /**
         * Binds to the Win32 function of the same name in Advapi32; returns true on success.
         */
        boolean ImpersonateNamedPipeClient(WinNT.HANDLE pipe);
    }

    private final String m_name;
    private final TConfiguration m_configuration = new TConfiguration();
    private WinNT.HANDLE m_pipe;

    /**
     * @param name the pipe's name (\\.\pipe\...); the transport connects to it when opened
     */
    public Win32NamedPipeTransport(String name) {
        m_name = Preconditions.checkNotNull(name, "name is null");
    }

    /** A transport over a pipe instance a server connected. */
    Win32NamedPipeTransport(String name, WinNT.HANDLE pipe) {
        m_name = name;
        m_pipe = pipe;
    }

    /**
     * @return the access token of the process at the other end; the caller closes it
     * @throws TTransportException when the client cannot be impersonated
     */
    public WinNT.HANDLE getClientToken() throws TTransportException {
        PipeClientImpersonation advapi32 = Native.load("Advapi32", PipeClientImpersonation.class, W32APIOptions.DEFAULT_OPTIONS);
        if (!advapi32.ImpersonateNamedPipeClient(m_pipe)) {
            // GetLastError is read right after the failed call, before another Win32 call can
            // replace the error code.
            throw new TTransportException("Cannot impersonate the pipe client: " + Kernel32.INSTANCE.GetLastError());
        }
        try {
            WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
            // openAsSelf is true, so the token is opened with the process's own security context
            // rather than the impersonated client's, which may lack the right to open it.
            if (!Advapi32.INSTANCE.OpenThreadToken(Kernel32.INSTANCE.GetCurrentThread(), WinNT.TOKEN_QUERY, true, token)) {
                throw new TTransportException("Cannot open the client's token: " + Kernel32.INSTANCE.GetLastError());
            }
            return token.getValue();
        } finally {
            // In finally so the thread never keeps the client's identity, even when
            // OpenThreadToken fails and throws.
            Advapi32.INSTANCE.RevertToSelf();
        }
    }

    @Override
    public boolean isOpen() {
        return m_pipe != null;
    }

    @Override
    public void open() throws TTransportException {
        // OPEN_EXISTING with share mode 0 only connects to a pipe a server has already created; it
        // creates nothing.
        WinNT.HANDLE pipe = Kernel32.INSTANCE.CreateFile(m_name, WinNT.GENERIC_READ | WinNT.GENERIC_WRITE, 0, null,
                WinNT.OPEN_EXISTING, 0, null);
        // CreateFile signals failure with INVALID_HANDLE_VALUE, not null, so that sentinel is
        // compared.
        if (WinBase.INVALID_HANDLE_VALUE.equals(pipe)) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Cannot open " + m_name + ": " + Kernel32.INSTANCE.GetLastError());
        }
        m_pipe = pipe;
    }

    @Override
    public void close() {
        if (m_pipe != null) {
            Kernel32.INSTANCE.CloseHandle(m_pipe);
            // Nulling the handle makes isOpen() false and turns a second close() into a no-op
            // instead of closing the handle twice.
            m_pipe = null;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        // ReadFile fills a whole array with no offset, so bytes land in a temporary array first
        // and are copied to buf at off; e.g. len 100 with 40 bytes available copies 40 bytes to
        // buf[off..off+39] and returns 40.
        byte[] chunk = new byte[len];
        IntByReference read = new IntByReference();
        // A read of zero bytes is handled like a failed read: both end as END_OF_FILE.
        if (!Kernel32.INSTANCE.ReadFile(m_pipe, chunk, len, read, null) || read.getValue() == 0) {
            throw new TTransportException(TTransportException.END_OF_FILE, "The pipe was closed");
        }
        System.arraycopy(chunk, 0, buf, off, read.getValue());
        return read.getValue();
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        // WriteFile also takes no offset, so the requested slice is copied into a fresh array of
        // exactly len bytes.
        byte[] chunk = new byte[len];
        System.arraycopy(buf, off, chunk, 0, len);
        IntByReference written = new IntByReference();
        // A write that sends fewer than len bytes counts as a failure; the remainder is not sent
        // again.
        if (!Kernel32.INSTANCE.WriteFile(m_pipe, chunk, len, written, null) || written.getValue() != len) {
            throw new TTransportException(TTransportException.UNKNOWN, "Cannot write to the pipe");
        }
    }

    @Override
    public TConfiguration getConfiguration() {
        return m_configuration;
    }

    @Override
    public void updateKnownMessageSize(long size) {
        // no message size limit is kept
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) {
        // no message size limit is kept
    }
}
