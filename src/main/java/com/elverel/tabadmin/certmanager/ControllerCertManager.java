/*
 * Creates the controller's certificate authority and an SSL certificate signed by it, by running
 * keytool and openssl commands built through builder wrappers against JKS keystores.
 * generateCACertificate makes a self-signed CA keypair in a JKS keystore and reads the certificate
 * back. generateAndSignSSLCertificate first copies the CA entry into a PKCS12 file and exports its
 * certificate and key to PEM. It then creates the SSL keypair and a signing request, signs the
 * request with openssl, and imports the CA certificate and then the signed certificate into the
 * SSL keystore. Passwords and intermediate files are staged under fixed names in the temp
 * directory and deleted afterwards.
 */
package com.elverel.tabadmin.certmanager;

import com.vallalor.certificates.CertManager;
import com.vallalor.certificates.CertificateUtils;
import com.vallalor.certificates.KeytoolCommand;
import com.vallalor.certificates.OpenSslWrapper;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.ServiceEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance state is the three paths, so everything a call produces lives in files under
 * m_tempDir or in the keystores it is given.
 */
public class ControllerCertManager extends CertManager implements IControllerCertManager {

    private static Logger s_logger = LoggerFactory.getLogger(ControllerCertManager.class);

    /**
     * Specifies how many days after generation the cert will be valid.
     */
    private static final int VALIDITY_DAYS = 1460;

    /**
     * Executable paths handed to every KeytoolCommand and OpenSslWrapper this class builds.
     */
    private final Path m_keytoolPath;
    private final Path m_openSslPath;
    /**
     * Directory where each generator stages its password, PEM, CSR and extension files under fixed
     * names.
     */
    private final Path m_tempDir;

    public static final String CA_CERTIFICATE_ALIAS = "tableauserverca";
    public static final String SSL_CERTIFICATE_ALIAS = "tableauservermanagerssl";

    /**
     * Chooses between the two syntaxes that getX509ExtensionsForSSL returns: keytool extension
     * arguments or lines of an openssl extfile.
     */
    protected enum ExtensionsFormat {
        KEYTOOL,
        OPENSSL
    }

    /**
     * Takes the temp directory and both tool paths from a service environment and delegates to the
     * path constructor.
     */
    public ControllerCertManager(ServiceEnvironment controllerServiceEnvironment) {
        this(
            controllerServiceEnvironment.getTempDir(),
            CertPathResolver.getKeytoolPath(controllerServiceEnvironment),
            CertPathResolver.getOpenSSLPath(controllerServiceEnvironment)
        );
    }

    /**
     * Works like the environment constructor, but reads the temp root from the manifest as a
     * string and converts it with Paths.get.
     */
    public ControllerCertManager(EnvironmentManifest manifest) {
        this(
            Paths.get(manifest.getRoots().getTemp()),
            CertPathResolver.getKeytoolPath(manifest),
            CertPathResolver.getOpenSSLPath(manifest)
        );
    }

    /**
     * Stores the paths as given, with no checks here.
     */
    public ControllerCertManager(Path tempDir, Path keytoolPath, Path openSslPath) {
        m_tempDir = tempDir;
        m_keytoolPath = keytoolPath;
        m_openSslPath = openSslPath;
    }

