/*
 * Checks that the configured mail server will accept a sender, without sending any mail.
 * createSmtpClient reads the svcmonitor.notification.smtp settings into an SmtpClient. Its
 * testConnection then runs one dialog: greeting, EHLO, an optional STARTTLS upgrade, optional AUTH
 * LOGIN, then MAIL FROM, RSET and QUIT. Each step goes through expect, which writes on and reads
 * from the streams that open stored. So open must run on a socket before any expect, and again
 * after the socket changes. Every failure leaves as an SMTPException carrying a message key and
 * its arguments.
 */
package com.elverel.domain.notifications;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.core.config.IAppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Builds the SMTP client from the notification settings ({@code svcmonitor.notification.smtp.*}).
 */
public class SMTPClientFromAppConfigBuilder {

    /**
     * Serves as both the connect timeout and the read timeout for every reply, so a silent server
     * fails a read after 30 seconds instead of hanging.
     */
    private static final int TIMEOUT_MILLIS = 30_000;

    private final IAppConfig m_appConfig;

    /**
     * @param appConfig the settings
     */
    public SMTPClientFromAppConfigBuilder(IAppConfig appConfig) {
        m_appConfig = Preconditions.checkNotNull(appConfig, "appConfig is null");
    }

    /**
     * @return a client for the configured mail server
     */
    public IEmailClient createSmtpClient() {
        String prefix = "svcmonitor.notification.smtp.";
        // A null or empty port setting gives 25, and otherwise getInt reads it. The three TLS
        // flags go through Boolean.parseBoolean, so anything but a case-insensitive "true" is
        // false, including a missing setting.
        return new SmtpClient(m_appConfig.getString(prefix + "server"),
                Strings.isNullOrEmpty(m_appConfig.getString(prefix + "port")) ? 25 : m_appConfig.getInt(prefix + "port"),
                m_appConfig.getString(prefix + "send_account"), m_appConfig.getString(prefix + "password"),
                Boolean.parseBoolean(m_appConfig.getString(prefix + "ssl_enabled")),
                Boolean.parseBoolean(m_appConfig.getString(prefix + "ssl_required")),
                Boolean.parseBoolean(m_appConfig.getString(prefix + "ssl_check_server_identity")));
    }

    /** A plain SMTP dialog (RFC 5321) with STARTTLS and AUTH LOGIN. */
    private static class SmtpClient implements IEmailClient {
        private final String m_host;
        private final int m_port;
        private final String m_account;
        private final String m_password;
        private final boolean m_tlsEnabled;
        private final boolean m_tlsRequired;
        private final boolean m_checkServerIdentity;
        /**
         * The reader and writer of the current socket, set by open and used by expect; they are
         * fields of the client, so every call on it shares them.
         */
        private BufferedReader m_in;
        private OutputStream m_out;

        SmtpClient(String host, int port, String account, String password, boolean tlsEnabled, boolean tlsRequired,
                boolean checkServerIdentity) {
            m_host = host;
            m_port = port;
            m_account = account;
            m_password = password;
            m_tlsEnabled = tlsEnabled;
            m_tlsRequired = tlsRequired;
            m_checkServerIdentity = checkServerIdentity;
        }

