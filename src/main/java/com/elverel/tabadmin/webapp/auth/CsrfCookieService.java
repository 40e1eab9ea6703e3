package com.elverel.tabadmin.webapp.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles cookie generation for CSRF protection.
 *
 */
@Component
public class CsrfCookieService {

    /**
     * The key generation algorithm that we will use.
     */
    public static final String KEYGEN_ALGORITHM = "AES";

    /**
     * The size of the token in bits
     */
    public static final int TOKEN_LENGTH_BITS = 128;

    private KeyGenerator m_keyGenerator;
    private Base64.Encoder m_base64Encoder;

    private final int m_expirationMinutes;

    @Autowired
    public CsrfCookieService(IConfiguration config) throws Exception {
        m_keyGenerator = KeyGenerator.getInstance(KEYGEN_ALGORITHM);
        // The token is 128 bits of random key material, which is 16 bytes. Base64 turns that into
        // 24 characters including padding.
        m_keyGenerator.init(TOKEN_LENGTH_BITS);

        // Base 64 encoding string contains characters [a-zA-Z0-9/+=]
        m_base64Encoder = Base64.getEncoder();

        m_expirationMinutes = (int)config.getProperty("tabadmincontroller.auth.expiration.minutes", int.class,
                (int)CookieConstants.DEFAULT_EXPIRATION.toMinutes());
    }

    /**
     * Returns a CSRF token that the user should send as an HTTP header on requests.
     */
    public String generateToken() {
        byte[] tokenBytes = m_keyGenerator.generateKey().getEncoded();
        // This holds only while TOKEN_LENGTH_BITS is 128, and changing that constant will fail
        // this check.
        Verify.verify(tokenBytes.length == 16);

        String csrfToken = m_base64Encoder.encodeToString(tokenBytes);
        Verify.verifyNotNull(csrfToken);
        return csrfToken;
    }

    public Cookie createCookie(String csrfToken) {
        // An empty token is rejected, so the filter never issues a CSRF cookie with nothing in it.
        Preconditions.checkArgument(StringUtils.isEmpty(csrfToken) == false, "csrfToken cannot be null or empty");

        Cookie csrfCookie = new Cookie("TSM_XSRF_COOKIE", csrfToken);

        setCookieDefaults(csrfCookie);
        return csrfCookie;
    }

    private void setCookieDefaults(Cookie cookie) {
        // Scripts must be able to read the token to copy it into the TSM_XSRF_TOKEN header.
        cookie.setHttpOnly(false); // The values must be user readable
        cookie.setPath("/");
        // This reads the same property as the auth cookie, so both expire together.
        cookie.setMaxAge((int)TimeUnit.MINUTES.toSeconds(m_expirationMinutes));

        // NOTE: This causes this cookie to be sent only over https, including on localhost.
        cookie.setSecure(true);
    }

}
