package com.elverel.service.helpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Writes JKS keystores and truststores from PEM certificates and PKCS#8 keys held in the
 * configuration, for the deployers.
 */
public final class KeyStoreFiles {
    private static final Pattern s_pemKey =
            Pattern.compile("-----BEGIN (ENCRYPTED )?PRIVATE KEY-----([^-]+)-----END", Pattern.DOTALL);

    private KeyStoreFiles() {
    }

    /**
     * Writes a truststore that trusts the given certificates.
     *
     * @param file the truststore file
     * @param password its password
     * @param alias the alias of the first certificate; later ones get a number appended
     * @param certificatesPem one or more PEM certificates
     */
    public static void writeTrustStore(Path file, String password, String alias, String certificatesPem)
            throws IOException, GeneralSecurityException {
        KeyStore store = newKeyStore();
        int index = 0;
        for (Certificate certificate : readCertificates(certificatesPem)) {
            store.setCertificateEntry(index == 0 ? alias : alias + index, certificate);
            index++;
        }
        write(store, file, password);
    }

    /**
     * Writes a keystore with one private key and its certificate chain.
     *
     * @param file the keystore file
     * @param password the password of the keystore and of the key entry
     * @param alias the key entry's alias
     * @param certificatesPem the PEM certificate chain
     * @param keyPem the PEM PKCS#8 private key, encrypted or not
     * @param keyPassphrase the passphrase of an encrypted key, else ignored
     */
    public static void writeKeyStore(Path file, String password, String alias, String certificatesPem,
            String keyPem, String keyPassphrase) throws IOException, GeneralSecurityException {
        KeyStore store = newKeyStore();
        Certificate[] chain = readCertificates(certificatesPem).toArray(new Certificate[0]);
        store.setKeyEntry(alias, readPrivateKey(keyPem, keyPassphrase, chain[0].getPublicKey().getAlgorithm()),
                password.toCharArray(), chain);
        write(store, file, password);
    }

    private static KeyStore newKeyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        return store;
    }

    private static Collection<? extends Certificate> readCertificates(String pem) throws GeneralSecurityException {
        return CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static PrivateKey readPrivateKey(String pem, String passphrase, String algorithm)
            throws IOException, GeneralSecurityException {
        Matcher matcher = s_pemKey.matcher(pem);
        if (!matcher.find()) {
            throw new GeneralSecurityException("The key is not a PEM PKCS#8 private key");
        }
        byte[] der = Base64.getMimeDecoder().decode(matcher.group(2));
        PKCS8EncodedKeySpec keySpec;
        if (matcher.group(1) != null) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            Key pbeKey = SecretKeyFactory.getInstance(info.getAlgName())
                    .generateSecret(new PBEKeySpec(passphrase.toCharArray()));
            keySpec = info.getKeySpec(pbeKey);
        } else {
            keySpec = new PKCS8EncodedKeySpec(der);
        }
        return KeyFactory.getInstance(algorithm).generatePrivate(keySpec);
    }

    private static void write(KeyStore store, Path file, String password) throws IOException, GeneralSecurityException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }
}
