// Stand-in for the vallalor key management library's SwitchKmsModeParam (not served by any registry).
package com.vallalor.keymanagement.service.manager;

import java.util.Optional;

/**
 * A requested change of key management mode.
 */
public class SwitchKmsModeParam {
    private final String m_mode;
    private final String m_awsCmkArn;
    private final String m_azureKeyVault;

    private SwitchKmsModeParam(Builder builder) {
        m_mode = builder.m_mode;
        m_awsCmkArn = builder.m_awsCmkArn;
        m_azureKeyVault = builder.m_azureKeyVault;
    }

    /**
     * @return the target mode
     */
    public String getMode() {
        return m_mode;
    }

    /**
     * @return the AWS customer master key ARN, if given
     */
    public Optional<String> getAwsCmkArn() {
        return Optional.ofNullable(m_awsCmkArn);
    }

    /**
     * @return the Azure key vault, if given
     */
    public Optional<String> getAzureKeyVault() {
        return Optional.ofNullable(m_azureKeyVault);
    }

    /**
     * Builds a {@link SwitchKmsModeParam}.
     */
    public static class Builder {
        private String m_mode;
        private String m_awsCmkArn;
        private String m_azureKeyVault;

        /**
         * @param mode the target mode
         * @return this builder
         */
        public Builder withMode(String mode) {
            m_mode = mode;
            return this;
        }

        /**
         * @param cmkArn the AWS customer master key ARN
         * @param region its AWS region (the remote key service is not reached by this stand-in)
         * @return this builder
         */
        public Builder withAwsCmk(String cmkArn, String region) {
            m_awsCmkArn = cmkArn;
            return this;
        }

        /**
         * @param keyVault the Azure key vault
         * @param keyName the key's name in it (the remote key service is not reached by this stand-in)
         * @return this builder
         */
        public Builder withAzureKeyVault(String keyVault, String keyName) {
            m_azureKeyVault = keyVault;
            return this;
        }

        /**
         * @return the parameter
         */
        public SwitchKmsModeParam build() {
            return new SwitchKmsModeParam(this);
        }
    }
}
