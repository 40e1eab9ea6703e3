/*
 * Names the S3 bucket that storage operations use. Jackson reads it through the nested Builder's
 * withBucketName and writes it through getBucketName.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = S3StorageParams.Builder.class)
public class S3StorageParams {
    private String m_bucketName;

    public String getBucketName() {
        return m_bucketName;
    }

    public static class Builder {
        /**
         * Created with the builder. build returns this same instance, so later with calls on the
         * builder change objects already built.
         */
        S3StorageParams m_target = new S3StorageParams();

        public Builder copyOf(S3StorageParams other) {
            // Reads through the getter, so a null bucket name is copied as null.
            this.m_target.m_bucketName = other.getBucketName();
            return this;
        }

        public Builder withBucketName(String bucketName) {
            this.m_target.m_bucketName = bucketName;
            return this;
        }

        public S3StorageParams build() {
            return m_target;
        }
    }
}
