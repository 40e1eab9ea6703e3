/*
 * Carries Thrift bytes over a Unix domain socket through a java.nio SocketChannel. A client
 * transport connects in open(); the package-private constructor instead wraps a channel a server
 * already accepted, as LinuxDomainSocketServerTransport.accept does. Reads and writes go straight
 * to the channel. getClientUID asks the kernel for the peer's credentials and maps the user name
 * to a uid through LinuxPosixUtils. No message size accounting is kept, so the size hooks do
 * nothing and the configuration is a default TConfiguration.
 */
package com.elverel.service.thrift.linux;

import com.google.common.base.Preconditions;
import com.elverel.service.LinuxPosixUtils;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import jdk.net.ExtendedSocketOptions;
import jdk.net.UnixDomainPrincipal;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A Thrift transport over a Unix domain socket.
 */
public class LinuxDomainSocketTransport extends TTransport {

    private final String m_path;
    private final TConfiguration m_configuration = new TConfiguration();
    private SocketChannel m_channel;

    /**
     * @param path the socket's path; the transport connects to it when opened
     */
    public LinuxDomainSocketTransport(String path) {
        // Rejecting null here makes a missing path fail at construction rather than at open().
        m_path = Preconditions.checkNotNull(path, "path is null");
    }

    /** A transport over a connection a server accepted. */
    LinuxDomainSocketTransport(String path, SocketChannel channel) {
        // The channel is already connected, so open() is not called; isOpen() is true while the
        // channel stays open.
        m_path = path;
        m_channel = channel;
    }

    /**
     * @return the user id of the process at the other end
     * @throws IOException when the socket cannot tell
     */
    public int getClientUID() throws IOException {
        // Needs a connected channel: on a client transport before open() the channel is null and
        // this throws NullPointerException.
        UnixDomainPrincipal peer = m_channel.getOption(ExtendedSocketOptions.SO_PEERCRED);
        return LinuxPosixUtils.usernameToUid(peer.user().getName());
    }

    @Override
    public boolean isOpen() {
        return m_channel != null && m_channel.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        try {
            m_channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            m_channel.connect(UnixDomainSocketAddress.of(m_path));
        } catch (IOException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot connect to " + m_path, e);
        }
    }

    @Override
    public void close() {
        try {
            if (m_channel != null) {
                m_channel.close();
            }
        } catch (IOException e) {
            // already unusable
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        try {
            int read = m_channel.read(ByteBuffer.wrap(buf, off, len));
            // A negative count means the peer closed its end; END_OF_FILE tells Thrift no more
            // data will come.
            if (read < 0) {
                throw new TTransportException(TTransportException.END_OF_FILE, "The socket was closed");
            }
            return read;
        } catch (IOException e) {
            throw new TTransportException(TTransportException.UNKNOWN, e);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(buf, off, len);
            // One channel write may take only part of the buffer, so it loops until every byte is
            // sent.
            while (buffer.hasRemaining()) {
                m_channel.write(buffer);
            }
        } catch (IOException e) {
            throw new TTransportException(TTransportException.UNKNOWN, e);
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
