package com.elverel.tdfs.filestore.status;

import com.elverel.service.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Client of a file store node's status service: the line "status" asks, one line of JSON
 * (a FileStoreStatus) answers.
 */
public final class StatusClientSpi
{
    /**
     * Opens a connection to the status service.
     *
     * @param host the node
     * @param port the status port
     * @return the open connection
     * @throws UncheckedIOException when the connection cannot be opened
     */
    public IClientStatusConnection connect(String host, int port)
    {
        try
        {
            // The Socket constructor connects at once, so a host that cannot be reached fails
            // here.
            return new Connection(new Socket(host, port));
        }
        catch (IOException e)
        {
            // Wrapped unchecked so connect needs no throws clause; the cause keeps the original
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    private static final class Connection implements IClientStatusConnection
    {
        private final Socket m_socket;

        Connection(Socket socket)
        {
            m_socket = socket;
        }

        @Override
        public FileStoreStatus getFileStoreStatus() throws IOException
        {
            Writer out = new OutputStreamWriter(m_socket.getOutputStream(), StandardCharsets.UTF_8);
            // The request is a single line; the flush sends it before the read below blocks for
            // the answer.
            out.write("status\n");
            out.flush();
            // The answer must arrive on one line; readLine returns null when the node closes the
            // stream first.
            String line = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null)
            {
                throw new IOException("The file store status service closed the connection without an answer");
            }
            // The line is parsed as a FileStoreStatus.
            return Json.readValue(line, FileStoreStatus.class);
        }

        @Override
        public void close() throws IOException
        {
            // Closing the socket also closes its streams.
            m_socket.close();
        }
    }
}
