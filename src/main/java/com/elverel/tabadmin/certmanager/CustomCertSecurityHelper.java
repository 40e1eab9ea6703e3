/*
 * Certificate helper whose alias is a fixed constant; directory, config and every other setting
 * come unchanged from CertSecurityHelper.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.util.Map;

public class CustomCertSecurityHelper extends CertSecurityHelper
{
    private static final String CUSTOM_CERT_ALIAS = "tableaucustomercert";

    public CustomCertSecurityHelper(Path certGenerationDir, Map<String, Object> config)
    {
        super(certGenerationDir, config);
    }

    @Override
    public String getCertAlias()
    {
        return CUSTOM_CERT_ALIAS;
    }
}
