// Stand-in for the vallalor certificates library's KeyValidator (not served by any registry).
package com.vallalor.certificates.validators;

import java.security.Key;

/**
 * A rule a public or private key must meet; throws an unchecked exception when it does not.
 */
public interface KeyValidator {
    /**
     * @param key the key to check
     */
    void validate(Key key);
}