    /**
     * Generates a new self-signed CA certificate for the controller.
     *
     * @param caKeyPassword The password that protects the CA private key
     * @param caKeyStorePath location of the keystore that receives the CA cert and key
     * @param caStorePassword Password that protects the CA keystore
     * @return the generated CA certificate
     * @throws Exception if generating or loading the certificate fails
     */
    @Override
    public Certificate generateCACertificate(
        String caKeyPassword,
        Path caKeyStorePath,
        String caStorePassword) throws Exception {

        // The keytool builder takes passwords as file paths, so the plain passwords are written to
        // these files first; generateAndSignSSLCertificate reuses the same file names.
        Path storePassPath = m_tempDir.resolve("storePass.txt");
        Path keyPassPath = m_tempDir.resolve("keyPass.txt");

        try {
            CertificateUtils.writePasswordToFile(storePassPath, caStorePassword);
            CertificateUtils.writePasswordToFile(keyPassPath, caKeyPassword);

            KeytoolCommand command = buildKeytoolCommandForCA(
                keyPassPath,
                caKeyStorePath,
                storePassPath,
                CA_CERTIFICATE_ALIAS);

            // Generates the keypair into caKeyStorePath under the CA alias; if this throws, the
            // finally block still removes both password files and the exception propagates.
            command.run();
        } finally {
            // These deletes run whether or not the command succeeds.
            Files.deleteIfExists(storePassPath);
            Files.deleteIfExists(keyPassPath);
        }

        // Reads the keystore back with the in-memory password, since the password files are
        // already gone by this point; the result is null if the CA alias is absent.
        return loadKeyStore(caKeyStorePath, caStorePassword).getCertificate(CA_CERTIFICATE_ALIAS);
    }

    /**
     * Generates a SSL certificate and signs it by the internally managed Certificate Authority
     *
     * @param machineNames TSM and worker node names.
     * @param caKeystorePath location of keystore containing CA cert
     * @param sslKeyStorePath location of the keystore where the signed cert and private key
     * should be added
     * @param storePassword password for the ssl keystore
     * @param keyPassword password for the ssl private key
     * @throws Exception if any step of generating or signing fails
     */
    @Override
    public void generateAndSignSSLCertificate(
        String hostname,
        Set<String> machineNames,
        Path caKeystorePath,
        Path sslKeyStorePath,
        String storePassword,
        String keyPassword) throws Exception {

        // Local files
        Path p12KeystorePath = m_tempDir.resolve("ca.p12");
        Path caCertPath = m_tempDir.resolve("cacert.pem");
        // Serial file that openssl reads, or creates, while signing (see signSSLCert).
        Path caSerialPath = m_tempDir.resolve("cacert.srl");
        // Receives the CA private key in PEM form, exported by exportCACertAndKey with the no-DES
        // option, so that openssl can sign with it.
        Path caKeyPath = m_tempDir.resolve("cakey.pem");
        Path csrFilePath = m_tempDir.resolve("tableauservermanagerssl.csr");
        Path signedCrtFilePath = m_tempDir.resolve("tableauservermanagerssl.crt");

        // Password files
        Path storePassPath = m_tempDir.resolve("storePass.txt");
        Path keyPassPath = m_tempDir.resolve("keyPass.txt");

        Path extfilePath = m_tempDir.resolve("extfile.txt");

        // The CA keystore is opened with these same two files, so storePassword and keyPassword
        // must also be the CA keystore's store password and key password.
        CertificateUtils.writePasswordToFile(storePassPath, storePassword);
        CertificateUtils.writePasswordToFile(keyPassPath, keyPassword);

        try {
            // Start time for the elapsed-milliseconds debug line logged after the final import.
            long start = System.currentTimeMillis();
            s_logger.debug("generateAndSignSSLCertificate start");

            // Create a PKCS12 keystore containing only the CA cert and key
            exportCAToPKCS12Keystore(caKeystorePath, storePassPath, keyPassPath, p12KeystorePath);

            // Extract the cert and key to PEM
            exportCACertAndKey(p12KeystorePath, storePassPath, caCertPath, caKeyPath);

            // Create a keypair
            createSSLKeyPair(hostname, machineNames, keyPassPath, sslKeyStorePath, storePassPath);

            // Create the certificate signing request (CSR)
            createSSLCertRequest(hostname, machineNames, keyPassPath, sslKeyStorePath, storePassPath, csrFilePath);

            // Create extfile
            createSSLExtensionsfile(extfilePath, machineNames);

            // Sign the CSR
            signSSLCert(caCertPath, caSerialPath, caKeyPath, csrFilePath, extfilePath, signedCrtFilePath);

            // Import the CA cert into our keystore
            importCACertIntoSSLKeystore(sslKeyStorePath, storePassPath, caCertPath);

            // Import the signed cert back into our keystore
            importSignedSSLCertIntoSSLKeystore(sslKeyStorePath, storePassPath, keyPassPath, signedCrtFilePath);

            long end = System.currentTimeMillis();
            s_logger.debug("generateAndSignSSLCertificate stop. Elapsed millis: " + (end - start));

        } finally {
            // A failed cleanup attempt is retried up to five times, with delays that start at 100
            // ms and are capped at 3200 ms. Failsafe doubles the delay by default, so the waits
            // are 100, 200, 400, 800 and 1600 ms. Each attempt reruns every delete, and
            // deleteIfExists returns false for an already removed file, so the repeats are
            // harmless.
            RetryPolicy retryOptions = new RetryPolicy()
                .withMaxRetries(5)
                .withBackoff(100L, 3200L, TimeUnit.MILLISECONDS);
            Failsafe.with(retryOptions).run(() -> {
                Files.deleteIfExists(storePassPath);
                Files.deleteIfExists(keyPassPath);
                Files.deleteIfExists(p12KeystorePath);
                Files.deleteIfExists(caCertPath);
                Files.deleteIfExists(caKeyPath);
                Files.deleteIfExists(csrFilePath);
                Files.deleteIfExists(signedCrtFilePath);
                Files.deleteIfExists(extfilePath);
            });
        }
    }

