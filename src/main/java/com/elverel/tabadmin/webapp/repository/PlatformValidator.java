/*
 * Checks that the host runs on the cloud platform a repository flavor requires. AZURE requires
 * Azure, RDS requires AWS and GCP requires GCP. Any other flavor passes without a check, and a
 * failed check throws an exception that carries a message key.
 */
package com.elverel.tabadmin.webapp.repository;

import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.tabadmin.telemetry.cloudplatform.CloudPlatformDiscovery;
import com.elverel.tabadmin.telemetry.cloudplatform.CloudPlatformFlavor;

public class PlatformValidator {
    RepositoryFlavor m_flavor;

    public static class PlatformValidationFailedException extends Exception {
        /**
         * Holds a message key rather than text. The superclass message is never set, so
         * getMessage() returns null.
         */
        String m_reason;

        public PlatformValidationFailedException(String reason) {
            m_reason = reason;
        }

        public String getReason() {
            return m_reason;
        }
    }

    public PlatformValidator(RepositoryFlavor flavor) {
        m_flavor = flavor;
    }

    /**
     * CloudPlatformDiscovery.validate decides the result; onFailureText becomes the exception's
     * reason unchanged.
     */
    void verifyCloudPlatform(CloudPlatformFlavor cloudPlatformFlavor, String onFailureText) throws PlatformValidationFailedException {
        if (!CloudPlatformDiscovery.validate(cloudPlatformFlavor)) {
            throw new PlatformValidationFailedException(onFailureText);
        }
    }

    public void validate() throws PlatformValidationFailedException {
        // A flavor with no case falls out of the switch and passes; a null flavor throws
        // NullPointerException here.
        switch (m_flavor) {
            case AZURE:
                verifyCloudPlatform(CloudPlatformFlavor.AZURE,
                        "errors.initialization_request.external.services.prereqs.repository.azure.failed.detail");
                break;
            case RDS:
                verifyCloudPlatform(CloudPlatformFlavor.AWS,
                        "errors.initialization_request.external.services.prereqs.repository.aws.failed.detail");
                break;
            case GCP:
                verifyCloudPlatform(CloudPlatformFlavor.GCP,
                        "errors.initialization_request.external.services.prereqs.repository.gcp.failed.detail");
                break;
        }
    }
}
