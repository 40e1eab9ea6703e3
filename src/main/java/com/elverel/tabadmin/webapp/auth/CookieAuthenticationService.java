package com.elverel.tabadmin.webapp.auth;

import com.google.common.annotations.VisibleForTesting;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.http.Cookie;

import org.apache.commons.lang.NullArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Used to perform ancillary authentication functions using cookies, such as generating / encoding session cookies and parsing their values.
 *
 * The AuthCookie encodes the user name, the expiration time, whether or not the user is an admin, and an optional CSRF token.
 *
 * The generated AuthCookie value is a JWEObject encoding of a signed JWT token, where the JWT provides the claims, and JWE stands for "JSON Web Encryption", which provides an Object class to store the encrypted payload
 */
@Component
public class CookieAuthenticationService {
    public static final String CSRF_TOKEN_CLAIM_NAME = "XSRF_TOKEN";
    public static final String ADMIN_CLAIM_NAME = "adm";
    public static final String ISSUER = "Tableau Server Manager";

    public static final String DEFAULT_KEY_ALGORITHM = "AES";

    // Corresponds to A128CBC-HS256 described in the standard
    public static final EncryptionMethod DEFAULT_ENCRYPTION_ALGORITHM = EncryptionMethod.A128CBC_HS256;

    // Corresponds to HS256
    public static final JWSAlgorithm DEFAULT_SIGNING_ALGORITHM = JWSAlgorithm.HS256;

    private static Logger s_logger = LoggerFactory.getLogger(CookieAuthenticationService.class);

    /**
     * This lock guards m_signer, m_verifier, m_encrypter and m_decrypter together, so a key
     * rotation cannot interleave with a sign-and-encrypt or a decrypt-and-verify.
     */
    private Object m_keyRotationLock = new Object();

    private KeyGenerator m_keyGen;
    private JWSAlgorithm m_signingAlgorithm;
    private EncryptionMethod m_encryptionAlgorithm;
    private JWSSigner m_signer;
    private JWSVerifier m_verifier;
    private DirectDecrypter m_decrypter;
    private DirectEncrypter m_encrypter;
    private int m_expirationMillis;

    /**
     * Constructor that gets expiration time from Spring configuration.
     */
    @Autowired
    public CookieAuthenticationService(IConfiguration config) throws Exception {
        // The same property is read by CsrfCookieService, so the auth and CSRF cookie lifetimes
        // stay equal.
        int expirationMinutes = (int)config.getProperty("tabadmincontroller.auth.expiration.minutes", int.class,
                (int)CookieConstants.DEFAULT_EXPIRATION.toMinutes());
        // The result is cast to int, and values above roughly 35791 minutes overflow the
        // millisecond count.
        int expirationMillis = (int)TimeUnit.MILLISECONDS.convert(expirationMinutes, TimeUnit.MINUTES);

        initialize(expirationMillis, DEFAULT_KEY_ALGORITHM, DEFAULT_ENCRYPTION_ALGORITHM, DEFAULT_SIGNING_ALGORITHM);
    }

    /**
     * Constructor with an explicit expiration time and algorithms.
     */
    public CookieAuthenticationService(int expirationMillis,
            String keyAlgo,
            EncryptionMethod encryptionAlgo,
            JWSAlgorithm signingAlgo) throws Exception {
        initialize(expirationMillis, keyAlgo, encryptionAlgo, signingAlgo);
    }

    // Initialize state for this authentication service. If you change this method then also consider changing the key rotater which occurs independently
    private void initialize(int expirationMillis, String keyAlgo, EncryptionMethod encryptionAlgo,
            JWSAlgorithm signingAlgo) throws Exception {

        // This check runs after any int overflow in the caller, so an overflowed negative value is
        // rejected here.
        if (expirationMillis <= 0) {
            throw new IllegalArgumentException("Session expiration time " + expirationMillis + " must be positive");
        }

        m_signingAlgorithm = signingAlgo;
        m_encryptionAlgorithm = encryptionAlgo;

        m_keyGen = KeyGenerator.getInstance(keyAlgo);
        // The key length follows the encryption method. A128CBC_HS256 needs a 256-bit key, and the
        // same key also feeds the HMAC signer.
        m_keyGen.init(encryptionAlgo.cekBitLength());

        m_expirationMillis = expirationMillis;

        // To start, make sure we are properly initialized with a new key
        rotateKey();

    }

