// Stand-in for the vallalor certificates library's OpenSslWrapper (not served by any registry).
// Builds and runs real openssl command lines.
package com.vallalor.certificates;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the openssl executable's pkcs12, x509, req and pkcs8 commands.
 */
public class OpenSslWrapper {
    private static final String FILE = "file:";

    private final Path m_openSslPath;

    /**
     * @param openSslPath the openssl executable
     */
    public OpenSslWrapper(Path openSslPath) {
        m_openSslPath = Preconditions.checkNotNull(openSslPath, "openSslPath");
    }

    /** @return a new {@code openssl pkcs12} command */
    public Command pkcs12() {
        return new Command("pkcs12");
    }

    /** @return a new {@code openssl x509} command */
    public Command x509() {
        return new Command("x509");
    }

    /** @return a new {@code openssl req -new} command making a signing request and a key */
    public Command csr() {
        return new Command("req", "-new");
    }

    /**
     * @param newRequest whether a new request (and key) is generated
     * @return a new {@code openssl req} command
     */
    public Command pkcs10(boolean newRequest) {
        return newRequest ? new Command("req", "-new") : new Command("req");
    }

    /** @return a new {@code openssl pkcs8 -topk8} command */
    public Command convertKeyToPkcs8() {
        return new Command("pkcs8", "-topk8");
    }

    /**
     * One openssl command line, option by option.
     */
    public class Command {
        private final String m_name;
        private final List<String> m_command = new ArrayList<>();

        private Command(String... command) {
            m_name = command[0];
            m_command.add(m_openSslPath.toString());
            Collections.addAll(m_command, command);
        }

        private Command add(String... arguments) {
            Collections.addAll(m_command, arguments);
            return this;
        }

        /** @return this command with {@code -in} */
        public Command withInputFile(Path file) {
            return add("-in", file.toString());
        }

        /** @return this command with {@code -out} */
        public Command withOutputFile(Path file) {
            return add("-out", file.toString());
        }

        /** @return this command with the input password read from a file */
        public Command withPasswordIn(Path passwordFile) {
            return add("-passin", FILE + passwordFile);
        }

        /** @return this command with the output password read from a file */
        public Command withPasswordOut(Path passwordFile) {
            return add("-passout", FILE + passwordFile);
        }

        /** @return this command with {@code -nokeys} */
        public Command withNoKeys() {
            return add("-nokeys");
        }

        /** @return this command with {@code -nocerts} */
        public Command withNoCerts() {
            return add("-nocerts");
        }

        /** @return this command writing keys unencrypted ({@code -nodes}) */
        public Command withNoDes() {
            return add("-nodes");
        }

        /** @return this command writing keys unencrypted ({@code -nocrypt} for pkcs8, else {@code -nodes}) */
        public Command withNoEncryption() {
            return add("pkcs8".equals(m_name) ? "-nocrypt" : "-nodes");
        }

        /** @return this command with {@code -export} */
        public Command withExport() {
            return add("-export");
        }

        /** @return this command with the private key file ({@code -inkey}) */
        public Command withInputKeyFile(Path file) {
            return add("-inkey", file.toString());
        }

        /** @return this command with the bundle's friendly name ({@code -name}) */
        public Command withAlias(String alias) {
            return add("-name", alias);
        }

        /** @return this command signing a request ({@code -req}) */
        public Command withRequest() {
            return add("-req");
        }

        /** @return this command with the CA certificate ({@code -CA}) */
        public Command withCA(Path caCertificate) {
            return add("-CA", caCertificate.toString());
        }

        /** @return this command with the CA key ({@code -CAkey}) */
        public Command withCAKey(Path caKey) {
            return add("-CAkey", caKey.toString());
        }

        /** @return this command with the CA key's password read from a file */
        public Command withCaKeyPassword(Path passwordFile) {
            return withPasswordIn(passwordFile);
        }

        /** @return this command creating the CA serial file if missing ({@code -CAcreateserial}) */
        public Command withCACreateSerial() {
            return add("-CAcreateserial");
        }

        /** @return this command with the CA serial file ({@code -CAserial}) */
        public Command withCASerial(Path serialFile) {
            return add("-CAserial", serialFile.toString());
        }

        /** @return this command with the serial number ({@code -set_serial}) */
        public Command withSerialId(int serial) {
            return add("-set_serial", Integer.toString(serial));
        }

        /** @return this command with the validity in days ({@code -days}) */
        public Command withValidity(int days) {
            return add("-days", Integer.toString(days));
        }

        /** @return this command with the extensions file ({@code -extfile}) */
        public Command withExtFile(Path file) {
            return add("-extfile", file.toString());
        }

        /** @return this command with the extensions section ({@code -extensions}) */
        public Command withExtensions(String section) {
            return add("-extensions", section);
        }

        /** @return this command with one extension ({@code -addext name=value}) */
        public Command withExtension(String name, String value) {
            return add("-addext", name + "=" + value);
        }

        /** @return this command signing with SHA-256 */
        public Command withSha256() {
            return add("-sha256");
        }

        /** @return this command with the output format ({@code -outform}) */
        public Command withOutFormat(String format) {
            return add("-outform", format);
        }

        /** @return this command generating a key of the algorithm ({@code -newkey}) */
        public Command withKeyAlgorithm(String algorithm) {
            return add("-newkey", algorithm);
        }

        /** @return this command with a key generation option ({@code -pkeyopt}) */
        public Command withPKeyOpt(String option) {
            return add("-pkeyopt", option);
        }

        /** @return this command making a self-signed certificate ({@code -x509}) */
        public Command withX509() {
            return add("-x509");
        }

        /** @return this command with the subject ({@code -subj}) */
        public Command withSubjectName(String subject) {
            return add("-subj", subject);
        }

        /** @return this command writing the key to a file ({@code -keyout}, {@code -out} for pkcs8) */
        public Command withKeyOut(Path file) {
            return "pkcs8".equals(m_name) ? withOutputFile(file) : add("-keyout", file.toString());
        }

        /** @return this command reading the key from a file */
        public Command withKeyIn(Path file) {
            return withInputFile(file);
        }

        /** @return this command writing the request to a file */
        public Command withCsrOut(Path file) {
            return withOutputFile(file);
        }

        /** @return this command writing the certificate to a file */
        public Command withCertOut(Path file) {
            return withOutputFile(file);
        }

        /** @return this command with the configuration file ({@code -config}); none when null */
        public Command withConfigFile(Path file) {
            return file == null ? this : add("-config", file.toString());
        }

        /**
         * Runs openssl and waits for it.
         *
         * @throws IOException if openssl cannot be started or exits with an error
         */
        public void run() throws IOException, InterruptedException {
            ToolProcess result = ToolProcess.run(m_command, Collections.emptyMap());
            if (result.m_exitCode != 0) {
                throw new IOException("openssl " + m_name + " failed with exit code " + result.m_exitCode + ": "
                        + result.m_output.trim());
            }
        }
    }
}
