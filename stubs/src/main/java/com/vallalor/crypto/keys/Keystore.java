// Stand-in for the vallalor crypto library's Keystore constants (not served by any registry).
package com.vallalor.crypto.keys;

/**
 * Constants of the crypto key stores.
 */
public final class Keystore {
    /**
     * The crypto key stores are kept with an empty store password.
     */
    public static final char[] EMPTY_PASSWORD = new char[0];

    private Keystore() {
    }
}
