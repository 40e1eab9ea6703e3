// Stand-in for the vallalor certificates library's KeytoolCommand (not served by any registry).
// Builds and runs real JDK keytool command lines.
package com.vallalor.certificates;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One keytool command line.
 */
public class KeytoolCommand {
    private static final String STOREPASS_VARIABLE = "KEYTOOL_STOREPASS";

    private final List<String> m_command;
    private final Map<String, String> m_environment;

    private KeytoolCommand(List<String> command, Map<String, String> environment) {
        m_command = Collections.unmodifiableList(new ArrayList<>(command));
        m_environment = Collections.unmodifiableMap(new HashMap<>(environment));
    }

    /**
     * Runs keytool and waits for it.
     *
     * @throws KeytoolErrorException if keytool exits with an error
     */
    public void run() throws KeytoolErrorException, IOException, InterruptedException {
        ToolProcess result = ToolProcess.run(m_command, m_environment);
        if (result.m_exitCode != 0) {
            throw new KeytoolErrorException(m_command.size() > 1 ? m_command.get(1) : "", result.m_exitCode, result.m_output);
        }
    }

    /**
     * keytool ended with an error.
     */
    public static class KeytoolErrorException extends Exception {
        private static final long serialVersionUID = 1L;

        KeytoolErrorException(String command, int exitCode, String output) {
            super("keytool " + command + " failed with exit code " + exitCode + ": " + output.trim());
        }
    }

    /**
     * Builds a keytool command line, option by option.
     */
    public static class Builder {
        private final List<String> m_command = new ArrayList<>();
        private final Map<String, String> m_environment = new HashMap<>();

        /**
         * @param keytoolPath the keytool executable
         */
        public Builder(Path keytoolPath) {
            m_command.add(Preconditions.checkNotNull(keytoolPath, "keytoolPath").toString());
        }

        private Builder add(String... arguments) {
            Collections.addAll(m_command, arguments);
            return this;
        }

        /** @return this builder with {@code -importkeystore} */
        public Builder addImportKeystore() {
            return add("-importkeystore");
        }

        /** @return this builder with {@code -genkeypair} */
        public Builder addGenKeyPair() {
            return add("-genkeypair");
        }

        /** @return this builder with {@code -certreq} */
        public Builder addCertReq() {
            return add("-certreq");
        }

        /** @return this builder with {@code -importcert} */
        public Builder addImport() {
            return add("-importcert");
        }

        /** @return this builder with {@code -list} */
        public Builder addList() {
            return add("-list");
        }

        /** @return this builder with {@code -delete} */
        public Builder addDelete() {
            return add("-delete");
        }

        /** @return this builder with {@code -noprompt} */
        public Builder addNoPrompt() {
            return add("-noprompt");
        }

        /** @return this builder with {@code -srckeystore} */
        public Builder addSrcKeystore(Path keystore) {
            return add("-srckeystore", keystore.toString());
        }

        /** @return this builder with {@code -srcstoretype} */
        public Builder addSrcStoreType(String storeType) {
            return add("-srcstoretype", storeType);
        }

        /** @return this builder with the source store password read from a file */
        public Builder addSrcStorepass(Path passwordFile) {
            return add("-srcstorepass:file", passwordFile.toString());
        }

        /** @return this builder with {@code -srcalias} */
        public Builder addSrcAlias(String alias) {
            return add("-srcalias", alias);
        }

        /** @return this builder with the source key password read from a file */
        public Builder addSrcKeypass(Path passwordFile) {
            return add("-srckeypass:file", passwordFile.toString());
        }

        /** @return this builder with {@code -destkeystore} */
        public Builder addDestKeystore(Path keystore) {
            return add("-destkeystore", keystore.toString());
        }

        /** @return this builder with {@code -deststoretype} */
        public Builder addDestStoreType(String storeType) {
            return add("-deststoretype", storeType);
        }

        /** @return this builder with the destination store password read from a file */
        public Builder addDestStorepass(Path passwordFile) {
            return add("-deststorepass:file", passwordFile.toString());
        }

        /** @return this builder with the destination key password read from a file */
        public Builder addDestKeypass(Path passwordFile) {
            return add("-destkeypass:file", passwordFile.toString());
        }

        /** @return this builder with {@code -alias} */
        public Builder addAlias(String alias) {
            return add("-alias", alias);
        }

        /** @return this builder with {@code -dname} */
        public Builder addDName(String distinguishedName) {
            return add("-dname", distinguishedName);
        }

        /** @return this builder with the key password read from a file */
        public Builder addKeypass(Path passwordFile) {
            return add("-keypass:file", passwordFile.toString());
        }

        /** @return this builder with {@code -storetype} */
        public Builder addStoretype(String storeType) {
            return add("-storetype", storeType);
        }

        /** @return this builder with {@code -keystore} */
        public Builder addKeystore(Path keystore) {
            return add("-keystore", keystore.toString());
        }

        /** @return this builder with the store password read from a file */
        public Builder addStorepassFromFile(Path passwordFile) {
            return add("-storepass:file", passwordFile.toString());
        }

        /** @return this builder with the store password, passed through the environment */
        public Builder addStorepass(String password) {
            m_environment.put(STOREPASS_VARIABLE, password);
            return add("-storepass:env", STOREPASS_VARIABLE);
        }

        /** @return this builder with {@code -validity} in days */
        public Builder addValidity(int days) {
            return add("-validity", Integer.toString(days));
        }

        /** @return this builder with a 2048-bit RSA key signed with SHA-256 */
        public Builder addCommonCryptoArgs() {
            return add("-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA");
        }

        /** @return this builder with one {@code -ext} per extension */
        public Builder addExtensions(String[] extensions) {
            for (String extension : extensions) {
                add("-ext", extension);
            }
            return this;
        }

        /** @return this builder with {@code -file} */
        public Builder addFile(Path file) {
            return add("-file", file.toString());
        }

        /** @return this builder with {@code -keyalg} */
        public Builder addKeyalg(String algorithm) {
            return add("-keyalg", algorithm);
        }

        /** @return this builder with {@code -sigalg} */
        public Builder addSigalg(String algorithm) {
            return add("-sigalg", algorithm);
        }

        /** @return the command */
        public KeytoolCommand build() {
            return new KeytoolCommand(m_command, m_environment);
        }
    }
}