    /**
     * Copies only the CA alias from the JKS CA keystore into a new PKCS12 file, opening the source
     * with the SSL store password file and key password file.
     */
    private void exportCAToPKCS12Keystore(
        Path caKeystorePath,
        Path storePassPath,
        Path caKeyPassPath,
        Path destKeystorePath) throws Exception {

        s_logger.debug("Exporting CA cert to PKCS12 keystore.");

        // The destination key password is taken from the store password file, so
        // exportCACertAndKey can open both the store and the key with that single file.
        KeytoolCommand command = new KeytoolCommand.Builder(m_keytoolPath)
            .addImportKeystore()
            .addSrcKeystore(caKeystorePath)
            .addSrcStorepass(storePassPath)
            .addSrcAlias(CA_CERTIFICATE_ALIAS)
            .addSrcKeypass(caKeyPassPath)
            .addDestKeystore(destKeystorePath)
            .addDestStoreType("PKCS12")
            .addDestStorepass(storePassPath)
            .addDestKeypass(storePassPath).build();
        command.run();
    }

    /**
     * Runs openssl pkcs12 twice on the PKCS12 file. The first run keeps only certificates and the
     * second keeps only the key, giving the separate PEM files that signSSLCert needs.
     */
    private void exportCACertAndKey(
        Path keystorePath,
        Path passwordPath,
        Path caCertPath,
        Path caKeyPath) throws Exception {

        OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);

        s_logger.debug("Exporting CA cert to PEM file format.");
        openssl.pkcs12()
            .withNoKeys()
            .withPasswordIn(passwordPath)
            .withInputFile(keystorePath)
            .withOutputFile(caCertPath)
            .run();

