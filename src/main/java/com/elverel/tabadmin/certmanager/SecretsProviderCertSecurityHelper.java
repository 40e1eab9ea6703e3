/*
 * Gives the secrets provider certificate its fixed alias, secretsprovidercert, and otherwise uses
 * the base class's directory and config handling.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.util.Map;

public class SecretsProviderCertSecurityHelper extends CertSecurityHelper {

    private final static String CERT_ALIAS = "secretsprovidercert";

    public SecretsProviderCertSecurityHelper(Path certGenerationDir, Map<String, Object> config) {
        super(certGenerationDir, config);
    }

    @Override
    public String getCertAlias() {
        return CERT_ALIAS;
    }
}
