// Stand-in for the vallalor crypto library's CryptoRuntimeException (not served by any registry).
package com.vallalor.crypto.exception;

/**
 * Unchecked failure of a crypto operation.
 */
public class CryptoRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public CryptoRuntimeException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause the underlying failure
     */
    public CryptoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