    /**
     * Generates a corresponding authentication cookie for the given user, admin flag and optional CSRF token.
     *
     * NonNull arguments: user.
     */
    public Cookie createCookie(String user, boolean authorized, Optional<String> csrfToken) throws Exception {
        if (null == user) {
            throw new NullArgumentException("user");
        }

        JWTClaimsSet claims = createClaims(user, authorized, csrfToken);

        return createCookie(claims);
    }

    public Cookie createCookie(JWTClaimsSet claims) throws Exception {

        JWEObject blob = signAndEncryptJWTClaimsSet(claims);

        String value = blob.serialize();

        // The cookie name "AUTH_COOKIE" is repeated as a literal in
        // createCookiewithRefreshedExpiration and extractPayload, and all three must stay in sync.
        Cookie rval = new Cookie("AUTH_COOKIE", value);
        setCookieDefaults(rval);
        return rval;
    }

    private void setCookieDefaults(Cookie cookie) {
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        // The max age is in seconds. For example, 3600000 ms gives 3600.
        cookie.setMaxAge((int)TimeUnit.MILLISECONDS.toSeconds(m_expirationMillis));

        // NOTE: This causes this cookie to be sent only over https, including on localhost.
        cookie.setSecure(true);
    }

    /**
     * Builds the claims for the given user, expiring after the configured expiration time from now.
     */
    @VisibleForTesting
    public JWTClaimsSet createClaims(String user, boolean authorized, Optional<String> csrfToken) throws JOSEException {
        // The admin flag is stored as a boolean claim, and extractPayload reads it back through
        // toString().
        return new JWTClaimsSet.Builder().subject(user).claim(ADMIN_CLAIM_NAME, authorized)
                .issuer(ISSUER)
                .expirationTime(Date.from(ZonedDateTime.now().plus(Duration.ofMillis(m_expirationMillis)).toInstant()))

                // This is allowed to be null.
                .claim(CSRF_TOKEN_CLAIM_NAME, csrfToken.orElse(null))

                .build();
    }

