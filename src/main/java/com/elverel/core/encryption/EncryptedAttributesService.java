package com.elverel.core.encryption;

import com.vallalor.crypto.EncryptionAlgorithm;

/**
 * Encryption of sensitive attributes kept in the repository.
 */
public final class EncryptedAttributesService {

    /** The algorithm new encryptions use; recorded with each asset key. */
    public static final EncryptionAlgorithm CURRENT_ENCRYPTION_ALG = EncryptionAlgorithm.AES_GCM_256;

    /**
     * Not instantiable; the class only carries the algorithm constant.
     */
    private EncryptedAttributesService() {
    }
}
