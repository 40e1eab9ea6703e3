package com.elverel.blobstorage.s3;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * The settings an S3 blob store is reached and tuned with.
 */
public interface IS3StorageConfig {
    /** @return the access key id */
    String getAccessKey();

    /** @return the secret access key */
    String getSecretKey();

    /** @return the bucket the blobs are kept in */
    String getBucketName();

    /** @return the folder inside the bucket, or null for its root */
    String getDataDir();

    /** @return the most HTTP connections open at once */
    int getMaxNumHttpConnections();

    /** @return the threads a multipart upload or download uses */
    int getMaxNumThreadForMultipartOperations();

    /** @return the size of one multipart piece, in MB */
    int getMaxPieceSizeInMB();

    /** @return whether large blobs move in parts */
    boolean isMultipartUploadDownloadEnabled();

    /** @return how long one operation may take, in the given unit */
    long getOperationTimeout(TimeUnit timeUnit);

    /** @return how often a failed operation is retried */
    int getRetryCountForFailedOperations();

    /** @return the wait between retries, in the given unit */
    long getRetryDelayForFailedOperations(TimeUnit timeUnit);

    /** @return how long shutting down waits for running operations, in the given unit */
    long getShutdownAwaitTimeout(TimeUnit timeUnit);

    /** @return whether the store is reached over HTTPS */
    boolean isUseHttpsEnabled();

    /** @return the key blobs are encrypted with, or null */
    SecretKey getSecretKeyForEncryption();
}
