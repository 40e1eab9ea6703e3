/*
 * Groups the S3 storage settings and an encryption key for jobs. Jackson builds it through the
 * creator constructor from the keys s3StorageParams and encryptionKey, and the getters return them
 * unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Storage parameters like S3 target location etc.,
 */
public class StorageParams {

    private S3StorageParams m_s3StorageParams;

    private String m_encryptionKey;

    /**
     * Either argument may be null, as when the JSON omits that key; nothing is checked here.
     */
    @JsonCreator
    public StorageParams(@JsonProperty("s3StorageParams") S3StorageParams s3StorageParams,
                         @JsonProperty("encryptionKey") String encryptionKey) {
        m_s3StorageParams = s3StorageParams;
        m_encryptionKey = encryptionKey;
    }

    public S3StorageParams getS3StorageParams() {
        return m_s3StorageParams;
    }

    public String getEncryptionKey() {
        return m_encryptionKey;
    }
}