        @Override
        public void testConnection(String fromAddress) throws SMTPException {
            // Stops before any network work when no server is configured.
            if (Strings.isNullOrEmpty(m_host)) {
                throw new SMTPException("server_not_set", null);
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(m_host, m_port), TIMEOUT_MILLIS);
                socket.setSoTimeout(TIMEOUT_MILLIS);
                open(socket);
                // The server speaks first, so its greeting is read without sending anything; this
                // is why expect accepts a null command.
                expect(null, 220);
                // The EHLO reply lines are kept so the extensions the server offers can be
                // searched.
                List<String> extensions = expect("EHLO " + socket.getLocalAddress().getHostName(), 250);
                // The match ignores case and looks anywhere in each line: for "250-mail",
                // "250-STARTTLS", "250 OK" it is found on the second line.
                if (m_tlsEnabled && extensions.stream().anyMatch(l -> l.toUpperCase().contains("STARTTLS"))) {
                    expect("STARTTLS", 220);
                    // The TLS socket wraps the connected one, with autoClose true so that closing
                    // it also closes the plain socket.
                    SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(socket, m_host, m_port, true);
                    if (m_checkServerIdentity) {
                        SSLParameters tlsParams = tls.getSSLParameters();
                        // "HTTPS" endpoint identification makes the handshake check that the
                        // server certificate names m_host; without this flag the name is not
                        // compared.
                        tlsParams.setEndpointIdentificationAlgorithm("HTTPS");
                        tls.setSSLParameters(tlsParams);
                    }
                    tls.startHandshake();
                    socket = tls;
                    // The reader and writer must be rebuilt on the TLS socket, because the old
                    // ones still read the plain stream. EHLO is then sent again, since the server
                    // discards the earlier session state after STARTTLS.
                    open(socket);
                    expect("EHLO " + socket.getLocalAddress().getHostName(), 250);
                } else if (m_tlsRequired) {
                    throw new SMTPException("tls_not_supported", null, m_host);
                }
                // With no account set, login is skipped and MAIL FROM follows directly.
                if (!Strings.isNullOrEmpty(m_account)) {
                    try {
                        // Any bad reply during login becomes authentication_failed naming the
                        // account and wrapping the reply error. A null password is sent as an
                        // empty string.
                        expect("AUTH LOGIN", 334);
                        expect(base64(m_account), 334);
                        expect(base64(Strings.nullToEmpty(m_password)), 235);
                    } catch (SMTPException e) {
                        throw new SMTPException("authentication_failed", e, m_account);
                    }
                }
                // Accepting the sender is the last check. RSET then drops the started transaction
                // so nothing is delivered, and QUIT ends the session.
                expect("MAIL FROM:<" + Strings.nullToEmpty(fromAddress) + ">", 250);
                expect("RSET", 250);
                expect("QUIT", 221);
            } catch (IOException e) {
                // Connect, handshake and read errors, including timeouts and a closed connection,
                // are all reported with host and port.
                throw new SMTPException("connection_failed", e, m_host, String.valueOf(m_port));
            } finally {
                try {
                    // When STARTTLS ran, socket holds the TLS socket by now, so this closes both
                    // layers.
                    socket.close();
                } catch (IOException e) {
                    // nothing more to do with it
                }
            }
        }

        private void open(Socket socket) throws IOException {
            m_in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            m_out = socket.getOutputStream();
        }

        private static String base64(String text) {
            // The UTF-8 bytes are encoded, so a non-ASCII account or password still travels over
            // the ASCII channel.
            return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        }

        /** Sends the command (none for the greeting) and reads the reply, which must have the code. */
        private List<String> expect(String command, int code) throws IOException, SMTPException {
            if (command != null) {
                // Each command ends in CRLF and is flushed, so the server receives it before the
                // read below blocks.
                m_out.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
                m_out.flush();
            }
            List<String> lines = new ArrayList<>();
            String line;
            // In a multiline reply, every line but the last has "-" after the three-digit code.
            // For "250-a", "250-b", "250 c" the loop reads all three and stops at the one with a
            // space.
            do {
                line = m_in.readLine();
                // End of stream, or a line too short to hold a code, counts as a dropped
                // connection.
                if (line == null || line.length() < 3) {
                    throw new IOException("The mail server closed the connection");
                }
                lines.add(line);
            } while (line.length() > 3 && line.charAt(3) == '-');
            // Only the final line's code is compared, by prefix: expecting 250 passes "250 OK" and
            // fails "550 rejected".
            if (!line.startsWith(String.valueOf(code))) {
                throw new SMTPException("unexpected_reply", null, line);
            }
            return lines;
        }
    }
}
