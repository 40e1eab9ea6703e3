/*
 * Holds S3 storage settings: tuning numbers are read from configuration keys when the object is
 * built, while the credentials, bucket and encryption key are set through the Builder. Durations
 * are stored in milliseconds and converted to the caller's unit on request.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.blobstorage.s3.IS3StorageConfig;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TsmS3Config implements IS3StorageConfig
{
    private static final String MULTIPART_UPLOAD_ENABLE_CONFIG = "tsm.s3.multipart_upload_download.enable";
    private static final String MAX_PIECE_SIZE_CONFIG = "tsm.s3.max_piece_size_in_mb";
    private static final String MAX_NUM_THREAD_CONFIG = "tsm.s3.max_num_thread_for_multipart_ops";
    private static final String OPS_TIMEOUT_IN_MS = "tsm.s3.ops_timeout_in_ms";
    private static final String MAX_HTTP_CONS_CONFIG = "tsm.s3.max_num_http_connections";
    private static final String RETRY_COUNT_CONFIG = "tsm.s3.retry_count_on_failed";
    private static final String RETRY_DELAY_IN_MS_CONFIG = "tsm.s3.retry_delay_on_failed_in_ms";
    private static final String SHUTDOWN_WAIT_TIME_IN_MS_CONFIG = "tsm.s3.shutdown_wait_timeout_in_ms";

    private final int m_maxNumHttpConnections;
    private final int m_maxNumThreadForMultipartOperations;
    private final int m_maxPieceSizeInMB;
    private final boolean m_multipartUploadDownloadEnabled;
    private final long m_operationTimeoutInMS;
    private final int m_retryCountForFailedOperations;
    private final long m_retryDelayForFailedOperationsInMS;
    private final long m_shutdownWaitTimeoutInMS;

    /**
     * Stay null until the matching Builder method sets them.
     */
    private String m_bucketName;
    private String m_accessKey;
    private String m_secretKey;
    private SecretKey m_encryptionKey;

    /**
     * Only the Builder calls this, so any error in reading or converting a setting comes out of
     * the Builder's constructor.
     */
    private TsmS3Config(IConfigurationSettings config)
    {
        m_maxNumHttpConnections = config.getInteger(MAX_HTTP_CONS_CONFIG);
        m_maxNumThreadForMultipartOperations = config.getInteger(MAX_NUM_THREAD_CONFIG);
        m_maxPieceSizeInMB = config.getInteger(MAX_PIECE_SIZE_CONFIG);
        m_multipartUploadDownloadEnabled = config.getBoolean(MULTIPART_UPLOAD_ENABLE_CONFIG);
        m_operationTimeoutInMS = config.getLong(OPS_TIMEOUT_IN_MS);
        m_retryCountForFailedOperations = config.getInteger(RETRY_COUNT_CONFIG);
        m_retryDelayForFailedOperationsInMS = config.getLong(RETRY_DELAY_IN_MS_CONFIG);
        m_shutdownWaitTimeoutInMS = config.getLong(SHUTDOWN_WAIT_TIME_IN_MS_CONFIG);
    }

    public String getAccessKey()
    {
        return m_accessKey;
    }

    public String getBucketName()
    {
        return m_bucketName;
    }

    public String getDataDir()
    {
        // Always null.
        return null;
    }

    public int getMaxNumHttpConnections()
    {
        return m_maxNumHttpConnections;
    }

    public int getMaxNumThreadForMultipartOperations()
    {
        return m_maxNumThreadForMultipartOperations;
    }

    public int getMaxPieceSizeInMB()
    {
        return m_maxPieceSizeInMB;
    }

    public boolean isMultipartUploadDownloadEnabled()
    {
        return m_multipartUploadDownloadEnabled;
    }

    public long getOperationTimeout(TimeUnit timeUnit)
    {
        // TimeUnit.convert truncates, so 1500 ms asked for in SECONDS gives 1.
        return timeUnit.convert(m_operationTimeoutInMS, TimeUnit.MILLISECONDS);
    }

    public int getRetryCountForFailedOperations()
    {
        return m_retryCountForFailedOperations;
    }

    public long getRetryDelayForFailedOperations(TimeUnit timeUnit)
    {
        return timeUnit.convert(m_retryDelayForFailedOperationsInMS, TimeUnit.MILLISECONDS);
    }

    public String getSecretKey()
    {
        return m_secretKey;
    }

    public long getShutdownAwaitTimeout(TimeUnit timeUnit)
    {
        // use operationTimeout as the shutdown await timeout
        return timeUnit.convert(m_operationTimeoutInMS, TimeUnit.MILLISECONDS);
    }

    public boolean isUseHttpsEnabled()
    {
        // Always true.
        return true;
    }

    public SecretKey getSecretKeyForEncryption()
    {
        // Null when the Builder was given a null or empty key.
        return m_encryptionKey;
    }

    public static class Builder
    {
        /**
         * The config is created as soon as the Builder is, and build returns this same instance,
         * so calling a with method after build still changes the returned object.
         */
        TsmS3Config m_s3config;
        IConfigurationSettings m_config;

        public Builder(IConfigurationSettings config) {
            m_s3config = new TsmS3Config(config);
            m_config = config;
        }
        public Builder withAccessIdFromConfig(String accessKeyConfigName) {
            // Takes the name of a configuration key and stores that key's value, not the name
            // itself.
            m_s3config.m_accessKey = m_config.getString(accessKeyConfigName);
            return this;
        }
        public Builder withSecretKeyFromConfig(String secretKeyConfigName) {
            m_s3config.m_secretKey = m_config.getString(secretKeyConfigName);
            return this;
        }
        public Builder withBucket(String bucketName) {
            m_s3config.m_bucketName = bucketName;
            return this;
        }
        public Builder withEncryptionKey(String encodedKey)
        {
            // A null or empty input clears any key that was set earlier.
            if (Strings.isNullOrEmpty(encodedKey))
            {
                m_s3config.m_encryptionKey = null;
                return this;
            }

            // Invalid Base64 throws IllegalArgumentException. The key length equals the number of
            // decoded bytes and is not checked here; for example, 44 Base64 characters decode to
            // 32 bytes, which makes a 256-bit AES key.
            byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
            m_s3config.m_encryptionKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            return this;
        }

        public TsmS3Config build() {
            // Only the bucket is required; the credentials and encryption key may stay null.
            Preconditions.checkNotNull(m_s3config.m_bucketName, "S3 bucket has to be set");
            return m_s3config;
        }
    }
}
