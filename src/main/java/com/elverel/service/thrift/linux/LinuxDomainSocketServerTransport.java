package com.elverel.service.thrift.linux;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A Thrift server transport listening on a Unix domain socket. The socket file is made by
 * {@link #listen()} (replacing a stale one) and removed by {@link #close()}.
 */
public class LinuxDomainSocketServerTransport extends TServerTransport {

    private final Path m_path;
    private ServerSocketChannel m_channel;

    /**
     * @param path the socket's path
     */
    public LinuxDomainSocketServerTransport(String path) {
        m_path = Paths.get(Preconditions.checkNotNull(path, "path is null"));
    }

    @Override
    public void listen() throws TTransportException {
        try {
            // A leftover socket file from an earlier run would make bind fail, so it is removed
            // first. Any file at this path is deleted, not only a socket.
            Files.deleteIfExists(m_path);
            m_channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            m_channel.bind(UnixDomainSocketAddress.of(m_path));
        } catch (IOException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot listen on " + m_path, e);
        }
    }

    @Override
    public TTransport accept() throws TTransportException {
        try {
            // Blocks until a client connects. listen() must have run first, because m_channel is
            // set only there.
            return new LinuxDomainSocketTransport(m_path.toString(), m_channel.accept());
        } catch (IOException e) {
            throw new TTransportException(TTransportException.UNKNOWN, e);
        }
    }

    /**
     * Lets every local user connect to the socket.
     *
     * @throws TTransportException when the permissions cannot be set
     */
    protected void setTransportWorldAccessible() throws TTransportException {
        try {
            // Call this only after listen(), which creates the socket file. Connecting needs write
            // access to that file, so read and write are granted to all.
            Files.setPosixFilePermissions(m_path, PosixFilePermissions.fromString("rw-rw-rw-"));
        } catch (IOException e) {
            throw new TTransportException(TTransportException.UNKNOWN, e);
        }
    }

    @Override
    public void close() {
        try {
            if (m_channel != null) {
                m_channel.close();
            }
            // The file is removed even when the channel was never opened, which frees the path for
            // the next listen().
            Files.deleteIfExists(m_path);
        } catch (IOException e) {
            // nothing more to release
        }
    }

    @Override
    public void interrupt() {
        // Closing the channel makes a thread blocked in accept() fail with an IOException, which
        // reaches it as a TTransportException.
        close();
    }
}