    private JWEObject signAndEncryptJWTClaimsSet(JWTClaimsSet claims) throws JOSEException {
        // Sign the claims, then encrypt the signed JWT
        SignedJWT signed = new SignedJWT(new JWSHeader(m_signingAlgorithm), claims);

        JWEObject encrypted;
        synchronized (m_keyRotationLock) {
            // Signing and encrypting happen under one lock so both use the same key generation.
            signed.sign(m_signer);
            encrypted = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.DIR, m_encryptionAlgorithm).contentType("JWT")
                    .build(), new Payload(signed));
            encrypted.encrypt(m_encrypter);
        }

        return encrypted;
    }

    /**
     * Returns true if the cookie is expired or has at most half of its validity time left
     */
    public boolean isOverHalfExpired(Cookie c) throws Exception {

        JWTClaimsSet claims = parseClaimsFromToken(c.getValue());

        if (isExpired(claims)) {
            return true;
        }

        Date expiration = claims.getExpirationTime();
        // Compute the remaining time we have before the cookie that we have is invalid
        long remainingMillis = Duration.between(Instant.now(), expiration.toInstant()).toMillis();

        // With expiration 3600000 ms, refresh is due once remainingMillis is 1800000 or less.
        return remainingMillis <= (m_expirationMillis/2);
    }

    public boolean isExpired(JWTClaimsSet claims) throws Exception {
        // The expiration claim must be present, otherwise getExpirationTime() returns null and
        // this throws.
        return getExpiration(claims).isBefore(ZonedDateTime.now());
    }

    private ZonedDateTime getExpiration(JWTClaimsSet claims) {
        return ZonedDateTime.ofInstant(claims.getExpirationTime().toInstant(), ZoneId.systemDefault());
    }

    /**
     * Creates a new cookie for which the expiration has been moved forward beyond the given input cookie. The expiration is set to the configured expiration time from the current time. Returns null for invalid cookies (unverifiable or expired)
     */
    public Cookie createCookiewithRefreshedExpiration(Cookie cookie) throws Exception {

        JWTClaimsSet originalClaims = parseClaimsFromToken(cookie.getValue());

        if (originalClaims == null || isExpired(originalClaims)) {
            return null;
        }
        JWEObject refreshedClaims = createTokenWithRefreshedExpiration(originalClaims);
        Cookie refreshedCookie = new Cookie("AUTH_COOKIE", refreshedClaims.serialize());
        setCookieDefaults(refreshedCookie);
        return refreshedCookie;
    }

    /**
     * Signs and encrypts a copy of the given claims with a fresh expiration time
     */
    private JWEObject createTokenWithRefreshedExpiration(JWTClaimsSet originalClaims) throws JOSEException {

        ZonedDateTime now = ZonedDateTime.now();
        Duration expirationMillis = Duration.ofMillis(m_expirationMillis);
        // The builder copies all original claims, including the subject, admin flag and CSRF
        // token, and replaces only the expiration.
        JWTClaimsSet refreshedClaims = new JWTClaimsSet.Builder(originalClaims)
                .expirationTime(Date.from(now.plus(expirationMillis).toInstant())).build();

        return signAndEncryptJWTClaimsSet(refreshedClaims);
    }

    /**
     * Returns the parsed contents of the first cookie with the auth cookie name whose signature verifies and which is not expired. Returns null if the cookies are null or no such cookie is found.
     */
    public AuthCookiePayload extractPayload(Cookie[] cookies) throws Exception {

        if (cookies == null) {
            return null;
        }
        // Several cookies with the auth name can arrive, for example under different paths, and
        // the first valid, unexpired one wins.
        List<Cookie> authCookies = Arrays.stream(cookies)
                .filter(cookie -> "AUTH_COOKIE".equals(cookie.getName())).collect(Collectors.toList());

        for (Cookie c : authCookies) {
            // A cookie that fails to decrypt throws out of this loop rather than being skipped, so
            // later cookies are never tried.
            JWTClaimsSet claims = parseClaimsFromToken(c.getValue());

            if (claims == null) {
                continue;
            }

            if (!isExpired(claims)) {
                String username = claims.getSubject();
                // If the admin claim is missing, getClaim returns null and this line throws.
                boolean isAdmin = Boolean.valueOf(claims.getClaim(ADMIN_CLAIM_NAME).toString());
                Optional<String> optCsrfToken = Optional.ofNullable(claims.getStringClaim(CSRF_TOKEN_CLAIM_NAME));
                return new AuthCookiePayload(username, isAdmin, optCsrfToken, c);
            }
            else {
                s_logger.warn("Cookie value is for an expired session.  Expiration time: " + getExpiration(claims));
            }
        }

        return null;
    }

    @VisibleForTesting
    public JWTClaimsSet parseClaimsFromToken(String value) throws Exception {

        JWEObject decrypted = JWEObject.parse(value);

        SignedJWT signed;

        synchronized (m_keyRotationLock) {
            // A decryption failure throws, while only a signature mismatch returns null.
            decrypted.decrypt(m_decrypter);
            // The signature is verified inside the lock so the verifier matches the decrypter's
            // key.
            signed = decrypted.getPayload().toSignedJWT();

            boolean signatureOK = signed.verify(m_verifier);

            // If the signatureOK failed, we will simply ignore this one cookie.
            if (!signatureOK) {
                s_logger.warn("Unable to verify signature on cookie value " + value);
                return null;
            }
        }

        return signed.getJWTClaimsSet();
    }

    /**
     * Rotates the internal secret key used for signing and encryption such that future reads will not succeed for any data written using an old key.
     */
    public void rotateKey() throws JOSEException {
        synchronized (m_keyRotationLock) {
            // Both the signer and the encrypter use one key, replaced atomically with respect to
            // the other locked sections.
            SecretKey serverSecret = m_keyGen.generateKey();

            m_signer = new MACSigner(serverSecret.getEncoded());
            m_verifier = new MACVerifier(serverSecret.getEncoded());

            m_encrypter = new DirectEncrypter(serverSecret);
            m_decrypter = new DirectDecrypter(serverSecret);
        }
    }

    @VisibleForTesting
    public int getExpirationMillis() {
        return m_expirationMillis;
    }

}
