// Stand-in for the vallalor certificates library's PrivateKeyUtils (not served by any registry).
// Reads PEM private keys for real with java.security and javax.crypto: PKCS#8 (plain or
// encrypted), PKCS#1 RSA and SEC1 EC keys, the latter two also in OpenSSL's legacy encrypted form.
package com.vallalor.certificates;

import com.vallalor.certificates.validators.KeyValidator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Private key reading and checking.
 */
public final class PrivateKeyUtils {
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN ([A-Z ]+)-----\\s*(.*?)-----END \\1-----", Pattern.DOTALL);
    private static final Pattern DEK_INFO = Pattern.compile("DEK-Info:\\s*([A-Za-z0-9-]+),([0-9A-Fa-f]+)");
    private static final byte[] RSA_ALGORITHM_ID = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
    private static final byte[] PBES2_OID = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x05, 0x0d};
    private static final byte[] DES_EDE3_CBC_OID = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x03, 0x07};
    private static final byte[] EC_PUBLIC_KEY_OID = {0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x02, 0x01};

    private PrivateKeyUtils() {
    }

    /**
     * Reads the private key of a PEM file and checks it.
     *
     * @param path the key file
     * @param passphrase the passphrase of an encrypted key; may be null for a plain one
     * @param keyValidators rules the key must meet
     * @return the key
     * @throws IOException if the file cannot be read
     * @throws KeyException if the file holds no readable key or the passphrase is wrong
     */
    public static PrivateKey getPrivateKeyFromFile(String path, String passphrase, List<KeyValidator> keyValidators)
            throws IOException, KeyException {
        String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
        Matcher matcher = PEM.matcher(pem);
        // Skips blocks before the key, such as the EC PARAMETERS that openssl ecparam writes.
        boolean found = matcher.find();
        while (found && !matcher.group(1).endsWith("PRIVATE KEY")) {
            found = matcher.find();
        }
        if (!found) {
            throw new KeyException("No PEM private key in " + path);
        }
        String type = matcher.group(1);
        String body = matcher.group(2);
        try {
            PrivateKey key = readKey(type, body, passphrase);
            keyValidators.forEach(validator -> validator.validate(key));
            return key;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyException("Cannot read the " + type + " in " + path, e);
        }
    }

    private static PrivateKey readKey(String type, String body, String passphrase) throws GeneralSecurityException {
        byte[] der;
        Matcher dekInfo = DEK_INFO.matcher(body);
        if (dekInfo.find()) {
            String base64 = body.substring(body.indexOf("\n", dekInfo.end()) + 1);
            der = decryptLegacy(dekInfo.group(1), dekInfo.group(2), Base64.getMimeDecoder().decode(base64.trim()),
                    requirePassphrase(passphrase));
        } else {
            der = Base64.getMimeDecoder().decode(body.trim());
        }
        switch (type) {
            case "PRIVATE KEY":
                return fromPkcs8(der);
            case "ENCRYPTED PRIVATE KEY":
                byte[] pbes2 = decryptPbes2(der, requirePassphrase(passphrase));
                if (pbes2 != null) {
                    return fromPkcs8(pbes2);
                }
                EncryptedPrivateKeyInfo info = readEncryptedKeyInfo(der);
                SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
                Cipher cipher = Cipher.getInstance(info.getAlgName());
                cipher.init(Cipher.DECRYPT_MODE,
                        factory.generateSecret(new PBEKeySpec(requirePassphrase(passphrase).toCharArray())),
                        info.getAlgParameters());
                return fromPkcs8(info.getKeySpec(cipher).getEncoded());
            case "RSA PRIVATE KEY":
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                        sequence(new byte[] {0x02, 0x01, 0x00}, RSA_ALGORITHM_ID, tlv(0x04, der))));
            case "EC PRIVATE KEY":
                return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                        sequence(new byte[] {0x02, 0x01, 0x00}, sequence(EC_PUBLIC_KEY_OID, curveOid(der)), tlv(0x04, der))));
            default:
                throw new GeneralSecurityException("Unsupported PEM type " + type);
        }
    }

    /**
     * Decrypts a PBES2 (PBKDF2 with AES-CBC or DES-EDE3-CBC) encrypted PKCS#8 key, as OpenSSL
     * writes it; the JDK's own parser only takes AES.
     *
     * @return the plain PKCS#8 key, or null when the key is not PBES2 encrypted
     */
    private static byte[] decryptPbes2(byte[] der, String passphrase) throws GeneralSecurityException {
        List<int[]> info = children(der, readHeader(der, 0));
        List<int[]> algorithm = children(der, info.get(0));
        if (!Arrays.equals(content(der, algorithm.get(0)), PBES2_OID)) {
            return null;
        }
        List<int[]> parameters = children(der, algorithm.get(1));
        List<int[]> kdf = children(der, children(der, parameters.get(0)).get(1));
        List<int[]> scheme = children(der, parameters.get(1));
        byte[] salt = content(der, kdf.get(0));
        int iterations = new BigInteger(1, content(der, kdf.get(1))).intValue();
        String prf = "HmacSHA1";
        for (int[] element : kdf.subList(2, kdf.size())) {
            if (der[element[2]] == 0x30) {
                byte[] prfOid = content(der, children(der, element).get(0));
                prf = "HmacSHA" + new String[] {"1", "224", "256", "384", "512"}[prfOid[prfOid.length - 1] - 7];
            }
        }
        byte[] schemeOid = content(der, scheme.get(0));
        boolean tripleDes = Arrays.equals(schemeOid, DES_EDE3_CBC_OID);
        // The AES-CBC OIDs end in 2, 22 and 42 for 128, 192 and 256-bit keys.
        int keyLength = tripleDes ? 24 : schemeOid[schemeOid.length - 1] == 42 ? 32
                : schemeOid[schemeOid.length - 1] == 22 ? 24 : 16;
        byte[] key = SecretKeyFactory.getInstance("PBKDF2With" + prf)
                .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keyLength * 8)).getEncoded();
        Cipher cipher = Cipher.getInstance(tripleDes ? "DESede/CBC/PKCS5Padding" : "AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, tripleDes ? "DESede" : "AES"),
                new IvParameterSpec(content(der, scheme.get(1))));
        return cipher.doFinal(content(der, info.get(1)));
    }

    /**
     * @return the elements inside a constructed element, each as {content offset, content length,
     *         tag offset}
     */
    private static List<int[]> children(byte[] der, int[] parent) throws GeneralSecurityException {
        List<int[]> result = new ArrayList<>();
        int position = parent[0];
        while (position < parent[0] + parent[1]) {
            int[] header = readHeader(der, position);
            result.add(new int[] {header[0], header[1], position});
            position = header[0] + header[1];
        }
        return result;
    }

    private static byte[] content(byte[] der, int[] element) {
        return Arrays.copyOfRange(der, element[0], element[0] + element[1]);
    }

    private static EncryptedPrivateKeyInfo readEncryptedKeyInfo(byte[] der) throws GeneralSecurityException {
        try {
            return new EncryptedPrivateKeyInfo(der);
        } catch (IOException e) {
            throw new GeneralSecurityException("Malformed encrypted private key", e);
        }
    }

    private static PrivateKey fromPkcs8(byte[] der) throws GeneralSecurityException {
        GeneralSecurityException failure = null;
        for (String algorithm : new String[] {"RSA", "EC", "DSA", "Ed25519"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static String requirePassphrase(String passphrase) throws GeneralSecurityException {
        if (passphrase == null) {
            throw new GeneralSecurityException("The key is encrypted and no passphrase was given");
        }
        return passphrase;
    }

    /**
     * Decrypts OpenSSL's legacy PEM encryption: the key comes from MD5 over passphrase and salt
     * (the first 8 bytes of the IV), as OpenSSL's EVP_BytesToKey does with one iteration.
     */
    private static byte[] decryptLegacy(String dekAlgorithm, String ivHex, byte[] data, String passphrase)
            throws GeneralSecurityException {
        byte[] iv = new byte[ivHex.length() / 2];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) Integer.parseInt(ivHex.substring(2 * i, 2 * i + 2), 16);
        }
        String algorithm = dekAlgorithm.toUpperCase(Locale.ROOT);
        String transformation;
        String keyAlgorithm;
        int keyLength;
        if (algorithm.matches("AES-(128|192|256)-CBC")) {
            transformation = "AES/CBC/PKCS5Padding";
            keyAlgorithm = "AES";
            keyLength = Integer.parseInt(algorithm.substring(4, 7)) / 8;
        } else if (algorithm.equals("DES-EDE3-CBC")) {
            transformation = "DESede/CBC/PKCS5Padding";
            keyAlgorithm = "DESede";
            keyLength = 24;
        } else {
            throw new GeneralSecurityException("Unsupported PEM encryption " + dekAlgorithm);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] password = passphrase.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        while (keyBytes.size() < keyLength) {
            md5.update(block);
            md5.update(password);
            md5.update(iv, 0, 8);
            block = md5.digest();
            keyBytes.write(block, 0, block.length);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(keyBytes.toByteArray(), keyLength), keyAlgorithm),
                new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * Finds the curve OID in the optional [0] parameters of a SEC1 EC private key.
     */
    private static byte[] curveOid(byte[] sec1) throws GeneralSecurityException {
        int[] header = readHeader(sec1, 0);
        int position = header[0];
        while (position < sec1.length) {
            int[] element = readHeader(sec1, position);
            if ((sec1[position] & 0xff) == 0xa0) {
                return Arrays.copyOfRange(sec1, element[0], element[0] + element[1]);
            }
            position = element[0] + element[1];
        }
        throw new GeneralSecurityException("The EC private key does not name its curve");
    }

    /**
     * @return the offset of the element's content and the content length
     */
    private static int[] readHeader(byte[] der, int offset) throws GeneralSecurityException {
        if (offset + 1 >= der.length) {
            throw new GeneralSecurityException("Truncated DER data");
        }
        int length = der[offset + 1] & 0xff;
        int position = offset + 2;
        if (length > 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (der[position++] & 0xff);
            }
        }
        return new int[] {position, length};
    }

    private static byte[] sequence(byte[]... elements) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] element : elements) {
            content.write(element, 0, element.length);
        }
        return tlv(0x30, content.toByteArray());
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }
}