        s_logger.debug("Exporting CA private key to PEM file format.");
        openssl.pkcs12()
            .withNoDes()
            .withNoCerts()
            .withPasswordIn(passwordPath)
            .withInputFile(keystorePath)
            .withOutputFile(caKeyPath)
            .run();
    }

    /**
     * Generates the SSL keypair under the SSL alias in the JKS keystore, with subject cn=hostname,
     * the keytool-format extensions and the shared validity.
     */
    private void createSSLKeyPair(
        String hostname,
        Set<String> machineNames,
        Path keyPassPath,
        Path keyStorePath,
        Path storePassPath) throws Exception {

        s_logger.debug("Creating PKI keypair for SSL.");
        KeytoolCommand command = new KeytoolCommand.Builder(m_keytoolPath)
            .addGenKeyPair()
            .addDName("cn=" + hostname)
            .addAlias(SSL_CERTIFICATE_ALIAS)
            .addKeypass(keyPassPath)
            .addStoretype("JKS")
            .addKeystore(keyStorePath)
            .addStorepassFromFile(storePassPath)
            .addValidity(VALIDITY_DAYS)
            .addCommonCryptoArgs()
            .addExtensions(getX509ExtensionsForSSL(machineNames, ExtensionsFormat.KEYTOOL))
            .build();
        command.run();
    }


    /**
     * Writes a CSR for the SSL alias to csrFilePath, signed with SHA256withRSA; it must run after
     * createSSLKeyPair because it uses the key stored under that alias.
     */
    private void createSSLCertRequest(
        String hostname,
        Set<String> machineNames,
        Path keyPassPath,
        Path keyStorePath,
        Path storePassPath,
        Path csrFilePath) throws Exception {
        s_logger.debug("Generating certificate signing request for SSL.");
        KeytoolCommand command = new KeytoolCommand.Builder(m_keytoolPath)
            .addCertReq()
            .addAlias(SSL_CERTIFICATE_ALIAS)
            .addDName("cn=" + hostname)
            .addKeystore(keyStorePath)
            .addStorepassFromFile(storePassPath)
            .addStoretype("JKS").addKeypass(keyPassPath)
            .addFile(csrFilePath)
            .addKeyalg("RSA")
            .addSigalg("SHA256withRSA")
            .addExtensions(getX509ExtensionsForSSL(machineNames, ExtensionsFormat.KEYTOOL))
            .build();
        command.run();
    }

    private void createSSLExtensionsfile(Path extfilePath, Set<String> machineNames) throws IOException {
        String[] extensions = getX509ExtensionsForSSL(machineNames, ExtensionsFormat.OPENSSL);
        s_logger.debug("Creating extfile with extensions: {}", Arrays.toString(extensions));
        // Joins the openssl-format lines with newlines. For the machine names node1 and node2, the
        // first line is subjectAltName=DNS:node1,DNS:node2, in the set's iteration order.
        StringJoiner stringJoiner = new StringJoiner("\n");
        for (String extension : extensions) {
            stringJoiner.add(extension);
        }
        // CREATE with TRUNCATE_EXISTING replaces any extfile left from an earlier call; getBytes
        // uses the platform default charset.
        Files.write(extfilePath, stringJoiner.toString().getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }

    /**
     * Signs the CSR with the PEM CA certificate and key, adding the extensions from extFilePath
     * and using VALIDITY_DAYS; the serial file at caSerialPath is created if needed.
     */
    private void signSSLCert(
        Path caCertPath,
        Path caSerialPath,
        Path caKeyPath,
        Path csrFilePath,
        Path extFilePath,
        Path signedCertPath) throws Exception {

        s_logger.debug("Signing the SSL certificate.");
        OpenSslWrapper openssl = new OpenSslWrapper(m_openSslPath);
        openssl.x509()
            .withRequest()
            .withCA(caCertPath)
            .withCAKey(caKeyPath)
            .withValidity(VALIDITY_DAYS)
            .withCACreateSerial()
            .withCASerial(caSerialPath)
            .withExtFile(extFilePath)
            .withSha256()
            .withInputFile(csrFilePath)
            .withOutputFile(signedCertPath).run();
    }

    /**
     * Adds the CA certificate as a trusted entry without a confirmation prompt. This must run
     * before importSignedSSLCertIntoSSLKeystore, so the signed certificate's issuer is already in
     * the keystore when keytool installs the reply.
     */
    private void importCACertIntoSSLKeystore(
        Path keyStorePath,
        Path storePassPath,
        Path caCertPath) throws Exception {

        s_logger.debug("Importing CA certificate to keystore.");
        KeytoolCommand command = new KeytoolCommand.Builder(m_keytoolPath)
            .addImport()
            .addAlias(CA_CERTIFICATE_ALIAS)
            .addKeystore(keyStorePath)
            .addStorepassFromFile(storePassPath)
            .addFile(caCertPath)
            .addNoPrompt()
            .build();
        command.run();
    }

    /**
     * Imports the signed certificate under the SSL alias, which already holds the private key, so
     * the CA-signed certificate replaces the self-signed one.
     */
    private void importSignedSSLCertIntoSSLKeystore(
        Path keyStorePath,
        Path storePassPath,
        Path keyPassPath,
        Path signedCertPath) throws Exception {

        s_logger.debug("Importing signed SSL back to keystore.");
        KeytoolCommand command = new KeytoolCommand.Builder(m_keytoolPath)
            .addImport()
            .addAlias(SSL_CERTIFICATE_ALIAS)
            .addKeystore(keyStorePath)
            .addStorepassFromFile(storePassPath)
            .addKeypass(keyPassPath)
            .addFile(signedCertPath)
            .build();
        command.run();
    }

    /**
     * Uses the JKS type to match the store type the keytool commands write. A wrong password makes
     * KeyStore.load throw, and a null password fails at toCharArray.
     */
    private KeyStore loadKeyStore(Path keyStorePath, String storePassword) throws Exception{

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream stream = Files.newInputStream(keyStorePath)) {
            keyStore.load(stream, storePassword.toCharArray());
        }

        return keyStore;
    }

    /**
     * Builds, without running it, a keytool command for a self-signed keypair with a fixed CA
     * subject, the CA extensions and the shared validity.
     */
    private KeytoolCommand buildKeytoolCommandForCA(
        Path keyPassPath,
        Path keyStorePath,
        Path storePassPath,
        String alias) {

        return new KeytoolCommand.Builder(m_keytoolPath)
            .addGenKeyPair()
            .addDName("cn=TableauServerManagerCA")
            .addAlias(alias)
            .addKeypass(keyPassPath)
            .addStoretype("JKS")
            .addKeystore(keyStorePath)
            .addStorepassFromFile(storePassPath)
            .addValidity(VALIDITY_DAYS)
            .addCommonCryptoArgs()
            .addExtensions(getX509ExtensionsForCA())
            .build();
    }

    private String[] getX509ExtensionsForCA() {
        // pathlen:0 lets this CA sign end-entity certificates but not further CAs; keyCertSign and
        // cRLSign are the key usages for issuing certificates and revocation lists.
        String[] extensions = {"BC:=ca:true,pathlen:0", "KU:=keyCertSign,cRLSign"};
        return extensions;
    }

    /**
     * Builds both syntaxes and returns one. Only the openssl form carries subjectAltName, with one
     * DNS: entry per machine name joined by commas; an empty set yields subjectAltName= with
     * nothing after it.
     */
    protected String[] getX509ExtensionsForSSL(Set<String> machineNames, ExtensionsFormat format) {

        StringJoiner san = new StringJoiner(",");
        for (String name : machineNames) {
            san.add("DNS:" + name);
        }

        String extensionsKeytool[] = {
            "BC=CA:FALSE",
            "KU:=digitalSignature,keyEncipherment",
            "EKU=serverAuth,clientAuth"
        };

        String extensionsOpenssl[] = {
            "subjectAltName=" + san.toString(),
            "basicConstraints=CA:FALSE",
            "keyUsage=digitalSignature,keyEncipherment",
            "extendedKeyUsage=serverAuth,clientAuth"
        };

        // A null format throws NullPointerException at the switch; the default branch is reached
        // only by an enum constant not listed in the cases.
        switch(format) {
            case KEYTOOL:
                return extensionsKeytool;
            case OPENSSL:
                return extensionsOpenssl;
            default:
                throw new RuntimeException("Unsupported extensions format: " + format);
        }
    }

    /**
     * Loads the JKS keystore and returns the entry for alias, or null if the keystore has no such
     * alias.
     */
    public Certificate getCertificate(Path keyStorePath, String storePassword, String alias) throws Exception {
        return loadKeyStore(keyStorePath, storePassword).getCertificate(alias);
    }
}
